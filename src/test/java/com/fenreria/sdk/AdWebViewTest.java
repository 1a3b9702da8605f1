/*
 * Drives an AdWebView inside a Robolectric activity. It covers serving an ad page and its
 * resources from the offline cache, answering xblocal bridge calls according to the page's
 * permission level, and routing navigations to other schemes. The tests call the web view client
 * and chrome client directly and read the shadows for evaluated scripts, loaded URLs and started
 * activities. Each test starts with a fresh ProxyLoader and a newly set up view.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenreria.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {
    /**
     * Given level 2 in the bridge tests so that its calls are allowed.
     */
    private static final String PAGE = "https://ads.bridge.com/p";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host activity;
    private ShadowActivity shadowActivity;
    private AdWebView view;
    private ShadowWebView shadowView;
    private WebViewClient client;
    private ProgressBar bar;
    /**
     * Counts calls of the view's close listener.
     */
    private int closed;
    private BackendServer server;

    public static class Host extends Activity {
        Intent needed;

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            needed = intent;
            return true;
        }
    }

    /**
     * Registers an activity of another package for VIEW on the scheme; without browsable, its
     * filter lacks BROWSABLE, so a browsable intent for that scheme finds no activity.
     */
    private void addApp(String scheme, boolean browsable) {
        ComponentName app = new ComponentName("com.my.app", "com.my.app." + scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (browsable) {
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Before
    public void setUp() throws Exception {
        // The loader is a process-wide singleton; clearing it gives each test a new loader and new
        // caches.
        Field f = ProxyLoader.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        activity = Robolectric.buildActivity(Host.class).setup().get();
        shadowActivity = shadowOf(activity);
        view = new AdWebView(activity);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        view.init(activity, null, bar);
        view.setListener(() -> closed++);
        shadowView = shadowOf(view);
        client = shadowView.getWebViewClient();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static String read(InputStream in) throws Exception {
        String s = StreamUtils.readString(in, "UTF-8");
        in.close();
        return s;
    }

    @Test
    public void adPageIsServedFromOfflineCache() throws Exception {
        server = TestBackend.start(tmp.getRoot());
        // The page references a.png relatively, which resolves to the res URL below.
        Files.write(tmp.getRoot().toPath().resolve("ad.html"), "<img src=a.png>ad".getBytes());
        Files.write(tmp.getRoot().toPath().resolve("a.png"), "png".getBytes());
        String url = TestBackend.files(server) + "ad.html";
        String res = TestBackend.files(server) + "a.png";
        view.loadUrl(url);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        shadowView.getWebChromeClient().onProgressChanged(view, 50);
        assertEquals(50, bar.getProgress());
        shadowView.getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // The page's first request is answered with its body; the resource is not in any index
        // yet, so its request is left to the network.
        assertEquals("<img src=a.png>ad", read(client.shouldInterceptRequest(view, url).getData()));
        assertNull(client.shouldInterceptRequest(view, res));
        String[] done = new String[1];
        // Waits until the store holds an index for the page before starting the full download.
        TestBackend.await(() -> new OfflineConfigStore(activity, false).getConfig(url) != null);
        ProxyLoader.getInstance(activity).load(url, new PageDownloader.DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                done[0] = path;
            }

            @Override
            public void onFailure(String u, String message) {
                done[0] = message;
            }
        });
        TestBackend.await(() -> done[0] != null);
        // Request counts are taken after the download, so any later request to the server would
        // show in the final comparison.
        int requests = server.getRequestCount("/files/ad.html") + server.getRequestCount("/files/a.png");
        assertEquals("<img src=a.png>ad", read(client.shouldInterceptRequest(view, url).getData()));
        assertEquals("png", read(client.shouldInterceptRequest(view, res).getData()));
        // Equal counts show that both answers came from disk without a request.
        assertEquals(requests, server.getRequestCount("/files/ad.html") + server.getRequestCount("/files/a.png"));
        view.destroy();
        // After destroy the view no longer answers from the cache.
        assertNull(client.shouldInterceptRequest(view, url));
    }

    private String call(String method, String url) {
        String js = shadowView.getLastEvaluatedJavascript();
        assertTrue(client.shouldOverrideUrlLoading(view, "xblocal://" + method + "?callback=cb"
                + (url == null ? "" : "&params=" + Uri.encode("{\"url\":\"" + url + "\"}"))));
        String answer = shadowView.getLastEvaluatedJavascript();
        return answer == js ? null : answer;
    }

    @Test
    public void bridgeCallsReachHandlersAndAnswerPage() {
        UrlPermissionCache.getInstance().updateLevel(PAGE, 2);
        view.loadUrl(PAGE);
        String list = call("getSupportJsb", null);
        for (String name : new String[] {"close", "getSupportJsb", "openChromeTab", "openDeeplink", "openMarket", "openUrlOutSide"}) {
            assertTrue(list, list.contains(name));
        }
        // Close answers with an empty data object and calls the listener once.
        assertEquals("cb({\"code\":0,\"message\":\"success\",\"data\":{}})", call("close", null));
        assertEquals(1, closed);
    }

    @Test
    public void bridgeOpensActivitiesOrAnswersErrors() {
        UrlPermissionCache.getInstance().updateLevel(PAGE, 2);
        view.loadUrl(PAGE);
        String ok = "cb({\"code\":0,\"message\":\"success\",\"data\":null})";
        String err = "cb({\"code\":-1,\"message\":\"open error.\",\"data\":null})";
        assertEquals(ok, call("openChromeTab", "https://tab.example/x"));
        assertEquals(Uri.parse("https://tab.example/x"), shadowActivity.getNextStartedActivity().getData());
        // openChromeTab takes the https URL but answers open error for ftp.
        assertEquals(err, call("openChromeTab", "ftp://tab.example/x"));
        for (String method : new String[] {"openDeeplink", "openMarket", "openUrlOutSide"}) {
            assertEquals(err, call(method, "myapp://x"));
            // Without a handler for myapp, each open method answers open error, and without params
            // it answers url is empty; nothing is started.
            assertEquals("cb({\"code\":-1,\"message\":\"url is empty.\",\"data\":null})", call(method, null));
        }
        assertNull(shadowActivity.getNextStartedActivity());
        addApp("inner", false);
        addApp("myapp", true);
        addApp("https", true);
        for (String method : new String[] {"openDeeplink", "openMarket"}) {
            // The inner app lacks BROWSABLE, so it is not matched, while myapp is.
            assertEquals(err, call(method, "inner://x"));
            assertEquals(ok, call(method, "myapp://" + method));
            assertEquals(Uri.parse("myapp://" + method), shadowActivity.getNextStartedActivity().getData());
        }
        // openUrlOutSide refuses myapp even with a handler present, yet it opens the https URL.
        assertEquals(err, call("openUrlOutSide", "myapp://x"));
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(ok, call("openUrlOutSide", "https://out.example/x"));
        assertEquals(Uri.parse("https://out.example/x"), shadowActivity.getNextStartedActivity().getData());

        view.loadUrl("https://nolevel.example/p");
        // A page with no level gets no answer, and close does not run.
        assertNull(call("close", null));
        assertEquals(0, closed);
    }

    @Test
    public void navigationLeavesHttpToViewAndStartsOtherSchemes() {
        view.loadUrl("https://nav.example/p");
        // False lets the view load http itself, while other schemes are started as activities.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://nav.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(view, "myapp://open"));
        assertEquals(Uri.parse("myapp://open"), shadowActivity.getNextStartedActivity().getData());
        String intent = "intent://scan/#Intent;scheme=myapp;S.browser_fallback_url=" + Uri.encode("https://nav.example/fb") + ";end";
        assertTrue(client.shouldOverrideUrlLoading(view, intent));
        // With no activity for myapp, the view loads browser_fallback_url.
        assertEquals("https://nav.example/fb", shadowView.getLastLoadedUrl());
        addApp("myapp", true);
        assertTrue(client.shouldOverrideUrlLoading(view, intent));
        assertEquals(Uri.parse("myapp://scan/"), activity.needed.getData());
    }
}
