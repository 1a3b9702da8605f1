/*
 * Covers StatsUploader's disk-backed event pipeline against the stub's stats endpoint. Events are
 * saved to store.txt, rotated into upload files, posted with common params, and removed once
 * accepted. Failed posts keep their files for a later retry. Until init runs, every call does
 * nothing. Each test resets the singleton. The config filters out play events, so only show events
 * reach uploads. The last test checks the JSON each event type produces.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fenreria.sdk.core.DeviceIdentifier;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.stub.BackendServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private static final String UPLOAD = "/api/stats/upload";
    private BackendServer server;
    private Application app;
    private File stats;

    /**
     * Rejects PlayEvent, adds app=demo to every upload, and posts over https to the stub's port
     * with an X-Stats header.
     */
    private final StatsUploader.StatsConfig config = new StatsUploader.StatsConfig() {
        public String getServerUrl() {
            return app.getPackageName();
        }

        public boolean isEventAllowed(TrackingEvent event) {
            return !(event instanceof PlayEvent);
        }

        public Map<String, Object> getCommonParams() {
            return Collections.singletonMap("app", "demo");
        }

        public String getUploadUrl(String postData) {
            return "https://127.0.0.1:" + server.getPort() + UPLOAD;
        }

        public Map<String, String> getHeaders(String postData) {
            return Collections.singletonMap("X-Stats", "1");
        }
    };

    @Before
    public void setUp() {
        // Resets the singleton so init from an earlier test does not carry over.
        ReflectionHelpers.setStaticField(StatsUploader.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Sets versionName to 1.2, which shows up as app_ver in every event's data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        server = TestBackend.start(null);
        stats = new File(app.getFilesDir(), "Stats");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the given number of show events followed by one play event, which the config filters
     * out.
     */
    private static TrackingEvent[] events(int shows, String wid) {
        TrackingEvent[] events = new TrackingEvent[shows + 1];
        for (int i = 0; i < shows; i++) {
            events[i] = new ShowEvent(wid, new ShowEvent.ShowResult(true, 0, "ok", 1500));
        }
        events[shows] = new PlayEvent(true, "s", "p", "sid");
        return events;
    }

    /**
     * Counts show items across all recorded uploads. It also asserts each upload carries the
     * common param, groups items under their module key only, and drops the module field from the
     * items themselves.
     */
    private int uploadedItems() {
        int n = 0;
        for (JsonObject upload : server.getStatsUploads()) {
            assertEquals("demo", upload.get("app").getAsString());
            JsonObject map = upload.getAsJsonObject("productItemsMap");
            assertEquals(Collections.singleton("adflysdk_interstitial"), map.keySet());
            for (JsonElement item : map.getAsJsonArray("adflysdk_interstitial")) {
                assertEquals("show", item.getAsJsonObject().get("event").getAsString());
                assertFalse(item.getAsJsonObject().has("module"));
                n++;
            }
        }
        return n;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(stats, name).toPath()));
    }

    @Test
    public void savesRotatesUploadsAndKeepsFailedFiles() throws Exception {
        // Before init these calls create no Stats folder and send no requests.
        StatsUploader.saveEvents(events(1, "w"));
        StatsUploader.uploadEvents(events(1, "w"));
        StatsUploader.flushAll();
        StatsUploader.startUpload();
        assertFalse(stats.exists());
        assertEquals(0, server.getRequestCount(UPLOAD));

        StatsUploader.init(app, config);
        StatsUploader.saveEvents(events(1, "w1"));
        TestBackend.await(() -> new File(stats, "store.txt").length() > 0);
        // store.txt holds one JSON object per line; its data field is itself a JSON string.
        JsonObject line = JsonParser.parseString(read("store.txt")).getAsJsonObject();
        assertEquals("adflysdk_interstitial", line.get("module").getAsString());
        assertEquals("show", line.get("event").getAsString());
        assertTrue(line.get("eventMs").getAsLong() > 0);
        assertEquals("w1", JsonParser.parseString(line.get("data").getAsString()).getAsJsonObject().get("wid").getAsString());

        server.setStatsFailing(true);
        // A 400-character wid makes each line large enough that 30 events force a rotation out of
        // store.txt.
        String wid = new String(new char[400]).replace('\0', 'w');
        StatsUploader.saveEvents(events(30, wid));
        // Failing uploads leave upload_0.txt behind after the single rejected post.
        TestBackend.await(() -> server.getRequestCount(UPLOAD) == 1 && new File(stats, "upload_0.txt").exists());
        assertTrue(read("store.txt").split("\n").length < 30);

        server.setStatsFailing(false);
        StatsUploader.flushAll();
        StatsUploader.startUpload();
        TestBackend.await(() -> stats.list().length == 0);
        assertEquals(2, server.getStatsUploads().size());
        // Two uploads carry 1 + 30 = 31 show items; the play events never appear.
        assertEquals(31, uploadedItems());

        // Replaces the Stats folder with a plain file; saving 30 more events still produces a
        // third upload.
        assertTrue(stats.delete() && stats.createNewFile());
        StatsUploader.saveEvents(events(30, wid));
        TestBackend.await(() -> server.getStatsUploads().size() == 3);
        assertTrue(uploadedItems() > 31);

        // A buffer file marked as uploading can still be deleted, after which its content reads as
        // null.
        LogBuffer buffer = new LogBuffer();
        buffer.appendEntry(0, "x");
        buffer.flushBuffer();
        String key = buffer.getKeys().get(0);
        buffer.markUploading(key);
        assertTrue(buffer.deleteFile(key));
        assertNull(buffer.readContent(key));
    }

    @Test
    public void uploadEventsPostsAtOnceAndSavesOnFailure() throws Exception {
        StatsUploader.init(app, config);
        // Posted at once: one show item arrives, and the play event is dropped.
        StatsUploader.uploadEvents(events(1, "w"));
        TestBackend.await(() -> server.getStatsUploads().size() == 1);
        assertEquals(1, uploadedItems());

        server.setStatsFailing(true);
        StatsUploader.uploadEvents(events(2, "w"));
        // With uploads failing, the two show events are written to store.txt as two lines, still
        // without the play event.
        TestBackend.await(() -> {
            try {
                return read("store.txt").split("\n").length == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(read("store.txt").contains("\"play\""));
    }

    @Test
    public void eventsGiveModuleEventAndFields() {
        TrackingEvent[] events = {
                new PlayEvent(true, "src", "pl", "s1"),
                new ShowEvent("w", new ShowEvent.ShowResult(false, 3, "m", 2500)),
                new InterstitialLoadRequest("w", new InterstitialLoadRequest.LoadResult(true, 0, "m", 500)),
                new RewardVideoLoadEvent("w", new RewardVideoLoadEvent.LoadResult(true, 0, "m", 500)),
                new RewardVideoShow("w", new RewardVideoShow.Result(true, 0, "m", 500)),
                new RewardVideoClickEvent(RewardVideoClickEvent.Area.FBBANNERBUTTON, "src", 7, "c", "pl", "s1"),
                new RewardVideoClickTestEvent(RewardVideoClickTestEvent.ExpectedState.NON_EXPECTED, "src", 7, "c", "s1"),
                new RewardVideoFinishEvent("src", "c", 9, "pl", "s1"),
                new SdkInitializationRequest(true, 200, "m", "r")};
        // Durations are milliseconds divided by 1000, so 2500 becomes 2.5 and 500 becomes 0.5.
        // Enum areas are rendered as fbBannerButton and non-expected.
        String[] expected = {
                "adflysdk_interstitial play {cached:true,source:src,place:pl,sid:s1",
                "adflysdk_interstitial show {result:{success:false,error:3,msg:m,duration:2.5},wid:w",
                "adflysdk_interstitial load {wid:w,result:{success:true,error:0,msg:m,duration:0.5}",
                "adflysdk_rewarded_video rewardVideoLoad {wid:w,result:{success:true,error:0,msg:m,duration:0.5}",
                "adflysdk_rewarded_video rewardVideoShow {wid:w,result:{success:true,error:0,msg:m,duration:0.5}",
                "adflysdk_rewarded_video rewardVideoClick {area:fbBannerButton,source:src,playtime:7,cri:c,place:pl,sid:s1",
                "adflysdk_rewarded_video rewardVideoClickTest {area:non-expected,source:src,seconds:7,cri:c,sid:s1",
                "adflysdk_rewarded_video rewardVideoFinish {source:src,cri:c,play_seconds:9,place:pl,sid:s1",
                "adflysdk_rewarded_video sdkInitialization {success:true,status:200,msg:m,response:r"};
        // Every event's data ends with the device uid, OS version and app version 1.2.
        String base = ",uid:" + DeviceIdentifier.getUid(app) + ",os_ver:" + DeviceInfo.osVersion + ",app_ver:1.2}";
        for (int i = 0; i < events.length; i++) {
            JsonObject json = events[i].toJsonObject().getAsJsonObject();
            // Quotes are stripped from data, so the comparison does not depend on escaping.
            assertEquals(expected[i] + base, json.get("module").getAsString() + " "
                    + json.get("event").getAsString() + " " + json.get("data").getAsString().replace("\"", ""));
        }
    }
}
