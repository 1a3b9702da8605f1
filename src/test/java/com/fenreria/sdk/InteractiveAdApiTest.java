/*
 * Sends four interactive-ad queries to a local stub backend and checks that each one reaches its
 * own endpoint exactly once. It also checks that a numeric widget id is sent as an integer, while
 * a non-numeric one is left out of the request. Each reply's data carries the route it was served
 * on. The shared callback files that data in a map keyed by route, and the test waits until all
 * four replies have arrived before checking them.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenreria.sdk.interactive.bean.InteractiveAd;
import com.fenreria.sdk.interactive.bean.InteractiveQueryResult;
import com.fenreria.sdk.interactive.bean.PopupBanner;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;
import com.fenreria.stub.BackendServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class InteractiveAdApiTest {
    /**
     * Replies filed by their echoed route, which equals the request path checked below. Two
     * replies on the same route would overwrite each other, and the size-4 wait would then never
     * be met.
     */
    private final Map<String, JsonObject> data = new HashMap<>();

    /**
     * get pulls the JSON payload out of each typed result, so one callback shape serves all four
     * result classes. Any error reply fails the test with its code and message.
     */
    private <T> ErrorCallback<T> callback(Function<T, JsonElement> get) {
        return new ErrorCallback<T>() {
            @Override
            public void onSuccess(T result) {
                JsonObject d = get.apply(result).getAsJsonObject();
                // The route field must be present and a string. Otherwise getAsString throws
                // inside the callback and the entry is never added.
                data.put(d.get("route").getAsString(), d);
            }

            @Override
            public void onError(int code, String message, String originalMessage) {
                fail(code + " " + message);
            }
        };
    }

    @Test
    public void queriesReachTheirEndpointsAndSkipNonNumericWidget() {
        BackendServer server = TestBackend.start(null);
        Context context = RuntimeEnvironment.getApplication();
        InteractiveAdApi.queryInteractiveAd(context, "7", callback(InteractiveAd::getData));
        // "x7" does not parse as a number, which is why the expected widget for this route is -1
        // below and the request must carry no widgetId.
        InteractiveAdApi.queryPopupBanner(context, "x7", callback(PopupBanner::getData));
        InteractiveAdApi.queryInteractiveList(context, "8", callback(InteractiveQueryResult::getData));
        InteractiveAdApi.queryRandomAd(context, "9", callback(RandomInteractiveAdBean::getData));
        // The queries answer asynchronously, so the checks only start once all four routes have
        // been recorded.
        TestBackend.await(() -> data.size() == 4);
        // Listed in the same order as the four calls above, so index i pairs each endpoint with
        // its expected widget.
        String[] paths = {"lp/query", "popupbanner/query", "query", "query/v2"};
        // -1 marks the query whose widget id was not numeric.
        int[] widgets = {7, -1, 8, 9};
        for (int i = 0; i < 4; i++) {
            // Every query shares the /api/ig/sdk/ prefix; only the suffix tells the endpoints
            // apart.
            String path = "/api/ig/sdk/" + paths[i];
            assertEquals(1, server.getRequestCount(path));
            JsonObject d = data.get(path);
            if (widgets[i] < 0) {
                assertFalse(d.has("widgetId"));
            } else {
                assertEquals(widgets[i], d.get("widgetId").getAsInt());
            }
        }
        // Stopped only on success; a failed assertion leaves the server running.
        server.stop();
    }
}
