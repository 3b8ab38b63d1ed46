// Stand-in for the Weibo Android SDK: runs an HTTP request on a worker thread.
package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncWeiboRunner {

    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(final String url, final WeiboParameters params,
            final String httpMethod, final RequestListener listener) {
        // Listener calls here run on this worker thread, unlike the SDK's runner, which delivers
        // them from an AsyncTask on the main thread, so a listener that touches views behaves
        // differently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    String query = params.encode();
                    boolean post = "POST".equals(httpMethod);
                    String target = url;
                    if (!post && !query.isEmpty()) {
                        target = url + (url.contains("?") ? "&" : "?") + query;
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    try {
                        conn.setRequestMethod(httpMethod);
                        if (post) {
                            byte[] bytes = query.getBytes(StandardCharsets.UTF_8);
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
                            try (OutputStream out = conn.getOutputStream()) {
                                out.write(bytes);
                            }
                        }
                        code = conn.getResponseCode();
                        body = read(code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream());
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                    return;
                }
                if (code / 100 == 2) {
                    listener.onComplete(body);
                } else {
                    listener.onWeiboException(new WeiboException(body));
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
