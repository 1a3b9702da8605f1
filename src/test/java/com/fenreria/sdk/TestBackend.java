package com.fenreria.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.HostResolver;
import com.fenreria.stub.BackendServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in backend on a free port, points the SDK's hosts at it and
 * starts the SDK as a host app would.
 */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start(File filesDir) {
        BackendServer server = new BackendServer(0, filesDir);
        server.start();
        String address = "127.0.0.1:" + server.getPort();
        System.setProperty(HostResolver.PROPERTY,
                "api.sdk-backend.example=" + address + ",api.adkit.example=" + address);
        FenreRiaSdk.getInstance().init(RuntimeEnvironment.getApplication(),
                BackendServer.DEMO_APP_KEY, BackendServer.DEMO_APP_SECRET);
        return server;
    }

    /** The base URL of the server's file route. */
    public static String files(BackendServer server) {
        return "https://127.0.0.1:" + server.getPort() + "/files/";
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A callback that adds the result, or "code message" on an error, to the list. */
    public static <T> ErrorCallback<T> collect(List<Object> results) {
        return new ErrorCallback<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError(int code, String message, String originalMessage) {
                results.add(code + " " + message);
            }
        };
    }
}
