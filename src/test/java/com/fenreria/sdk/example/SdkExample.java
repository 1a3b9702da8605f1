/*
 * Drives one SDK init request end to end over HTTPS. The test starts the local backend on a free
 * port and sets HostResolver's system property so the API host resolves to it. It initialises the
 * SDK, then sends two initSdk calls in turn. Each callback, success or error, increments a
 * counter. The test waits for that counter before sending the next call.
 */
package com.fenreria.sdk.example;

import android.app.Application;

import com.fenreria.sdk.ErrorCallback;
import com.fenreria.sdk.SdkConfig;
import com.fenreria.sdk.SdkInitApi;
import com.fenreria.sdk.TestBackend;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.HostResolver;
import com.fenreria.stub.BackendServer;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: a host app (FakeApp) initialises the SDK and asks the stand-in backend for
 * its SdkConfig, then asks again with a wrong secret. Run it with
 * {@code mvn -q -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Counts callbacks of either kind. The await conditions wait for it to reach 1 and then 2,
     * which keeps the two calls one after the other.
     */
    private int answers;

    @Test
    public void initSdk() {
        // Port 0 lets the system pick a free port. A null files folder makes the server's file
        // route answer 404.
        BackendServer server = new BackendServer(0, null);
        server.start();
        // Only the API host is sent to the local server here, unlike TestBackend.start, which also
        // maps the adkit host.
        System.setProperty(HostResolver.PROPERTY, "api.sdk-backend.example=127.0.0.1:" + server.getPort());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        FenreRiaSdk.getInstance().init(app, BackendServer.DEMO_APP_KEY, BackendServer.DEMO_APP_SECRET);

        SdkInitApi.initSdk(BackendServer.DEMO_APP_KEY, BackendServer.DEMO_APP_SECRET, DeviceInfo.deviceId, print());
        TestBackend.await(() -> answers == 1);
        // The server checks the signature against the secret registered for the app key. When that
        // check fails it answers code 1002, "bad signature", so this call should reach onError.
        SdkInitApi.initSdk(BackendServer.DEMO_APP_KEY, "wrong-secret", DeviceInfo.deviceId, print());
        TestBackend.await(() -> answers == 2);
        // stop also shuts down the server's worker thread pool.
        server.stop();
    }

    private ErrorCallback<SdkConfig> print() {
        return new ErrorCallback<SdkConfig>() {
            @Override
            public void onSuccess(SdkConfig config) {
                System.out.println("onSuccess, SdkConfig: " + new GsonBuilder().setPrettyPrinting().create().toJson(config));
                answers++;
            }

            @Override
            public void onError(int code, String message, String originalMessage) {
                System.out.println("onError: code " + code + ", message " + message);
                // Errors count as answers too, so a failed first call still lets the test move on
                // to the second.
                answers++;
            }
        };
    }
}
