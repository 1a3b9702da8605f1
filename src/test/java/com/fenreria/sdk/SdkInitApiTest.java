/*
 * Runs SDK initialisation against the stub backend and checks both the config it returns and how
 * failures become error codes. Results are gathered through a collecting callback. Successes
 * arrive as objects and errors as "code message" strings, which is the form the assertions
 * compare.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;

import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitApiTest {
    private BackendServer server;
    private final List<Object> results = new ArrayList<>();
    /**
     * Shared by every call in a test, so each await waits for the next index of the same list.
     */
    private final ErrorCallback<SdkConfig> callback = TestBackend.collect(results);

    @Before
    public void setUp() {
        server = TestBackend.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initSdkGivesConfigAndWrongSecretGivesServerError() {
        // Cleared so the value set by initSdk can be checked through the next signed request.
        DeviceInfo.publisherFlag = null;
        SdkInitApi.initSdk(BackendServer.DEMO_APP_KEY, BackendServer.DEMO_APP_SECRET, DeviceInfo.deviceId, callback);
        TestBackend.await(() -> results.size() == 1);
        SdkConfig config = (SdkConfig) results.get(0);
        assertEquals(DeviceInfo.deviceId, config.getUserId());
        assertEquals(BackendServer.DEMO_APP_KEY, config.getPublisherName());
        assertEquals("{\"app\":\"" + BackendServer.DEMO_APP_KEY + "\"}",
                new SignedRequest("https://api.sdk-backend.example/x").toStringMap().get("publisher_flag"));

        SdkInitApi.initSdk(BackendServer.DEMO_APP_KEY, "wrong", DeviceInfo.deviceId, callback);
        TestBackend.await(() -> results.size() == 2);
        // The stub rejects the wrong secret with code 1002 and message "bad signature".
        assertEquals("1002 bad signature", results.get(1));
    }

    @Test
    public void unreachableServerAndFailureMapping() {
        server.stop();
        SdkInitApi.initSdk(BackendServer.DEMO_APP_KEY, BackendServer.DEMO_APP_SECRET, DeviceInfo.deviceId, callback);
        TestBackend.await(() -> results.size() == 1);
        // Only the code is compared, because the message for an unreachable host comes from the
        // connection failure.
        assertEquals(-1001, Integer.parseInt(results.get(0).toString().split(" ")[0]));

        // The mapper is never reached here, because each call below fails before mapping.
        ApiResponseHandler<SdkConfig> handler = new ApiResponseHandler<>(e -> null, callback);
        handler.onFailure(new HttpRequest.HttpResponse<>(404, "x"), null);
        handler.onFailure(new HttpRequest.HttpResponse<>(503, "x"), null);
        handler.onFailure(null, new SocketTimeoutException("timeout"));
        handler.onResponse("<html>");
        // A 404 maps to -1005, a 503 to -1002, a socket timeout to -1003, and an unparseable body
        // to -1000 with a fixed message. The first three carry empty messages.
        assertEquals(List.of("-1005 ", "-1002 ", "-1003 ", "-1000 Gửi yêu cầu thất bại"),
                results.subList(1, 5));
    }
}
