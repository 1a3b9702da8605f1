/*
 * Exercises the offline web cache end to end against a stub file server. Pages are fetched through
 * the loader singleton, which records them in the config store, stores their bodies and headers,
 * and reuses them once the server is gone. Some tests drive the lower layers directly: the config
 * manager, file cache, updater and stream cache. Writes to the store happen in the background, so
 * tests poll for the saved config before reading it. Each test resets the loader singleton first,
 * so a loader built in an earlier test is never reused.
 */
package com.fenreria.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenreria.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineWebCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Serves the temporary folder, so files written by put become reachable under base.
     */
    private BackendServer server;
    private Application app;
    /**
     * Read-back view of the configs the loader saves, used to check what was cached and to
     * backdate entries.
     */
    private OfflineConfigStore store;
    private String base;
    /**
     * Filled by the download callback: a cached path on success, or "fail " plus the URL on
     * failure.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton by reflection, so loader() builds a new instance bound to
        // this test's application and server.
        Field f = ProxyLoader.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server = TestBackend.start(tmp.getRoot());
        // URL prefix under which the stub serves files from the temporary folder.
        base = TestBackend.files(server);
        app = RuntimeEnvironment.getApplication();
        store = new OfflineConfigStore(app, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the file into the served folder and returns its URL, overwriting any earlier file
     * with the same name.
     */
    private String put(String name, String body) throws Exception {
        Files.write(tmp.getRoot().toPath().resolve(name), body.getBytes());
        return base + name;
    }

    /** The loader that the SDK's init created. */
    private ProxyLoader loader() {
        return ProxyLoader.getInstance(app);
    }

    private static String read(InputStream in) throws Exception {
        String s = StreamUtils.readString(in, "UTF-8");
        in.close();
        return s;
    }

    /**
     * Requests the stub received for one served file, used to tell network fetches from cache
     * hits.
     */
    private int count(String name) {
        return server.getRequestCount("/files/" + name);
    }

    /**
     * Returns the cached body for a URL, or null when no file path is cached for it.
     */
    private String body(String url) throws Exception {
        String path = OfflineCache.getCachedFilePath(app, url, true);
        return path == null ? null : new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Pushes the page's update time back 7200000 ms, which is two hours, so refresh logic treats
     * it as stale without waiting.
     */
    private void age(String url) {
        OfflineConfig config = store.getConfig(url);
        config.getHtml().setUpdateTime(System.currentTimeMillis() - 7200000);
        store.saveConfig(config);
    }

    /**
     * Caches a page by draining one streamed load, then waits for its config to be saved in the
     * background.
     */
    private String cached(String name, String body) throws Exception {
        String url = put(name, body);
        read(loader().load(url, null, true));
        TestBackend.await(() -> store.getConfig(url) != null);
        return url;
    }

    private PageDownloader.DownloadCallback callback() {
        return new PageDownloader.DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                results.add(path);
            }

            @Override
            public void onFailure(String url, String message) {
                results.add("fail " + url);
            }
        };
    }

    @Test
    public void pageIsServedFromCacheRevalidatedAndKeptWhenServerIsGone() throws Exception {
        // A max age of one second keeps the next immediate load fresh, but the load after the 2.1
        // s sleep must revalidate.
        server.setMaxAge(1);
        String page = "<img src=a.png>v1";
        String url = put("p.html", page);
        assertEquals(page, read(loader().load(url, null, true)));
        TestBackend.await(() -> store.getConfig(url) != null);
        OfflineConfig config = store.getConfig(url);
        assertEquals(page, new String(Files.readAllBytes(new File(config.getHtml().getPath()).toPath())));
        // The img src "a.png" is resolved against the page URL before it is stored as a resource.
        assertEquals(base + "a.png", config.getResources().get(0).getUrl());
        assertNotNull(loader().getResponseHeaders(url).get("Etag"));

        assertEquals(page, read(loader().load(url, null, true)));
        // The second load was served from the cache within max age, so the server still saw only
        // one request.
        assertEquals(1, count("p.html"));

        Thread.sleep(2100);
        assertEquals(page, read(loader().load(url, null, true)));
        assertEquals(2, count("p.html"));
        // Revalidation moves the update time forward even though the body is unchanged.
        assertTrue(store.getConfig(url).getHtml().getUpdateTime() > config.getHtml().getUpdateTime());

        File file = new File(tmp.getRoot(), "p.html");
        put("p.html", "<img src=a.png>v2");
        // Moving the modification time ten seconds into the future gives the file new validators,
        // so revalidation returns the v2 body instead of a not-modified answer.
        file.setLastModified(System.currentTimeMillis() + 10000);
        assertEquals("<img src=a.png>v2", read(loader().load(url, null, true)));
        // The disk copy is rewritten in the background after the new body has already been
        // streamed.
        TestBackend.await(() -> {
            try {
                return "<img src=a.png>v2".equals(body(url));
            } catch (Exception e) {
                return false;
            }
        });

        server.stop();
        // With the server stopped, the load still succeeds from the stored v2 copy.
        assertEquals("<img src=a.png>v2", read(loader().load(url, null, true)));
    }

    @Test
    public void wholePageServesItsResourcesFromDisk() throws Exception {
        // Four references, but the assertion below expects three resources: the icon link is not
        // recorded, while the img, script and stylesheet are.
        String url = put("r.html", "<img src=\"i.png\"><script src='s.js'></script>"
                + "<link rel=stylesheet href=c.css><link rel=icon href=f.ico>");
        put("i.png", "png");
        put("s.js", "js");
        put("c.css", "css");
        read(loader().load(url, null, true));
        TestBackend.await(() -> store.getConfig(url) != null);
        assertEquals(3, store.getConfig(url).getResources().size());

        // The callback form reports the path of the cached page file rather than a stream.
        loader().load(url, callback());
        TestBackend.await(() -> results.size() == 1);
        assertEquals(OfflineCache.getCachedFilePath(app, url, true), results.get(0));
        assertEquals(1, count("c.css"));
        // c.css is served from disk: the request count checked just above stays at one.
        assertEquals("css", read(loader().loadResource(url, base + "c.css")));
        WebView view = new WebView(app);
        // The interceptor returns a response with a MIME type derived from the .png name, the
        // stored headers and the stored body, and does not fetch again.
        WebResourceResponse response = WebResourceInterceptor.shouldInterceptRequest(view, base + "i.png", url, true);
        assertEquals("image/png", response.getMimeType());
        assertNotNull(response.getResponseHeaders().get("Etag"));
        assertEquals("png", read(response.getData()));
        assertTrue(UrlInterceptConfig.get(app).shouldIntercept(base + "i.png"));
        assertEquals(1, count("i.png"));

        // x.png is not referenced by the page, so neither loadResource nor the interceptor has
        // anything to serve.
        assertNull(loader().loadResource(url, base + "x.png"));
        assertNull(WebResourceInterceptor.shouldInterceptRequest(view, base + "x.png", url, true));

        // This page is downloaded only through the callback path, yet afterwards the page and all
        // three of its resources are readable with the server stopped.
        String only = put("d.html", "<img src=d.png><script src=d.js></script><link rel=stylesheet href=d.css>");
        put("d.png", "dpng");
        put("d.js", "djs");
        put("d.css", "dcss");
        loader().load(only, callback());
        TestBackend.await(() -> results.size() == 2);
        server.stop();
        assertEquals("<img src=d.png><script src=d.js></script><link rel=stylesheet href=d.css>",
                read(loader().load(only, null, true)));
        assertEquals("dpng", read(loader().loadResource(only, base + "d.png")));
        assertEquals("djs", read(loader().loadResource(only, base + "d.js")));
        assertEquals("dcss", read(loader().loadResource(only, base + "d.css")));
    }

    @Test
    public void failedDownloadsCacheNothingAndIncompletePagesAreRevalidated() throws Exception {
        // A max age of zero makes every streamed load revalidate.
        server.setMaxAge(0);
        String none = base + "none.html";
        // A missing file yields a null stream and leaves nothing cached; the callback form reports
        // it as a failure entry.
        assertNull(loader().load(none, null, true));
        assertNull(OfflineCache.getCachedFilePath(app, none, true));
        loader().load(none, callback());
        TestBackend.await(() -> results.size() == 1);
        assertEquals("fail " + none, results.get(0));

        put("i.png", "i");
        // w.html only needs i.png, which exists, while q.html also references gone.js, which is
        // never served.
        String whole = cached("w.html", "<img src=i.png>");
        String part = cached("q.html", "<script src=gone.js></script><img src=i.png>");
        loader().load(whole, callback());
        loader().load(part, callback());
        // Three entries: the failure from above plus the two callback loads.
        TestBackend.await(() -> results.size() == 3);
        // The missing script is not cached, but the image it sits beside on the same page is.
        assertNull(loader().loadResource(part, base + "gone.js"));
        assertEquals("i", read(loader().loadResource(part, base + "i.png")));
        read(loader().load(whole, null, true));
        read(loader().load(part, null, true));
        // q.html is requested once more than w.html, so the extra fetch comes from handling the
        // page with the missing script.
        assertEquals(2, count("w.html"));
        assertEquals(3, count("q.html"));
    }

    @Test
    public void leavingTheAppRefreshesStaleAndIncompletePagesOnceInTwoHours() throws Exception {
        // A host activity is already running before the pages are cached, so stopping it alone
        // does not leave the app.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        server.setMaxAge(0);
        put("i.png", "i");
        cached("a.html", "<img src=i.png>");
        cached("b.html", "b");
        String stale = cached("c.html", "c");
        // Only c.html is made stale; b.html has no resources and stays fresh.
        age(stale);
        ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).setup();
        // With the second activity still running, stopping the host triggers no refresh: a.html is
        // still at one request after 500 ms.
        host.pause().stop();
        Thread.sleep(500);
        assertEquals(1, count("a.html"));
        // Stopping the last activity sends the app to the background. a.html, its image and the
        // aged c.html are then fetched again, while b.html is left alone.
        ad.pause().stop();
        TestBackend.await(() -> count("a.html") == 2 && count("c.html") == 2 && count("i.png") == 1);
        assertEquals(1, count("b.html"));
        // Waits until the refreshed config for c.html carries an update time from within the last
        // minute.
        TestBackend.await(() -> store.getConfig(stale) != null
                && store.getConfig(stale).getHtml().getUpdateTime() > System.currentTimeMillis() - 60000);
        age(stale);
        // Aging c.html again and leaving once more does not refetch it, because the test expects
        // at most one such refresh in two hours.
        Robolectric.buildActivity(Activity.class).setup().stop();
        Thread.sleep(500);
        assertEquals(2, count("c.html"));
    }

    @Test
    public void refreshSkipsWithoutNetworkAndWhileRunning() throws Exception {
        // A max age of zero lets the aged page be refetched rather than treated as fresh.
        server.setMaxAge(0);
        String url = cached("c.html", "c");
        age(url);
        OfflineConfigManager manager = new OfflineConfigManager(app);
        // The manager loads its index in the background.
        TestBackend.await(() -> manager.getConfigs().size() == 1);
        CacheUpdater updater = new CacheUpdater(app, loader(), manager);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, refresh returns without starting an update.
        shadowOf(cm).setActiveNetworkInfo(null);
        updater.refresh();
        assertFalse(updater.isUpdating());
        shadowOf(cm).setActiveNetworkInfo(network);
        updater.refresh();
        assertTrue(updater.isUpdating());
        // A refresh while one is running is ignored: the final count is two requests, not three.
        updater.refresh();
        TestBackend.await(() -> !updater.isUpdating());
        assertEquals(2, count("c.html"));
    }

    @Test
    public void upkeepTrimsRemovesAndReloadsIndexes() throws Exception {
        OfflineConfigManager manager = new OfflineConfigManager(app);
        OfflineFileCache fileCache = new OfflineFileCache(app, manager);
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            urls[i] = base + i + ".html";
            // 11 << 20 is 11 MiB for the first body; the other two bodies are a single byte each.
            String path = fileCache.saveBody(urls[i], new byte[i == 0 ? 11 << 20 : 1]);
            fileCache.writeHeaders(urls[i], new HashMap<>());
            OfflineConfig.AssetConfig html = new OfflineConfig.AssetConfig();
            // The stored page URL carries a query string, while the config is keyed by the bare
            // URL. The reloaded index below still finds it when asked with "?y=2".
            html.setUrl(urls[i] + "?x=1");
            html.setPath(path);
            OfflineConfig config = new OfflineConfig();
            config.setHtmlUrl(urls[i]);
            config.setHtml(html);
            assertTrue(manager.saveConfig(config));
            // Modification times of 1000000, 2000000 and 3000000 ms for entries 0, 1 and 2.
            new File(path).setLastModified(1000000L * (i + 1));
        }
        File stray = new File(OfflineCache.getOfflineDir(app), "stray");
        stray.createNewFile();
        // After trimming, the stray file is gone and entry 0 survives, while entries 1 and 2 lose
        // their config, body and headers.
        fileCache.trimCache();
        assertFalse(stray.exists());
        assertTrue(fileCache.getFile(urls[0]).exists());
        for (int i = 1; i < 3; i++) {
            assertNull(manager.getConfig(urls[i]));
            assertNull(fileCache.getFile(urls[i]));
            assertNull(fileCache.readHeaders(urls[i]));
        }

        // Deleting the header file makes a fresh manager load the config with no page path.
        new File(OfflineFileCache.getHeaderFileName(fileCache.getFile(urls[0]).getPath())).delete();
        OfflineConfigManager loaded = new OfflineConfigManager(app);
        TestBackend.await(() -> loaded.getConfigs().size() == 1);
        assertNull(loaded.getConfig(urls[0] + "?y=2").getHtml().getPath());
        // Removing by bare URL empties the index.
        assertTrue(loaded.removeConfig(urls[0]));
        assertTrue(loaded.getConfigs().isEmpty());
        assertNull(loaded.getConfig(urls[0]));

        OfflineFileCache trimmer = new OfflineFileCache(app, loaded);
        OfflineConfig noPage = new OfflineConfig();
        noPage.setHtmlUrl(urls[1]);
        OfflineConfig.AssetConfig html = new OfflineConfig.AssetConfig();
        html.setUrl(urls[1]);
        noPage.setHtml(html);
        String big = trimmer.saveBody(base + "big.png", new byte[11 << 20]);
        trimmer.writeHeaders(base + "big.png", new HashMap<>());
        // The resource is saved with time 1.
        noPage.putResourceWithTime(base + "big.png", big, 1L);
        assertTrue(loaded.saveConfig(noPage));
        trimmer.trimCache();
        // The 11 MiB resource of a config that has no page file is still on disk after trimming.
        assertTrue(new File(big).exists());
    }

    @Test
    public void streamedPagesKeepEveryByteAndTheirOwnIndexes() throws Exception {
        OfflineConfigManager manager = new OfflineConfigManager(app);
        OfflineFileCache fileCache = new OfflineFileCache(app, manager);
        // Shares the manager and file cache, so configs written through this cache show up in
        // store.
        WebResourceCache cache = new WebResourceCache(app, manager, new OfflineFetcher(fileCache), fileCache);
        String cachedPage = cached("b.html", "b");
        // The NUL byte checks that the streamed body is passed through and stored byte for byte.
        String page = "a\0<img src=i.png>";
        String a = put("a.html", page);
        String c = put("c.html", "cc");
        String d = put("d.html", "d");
        assertEquals(page, read(cache.openNetworkStream(a, null, true)));
        // From here on the stub answers in chunks. c.html is read for a single byte and then
        // closed, and the assertion below expects no config for it.
        server.setChunked(true);
        InputStream partial = cache.openNetworkStream(c, null, true);
        assertEquals('c', partial.read());
        partial.close();
        TestBackend.await(() -> store.getConfig(a) != null);
        assertEquals(a, store.getConfig(a).getHtmlUrl());
        assertNotNull(store.getConfig(a).findResource(base + "i.png"));
        assertEquals(page, body(a));
        // A full read after the abandoned stream still caches d.html under its own config.
        assertEquals("d", read(cache.openNetworkStream(d, null, true)));
        TestBackend.await(() -> store.getConfig(d) != null);
        assertNull(store.getConfig(c));

        assertEquals("b", read(cache.openCachedStream(cachedPage)));
        for (OfflineConfig config : manager.getConfigs()) {
            // Each config's name matches the name of its page asset.
            assertEquals(config.getName(), config.getHtml().getName());
        }

        // Yields "ab" and then fails, so the wrapper must pass both bytes through before
        // rethrowing the IOException instead of ending quietly.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("cut");
            }
        });
        InputStream stream = new WebResourceCache.BufferedSourceStream(new OfflineResource(null, 200, null, cut, -1));
        assertEquals('a', stream.read());
        assertEquals('b', stream.read());
        assertThrows(IOException.class, stream::read);
    }
}
