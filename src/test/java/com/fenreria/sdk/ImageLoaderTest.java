/*
 * Robolectric tests for the ImageLoader that AdManagerFactory returns, loading images from a local
 * test backend. A shared callback collects results or the marker "failure". The tests check
 * decoding into an ImageView, cached reuse as a resized Bitmap, GIF playback through
 * AnimatedDrawable's progress listeners, and failure reporting for missing or undecodable files.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenreria.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private String base;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    /**
     * A single callback shared by all loads in a test; results keep the order in which callbacks
     * fire.
     */
    private final ResultCallback<Object> callback = new ResultCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
            results.add(result);
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        base = TestBackend.files(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private <T> ResultCallback<T> callback() {
        return (ResultCallback<T>) (ResultCallback<?>) callback;
    }

    @Test
    public void loadsIntoViewThenAsBitmapFromCache() throws Exception {
        // A 4x4 solid green PNG written into the served folder, so the pixel read back from the
        // view shows the decoded image reached it.
        Bitmap png = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(folder.newFile("a.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(app);
        ImageLoader loader = AdManagerFactory.create(app);
        loader.load(base + "a.png").into(view);
        TestBackend.await(() -> view.getDrawable() != null);
        assertEquals(Color.GREEN, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
        // The download is stored by AssetCache in its adflyassets directory.
        assertTrue(AssetCache.getInstance(app).getFile(base + "a.png").getParent().endsWith("adflyassets"));

        // The second load asks for a 2x2 Bitmap of the same URL. The width check shows the resize,
        // and the request count of 1 shows the data came from the cache.
        loader.asBitmap().setUrl(base + "a.png").setWidth(2).setHeight(2).setCallback(callback()).load();
        TestBackend.await(() -> results.size() == 1);
        assertEquals(2, ((Bitmap) results.get(0)).getWidth());
        assertEquals(1, server.getRequestCount("/files/a.png"));
    }

    @Test
    public void gifFramesAdvanceAfterStartForItsLoopCount() throws Exception {
        String frame = "21f90400050000002c0000000001000100000202%s0100";
        // The hex is written verbatim as a.gif; the test relies only on the frame sequence the
        // drawable reports for it.
        Files.write(new File(folder.getRoot(), "a.gif").toPath(), HexFormat.of().parseHex("47494638396101000100800000"
                + "ff00000000ff21ff0b4e45545343415045322e300301020000"
                + String.format(frame, "44") + String.format(frame, "4c") + "3b"));
        ImageView view = new ImageView(app);
        AdManagerFactory.create(app).load(base + "a.gif").into(view);
        TestBackend.await(() -> view.getDrawable() != null);
        AnimatedDrawable gif = (AnimatedDrawable) view.getDrawable();
        List<Integer> progress = new ArrayList<>();
        // Listeners receive each frame index the drawable reports.
        gif.progressListeners.add(progress::add);
        TestBackend.await(() -> progress.size() >= 3);
        // After three reports, sleeping and then running the main looper gives any further frame
        // time to appear, so the exact list 1, 0, 1 shows playback stopped there.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 0, 1), progress);
    }

    @Test
    public void missingOrBrokenImagesFail() throws Exception {
        // Makes Robolectric's BitmapFactory reject data that is not a real image, so decoding can
        // fail as it would on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(new File(folder.getRoot(), "page.txt").toPath(), "not an image".getBytes());
        Files.write(new File(folder.getRoot(), "bad.gif").toPath(), "GIF89a not a gif".getBytes());
        ImageLoader loader = AdManagerFactory.create(app);
        // A 404, a text body and a file with a GIF header but no valid data must each report
        // onFailure once.
        loader.asBitmap().setUrl(base + "none.png").setCallback(callback()).load();
        loader.asBitmap().setUrl(base + "page.txt").setCallback(callback()).load();
        loader.load(base + "bad.gif").setCallback(callback()).load();
        TestBackend.await(() -> results.size() == 3);
        assertEquals(List.of("failure", "failure", "failure"), results);
    }
}
