/*
 * Checks KTNetDefaultDispatcher's failure paths against a local HttpServer. send builds a request
 * with one parameter containing a space, the shared JSON parser and a model parser that counts any
 * parsed JSON object as success. Its listener queues each completion as {isSuccess, mime object,
 * model}, and send waits up to ten seconds for that entry. The test first answers with HTML, then
 * sends again after stopping the server.
 */
package com.lanvotec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KTNetDefaultDispatcherTest {

    /**
     * Listeners run on the dispatcher's worker thread, so results reach the test thread through
     * this blocking queue.
     */
    private final LinkedBlockingQueue<Object[]> completions = new LinkedBlockingQueue<Object[]>();

    private Object[] send() throws InterruptedException {
        KTNetRequest request = new KTNetRequest();
        request.setURL("https://api.example.com/sns/userinfo");
        request.addParameter("openid", "a b");
        request.setMIMEDataParser(KTNetJSONParser.getInstance());
        request.setModelParser(new KTNetModelParser() {
            public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return "success";
            }

            public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                return "failure " + response.statusCode;
            }

            public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
                // Success means the body parsed as a JSON object.
                return mimeObj != null;
            }
        });
        request.addListener(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseModel,
                    Object parsedModel) {
                completions.add(new Object[] {isSuccess, responseModel, parsedModel});
            }
        });
        new KTNetDefaultDispatcher().dispatchRequest(request);
        // poll returns null if nothing arrives within ten seconds.
        return completions.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void aBodyThatIsNoJsonOrNoConnectionCompletesAsFailure() throws Exception {
        LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().toString());
            byte[] body = "<html>not json</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Routes the request's URL to this server; only the path and query are kept.
        System.setProperty("lanvotec.net.host", host);
        try {
            Object[] done = send();
            // Shows that the host swap kept the path and that the space was form-encoded as +.
            assertEquals("/sns/userinfo?openid=a+b", seen.poll());
            assertFalse((Boolean) done[0]);
            assertNull(done[1]);
            // The failure parser still ran, and it saw the real 200 status.
            assertEquals("failure 200", done[2]);
        } finally {
            server.stop(0);
        }

        // The property still points at the stopped server, so the connection fails, send returns
        // null and neither parser runs.
        Object[] refused = send();
        assertFalse((Boolean) refused[0]);
        assertTrue(refused[1] == null && refused[2] == null);
    }
}
