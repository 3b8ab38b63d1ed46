/*
 * Sends each KTNetRequest over HTTP and reports the outcome to the request's listeners.
 * dispatchRequest starts a new thread for each request, and that thread runs send and then
 * complete. send builds the URL or form body from the parameters, swaps the host when the property
 * is set, and returns a KTNetResponse, or null on any exception. complete turns that response into
 * the mime object and the model through the request's two parsers, then calls every listener once,
 * always on that worker thread.
 */
package com.lanvotec.net;

import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends requests with HttpURLConnection on a worker thread, and tells each request's listeners
 * on that thread. When the system property lanvotec.net.host is set (e.g. http://127.0.0.1:8765),
 * it takes the place of each URL's scheme, host and port.
 */
public class KTNetDefaultDispatcher {

    private static final String TAG = "KTNetDefaultDispatcher";

    /**
     * There is no pooling or queueing: each call gets its own thread, so requests run in parallel
     * and listeners must not assume the main thread.
     */
    public void dispatchRequest(final KTNetRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                complete(request, send(request));
            }
        }).start();
    }

    /**
     * A null response from a connection or I/O failure skips both parsers, so listeners get false,
     * null and null. Otherwise checkSuccess picks which parse method runs; the mime object is null
     * when the body is not JSON, and the failure parse still runs then.
     */
    private void complete(KTNetRequest request, KTNetResponse response) {
        boolean isSuccess = false;
        Object mimeObj = null;
        Object model = null;
        if (response != null) {
            mimeObj = request.getMIMEDataParser().parse(response);
            KTNetModelParser parser = request.getModelParser();
            isSuccess = parser.checkSuccess(request, response, mimeObj);
            model = isSuccess ? parser.parseSuccessModel(request, response, mimeObj)
                    : parser.parseFailureModel(request, response, mimeObj);
        }
        for (KTNetRequestAdapter listener : request.getListeners()) {
            listener.onNetRequestComplete(request, isSuccess, mimeObj, model);
        }
    }

    private KTNetResponse send(KTNetRequest request) {
        HttpURLConnection connection = null;
        try {
            String query = encode(request.getParameters());
            // Any method value other than HTTP_POST is sent as GET.
            boolean post = request.getHttpMethod() == KTNetRequest.HTTP_POST;
            // The host is swapped before the query is added, so the query itself is never
            // rewritten.
            String url = hostURL(request.getURL());
            // An empty parameter map adds nothing, and a URL that already has a query gets &
            // instead of ?. For example, a path ending in ?a=1 plus openid a b becomes
            // ?a=1&openid=a+b.
            if (!post && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 seconds; a timeout throws, which ends as a null response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error stream, so an error page's body still
            // reaches the parsers along with its status.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new KTNetResponse(status, read(in));
        } catch (Exception e) {
            KTLog.e(TAG, "request failed: " + request.getURL(), e);
            // Every failure, including a malformed URL, is logged and turned into null, which
            // complete reports as a failure.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Puts the property's value in front of the original URL's raw path and raw query, and drops
     * any fragment. When the property is empty or unset, the URL passes through unchanged.
     */
    private static String hostURL(String url) throws Exception {
        String host = System.getProperty("lanvotec.net.host");
        if (host == null || host.length() == 0) {
            return url;
        }
        URI uri = new URI(url);
        return host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * Keys and values are form-encoded in UTF-8 in the map's insertion order; a space becomes +,
     * and a null value gives key= with nothing after it.
     */
    private static String encode(Map<String, String> parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * A null stream, which getErrorStream can return, yields an empty body rather than null.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }
}
