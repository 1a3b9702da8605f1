/*
 * Robolectric tests for DownloadManager.downloadAdvert against a local test backend that serves
 * files from a temporary folder. Each callback logs its name, whether the URL still counts as
 * downloading when it fires, and the reported file path. From these logs the tests check how
 * concurrent requests are joined, how a cache hit is answered without a request, and the failure
 * paths.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenreria.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private String url;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager is a process-wide singleton, so its state and AssetCache's contents are shared
     * with every other test in the run.
     */
    private final DownloadManager manager = DownloadManager.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        Files.write(new File(folder.getRoot(), "ad.bin").toPath(), "advert".getBytes());
        url = TestBackend.files(server) + "ad.bin";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DownloadManager.DownloadCallback callback(String name) {
        return new DownloadManager.DownloadCallback() {
            @Override
            public void onSuccess(String url, String fileUrl) {
                // Recording isDownloading here shows whether the URL is still marked in flight
                // while callbacks run.
                events.add(name + " " + manager.isDownloading(url) + " " + fileUrl);
            }

            @Override
            public void onError(String url) {
                events.add(name + " error");
            }
        };
    }

    @Test
    public void downloadSavesBodyInAssetCache() throws Exception {
        manager.downloadAdvert(app, url, callback("a"));
        TestBackend.await(() -> events.size() == 1);
        File file = AssetCache.getInstance(app).getFile(url);
        // "true" means success callbacks fire before the URL is cleared from the in-flight set;
        // the body is saved under the AssetCache file for the URL.
        assertEquals("a true " + file.getAbsolutePath(), events.get(0));
        assertEquals("advert", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void concurrentRequestsJoinAndCachedUrlIsAnsweredAtOnce() {
        DownloadManager.DownloadCallback a = callback("a");
        DownloadManager.DownloadCallback c = callback("c");
        // Four calls share one download: the repeated callback a is logged once, and c, removed
        // before completion, is never called, leaving exactly the a and b events.
        manager.downloadAdvert(app, url, a);
        manager.downloadAdvert(app, url, a);
        manager.downloadAdvert(app, url, callback("b"));
        manager.downloadAdvert(app, url, c);
        manager.removeCallback(url, c);
        assertTrue(manager.isDownloading(url));
        TestBackend.await(() -> !manager.isDownloading(url));
        String path = AssetCache.getInstance(app).getFile(url).getAbsolutePath();
        assertEquals(List.of("a true " + path, "b true " + path), events);

        // The URL is now cached, so d is answered inside the call and read without waiting, and
        // the server still saw only one request.
        manager.downloadAdvert(app, url, callback("d"));
        assertEquals("d true " + path, events.get(2));
        assertEquals(1, server.getRequestCount("/files/ad.bin"));
    }

    @Test
    public void failuresCallOnErrorOrNothing() {
        String missing = TestBackend.files(server) + "none.bin";
        manager.downloadAdvert(app, missing, callback("404"));
        TestBackend.await(() -> events.size() == 1);
        // A 404 must not leave the partial .tmp file in the cache directory.
        String tmp = AssetCache.fileNameFor(missing) + ".tmp";
        assertFalse(new File(AssetCache.getInstance(app).getCacheDir(), tmp).exists());

        // Both calls are checked without waiting: the file URL fails with onError at once, the
        // malformed URL gets no callback at all, and the file URL is not left marked as
        // downloading.
        manager.downloadAdvert(app, "file:///none.bin", callback("file"));
        manager.downloadAdvert(app, "not a url", callback("invalid"));
        assertEquals(List.of("404 error", "file error"), events);
        assertFalse(manager.isDownloading("file:///none.bin"));
    }
}
