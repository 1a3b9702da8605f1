/*
 * Posts JSON and form bodies to a loopback JDK HttpServer and checks how RequestExecutor encodes
 * requests and maps replies. The handler records each request's content type and body and answers
 * with whatever reply holds. A zero code or ret yields the mapped value. Otherwise the error text
 * comes from user_msg, then message, then error, as the expected strings show.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
    private HttpServer server;
    private String url;
    /**
     * Volatile because the handler reads it on the server's thread.
     */
    private volatile String reply;
    /**
     * Appended to from the server thread while the test thread reads it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port zero lets the system choose a free port, which the URL below picks up.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            received.add(ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/any";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void call(String body, boolean form) {
        reply = body;
        // On success the mapper extracts field v, so results hold plain strings such as "ok".
        JsonMapper<String> mapper = e -> e.getAsJsonObject().get("v").getAsString();
        if (form) {
            RequestExecutor.executeForm(url, Map.of("a", "b c"), mapper, TestBackend.collect(results));
        } else {
            RequestExecutor.execute(url, "{\"a\":1}", mapper, TestBackend.collect(results));
        }
        // The target size is taken before waiting, so each call blocks until its own result
        // arrives.
        int n = results.size() + 1;
        TestBackend.await(() -> results.size() == n);
    }

    @Test
    public void executeAndExecuteFormDecideByCodeOrRet() {
        call("{\"code\":0,\"v\":\"ok\"}", false);
        call("{\"ret\":0,\"v\":\"form\"}", true);
        // Nonzero ret with user_msg "u" becomes "4 u". An empty user_msg, as in the next call,
        // falls through to message, giving "5 me", and a reply with only error gives "6 e".
        call("{\"ret\":4,\"user_msg\":\"u\",\"msg\":\"m\"}", true);
        call("{\"code\":5,\"user_msg\":\"\",\"message\":\"me\",\"msg\":\"m\"}", false);
        call("{\"code\":6,\"error\":\"e\"}", false);
        assertEquals(List.of("ok", "form", "4 u", "5 me", "6 e"), results);
        assertEquals("application/json;charset=UTF-8 {\"a\":1}", received.get(0));
        // The form body is URL-encoded, so the space in "b c" becomes a plus sign.
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8 a=b+c", received.get(1));
    }
}
