/*
 * Robolectric tests for the SDK's small helpers: URL and domain parsing, file and stream I/O, JSON
 * and preference stores, size formatting and flag checks, network info, user agent caching, the
 * offline and asset caches, and Parcel round trips of AdvertData. Tests that touch a static
 * singleton or cached static field reset it by reflection first. Files are written under the
 * application's files and cache directories.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A subdirectory that need not exist yet; the file helpers below are expected to create
        // it.
        dir = new File(app.getFilesDir(), "t");
    }

    @Test
    public void domainUtil() throws Exception {
        // isSameUrl treats host case, the default port 80, a trailing slash before the query and
        // percent-encoding as equal. Any difference in query, fragment, scheme, explicit port or
        // host is a mismatch. Two nulls match, one null does not, and strings that are not URLs
        // never match.
        assertTrue(DomainUtil.isSameUrl("http://a.com/x/?q=1#r", "http://A.com:80/x?q=1#r"));
        assertTrue(DomainUtil.isSameUrl("http://a.com/a%20b", "http://a.com/a b"));
        assertTrue(DomainUtil.isSameUrl(null, null));
        assertFalse(DomainUtil.isSameUrl("http://a.com/x?q=1", "http://a.com/x?q=2"));
        assertFalse(DomainUtil.isSameUrl("http://a.com/x#a", "http://a.com/x#b"));
        assertFalse(DomainUtil.isSameUrl("http://a.com/x", "https://a.com/x"));
        assertFalse(DomainUtil.isSameUrl("http://a.com/x", "http://a.com:81/x"));
        assertFalse(DomainUtil.isSameUrl("http://a.com/x", "http://b.com/x"));
        assertFalse(DomainUtil.isSameUrl("http://a.com/x", null));
        assertFalse(DomainUtil.isSameUrl("x", "y"));
        // For this five-label host getRootDomain keeps the last three labels with a leading dot.
        // It returns an IP address bare, prefixes a single-label host with a dot, and gives null
        // for the ftp URL.
        assertEquals(".example.com.cn", DomainUtil.getRootDomain("https://m.news.example.com.cn/x"));
        assertEquals("10.0.0.1", DomainUtil.getRootDomain("http://10.0.0.1/x"));
        assertEquals(".localhost", DomainUtil.getRootDomain("http://localhost/"));
        assertNull(DomainUtil.getRootDomain("ftp://a.com/"));
        // getOrigin keeps scheme, host and the explicit port and drops path and query.
        assertEquals("https://a.b.com:8080", DomainUtil.getOrigin("https://a.b.com:8080/p/q?x"));
        // The host variants drop the first label, then list each shorter suffix with a leading dot
        // down to the last label; an IP host yields only itself.
        assertArrayEquals(new String[]{".m.github.com", ".github.com", ".com"},
                DomainUtil.getHostVariants(new URL("http://www.m.github.com/gsd")));
        assertArrayEquals(new String[]{"1.2.3.4"}, DomainUtil.getHostVariants(new URL("http://1.2.3.4/")));
        // stripQuery cuts from the question mark and leaves a URL without one unchanged.
        assertEquals("http://a/b", DomainUtil.stripQuery("http://a/b?c=1"));
        assertEquals("http://a/b", DomainUtil.stripQuery("http://a/b"));
    }

    @Test
    public void fileAndStreamUtils() throws Exception {
        File file = new File(dir, "a/b.txt");
        // writeString creates the missing a directory, and the true flag appends rather than
        // overwrites.
        FileUtils.writeString(file, "hé", "UTF-8");
        FileUtils.writeString(file, "!", "UTF-8", true);
        assertEquals("hé!", FileUtils.readFileToString(file, "UTF-8"));
        FileUtils.writeBytes(new File(dir, "c.bin"), new byte[5]);
        // sizeOf sums the whole tree: "hé!" is 4 bytes in UTF-8 because é takes two, plus the 5
        // zero bytes of c.bin, giving 9.
        assertEquals(9, FileUtils.sizeOf(dir));
        // Reading a missing file throws FileNotFoundException, and reading or writing a directory
        // throws IOException. sizeOf accepts only an existing directory, rejecting a file or a
        // missing path with IllegalArgumentException.
        assertThrows(FileNotFoundException.class, () -> FileUtils.readFileToString(new File(dir, "no"), "UTF-8"));
        assertThrows(IOException.class, () -> FileUtils.readFileToString(dir, "UTF-8"));
        assertThrows(IOException.class, () -> FileUtils.writeBytes(dir, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> FileUtils.sizeOf(file));
        assertThrows(IllegalArgumentException.class, () -> FileUtils.sizeOf(new File(dir, "no")));

        assertEquals("hé", StreamUtils.readString(new ByteArrayInputStream("hé".getBytes("UTF-8")), "UTF-8"));
        assertArrayEquals(new byte[]{1, 2}, StreamUtils.readBytes(new ByteArrayInputStream(new byte[]{1, 2})));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null charset still writes the two bytes of "xy"; copying a snapshot of out back into
        // out returns the 2 bytes copied and doubles the content.
        StreamUtils.writeString("xy", out, null);
        assertEquals(2, StreamUtils.copyStreamInt(new ByteArrayInputStream(out.toByteArray()), out));
        assertEquals("xyxy", StreamUtils.bytesToString(out.toByteArray(), "UTF-8"));
    }

    @Test
    public void storesAndSmallHelpers() throws Exception {
        AdvertData.EntryStat stat = new AdvertData.EntryStat();
        stat.setEntryPlay("p1");
        // The stored JSON uses the serialized name entry_play. A missing file or malformed JSON
        // both load as null rather than throwing.
        JsonFileStore.saveObject(app, "s.json", stat);
        assertTrue(JsonFileStore.readFile(app, "s.json").contains("\"entry_play\":\"p1\""));
        assertEquals("p1", JsonFileStore.loadObject(app, "s.json", AdvertData.EntryStat.class).getEntryPlay());
        assertNull(JsonFileStore.loadObject(app, "none.json", AdvertData.EntryStat.class));
        JsonFileStore.writeFile(app, "{broken", "b.json");
        assertNull(JsonFileStore.loadObject(app, "b.json", AdvertData.EntryStat.class));

        // The default is returned only while the key is unset.
        assertEquals("d", PreferenceHelper.getString(app, "k", "d"));
        PreferenceHelper.putString(app, "k", "v");
        assertEquals("v", PreferenceHelper.getString(app, "k", "d"));

        JsonObject json = JsonParser.parseString("{\"s\":\"v\",\"n\":3,\"o\":{}}").getAsJsonObject();
        // getStringOrDefault turns a number into its string form but falls back to the default for
        // an object value or a missing key.
        assertEquals("v", JsonStringUtils.getStringOrDefault(json, "s", "d"));
        assertEquals("3", JsonStringUtils.getStringOrDefault(json, "n", "d"));
        assertEquals("d", JsonStringUtils.getStringOrDefault(json, "o", "d"));
        assertEquals("d", JsonStringUtils.getStringOrDefault(json, "x", "d"));

        // The extension comes from the last path segment only, ignoring the query and dots in
        // earlier segments, and is lowercased; a path without one gives an empty string.
        assertEquals(".png", UrlFileExtension.getExtension("http://a.com/x.y/Img.PNG?v=1.2"));
        assertEquals("", UrlFileExtension.getExtension("http://a.com/x?v=1.2"));
        assertEquals(".js", UrlFileExtension.getExtension("dir/a.js"));

        // Sizes below 1024 print as whole bytes. 1536 is 1536/1024 = 1.5 KB, and 3L << 30 is
        // exactly 3 GiB, printed with one decimal as 3.0 GB.
        assertEquals("512 B", FileSizeFormatter.formatSize(512));
        assertEquals("1.5 KB", FileSizeFormatter.formatSize(1536));
        assertEquals("3.0 GB", FileSizeFormatter.formatSize(3L << 30));

        // 0x1ff has the nine low bits set and counts as full, while 0x7f has only seven and does
        // not. hasFlag needs every bit of the flag: 6 & 2 = 2 passes, but 4 & 6 = 4, not 6, fails.
        assertTrue(PermissionFlags.isFullMask(0x1ff));
        assertFalse(PermissionFlags.isFullMask(0x7f));
        assertTrue(PermissionFlags.hasFlag(6, 2));
        assertFalse(PermissionFlags.hasFlag(4, 6));

        // An empty CacheManager returns null for every lookup, including an empty key.
        assertNull(CacheManager.getInstance().getCachedValue("http://a/b?c"));
        assertNull(CacheManager.getInstance().getCachedFlag("http://a/b"));
        assertNull(CacheManager.getInstance().popStream("http://a/b"));
        assertNull(CacheManager.getInstance().getCachedValue(""));

        String name = Thread.currentThread().getName();
        // Work subscribed on the provided scheduler runs on a thread other than the test's.
        assertNotEquals(name, Observable.fromCallable(() -> Thread.currentThread().getName())
                .subscribeOn(SchedulerProvider.getScheduler()).blockingFirst());
    }

    @Test
    public void networkTypes() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each case pairs a connection type with a subtype, and names holds the label expected for
        // the same index.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, 3},
                {ConnectivityManager.TYPE_MOBILE, 13}};
        String[] names = {"wifi", "3G", "2G/4G"};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    cases[i][0], cases[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals(names[i], NetworkUtils.getNetworkName(app));
            assertEquals(cases[i][0], NetworkUtils.getActiveNetworkType(app));
            assertTrue(NetworkUtils.isNetworkAvailable(app));
        }
        // With no active network the name is empty, the type is -1 and the network counts as
        // unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", NetworkUtils.getNetworkName(app));
        assertEquals(-1, NetworkUtils.getActiveNetworkType(app));
        assertFalse(NetworkUtils.isNetworkAvailable(app));
        // randomString yields exactly the requested number of ASCII letters and digits.
        assertTrue(NetworkUtils.randomString(40).matches("[a-zA-Z0-9]{40}"));
    }

    @Test
    public void savedUserAgentIsReused() throws Exception {
        // Clears the cached value and marks it as already saved, so getUserAgent should read the
        // saved file instead of the WebView default.
        ReflectionHelpers.setStaticField(UserAgentHelper.class, "userAgent", null);
        ReflectionHelpers.setStaticField(UserAgentHelper.class, "userAgentSaved", true);
        ShadowWebSettings.setDefaultUserAgent("fresh-user-agent");
        File saved = new File(app.getFilesDir(), "fenreria.useragent");
        FileUtils.writeString(saved, "saved-ua", "utf-8");
        assertEquals("saved-ua", UserAgentHelper.getUserAgent(app));
        // Clearing the saved flag makes getUserAgent take the WebView default and rewrite the file
        // in the background. Waiting for 16 bytes, the length of "fresh-user-agent", shows the
        // write finished.
        ReflectionHelpers.setStaticField(UserAgentHelper.class, "userAgentSaved", false);
        UserAgentHelper.getUserAgent(app);
        TestBackend.await(() -> saved.length() == 16);
        assertEquals("fresh-user-agent", FileUtils.readFileToString(saved, "utf-8"));
        assertEquals("fresh-user-agent", UserAgentHelper.getUserAgent(app));
    }

    @Test
    public void offlineCachePaths() throws Exception {
        String url = "http://a.com/x.JS?v=1";
        // The cache name is the hex hashCode of the URL without its query plus the lowercased
        // extension; passing false yields a different name.
        String name = OfflineCache.buildCacheFileName(url, true);
        assertEquals(Integer.toHexString("http://a.com/x.JS".hashCode()) + ".js", name);
        assertNotEquals(name, OfflineCache.buildCacheFileName(url, false));
        assertEquals(new File(app.getCacheDir(), "offlineweb").getPath(), OfflineCache.getOfflineDir(app));
        // getCachedFilePath returns null until a file with the built name exists, then returns its
        // absolute path.
        assertNull(OfflineCache.getCachedFilePath(app, url, true));
        File file = new File(OfflineCache.getOfflineDir(app), name);
        FileUtils.writeString(file, "abc", "UTF-8");
        assertEquals(file.getAbsolutePath(), OfflineCache.getCachedFilePath(app, url, true));
        // getCacheSize counts the 3 bytes of "abc", and deleteCachedFile reports true only while
        // the file is there.
        assertEquals(3, OfflineCache.getCacheSize(app));
        assertTrue(OfflineCache.deleteCachedFile(app, name));
        assertFalse(OfflineCache.deleteCachedFile(app, name));
    }

    @Test
    public void assetCacheAdoptsAndEvictsOldestPast150MiB() throws Exception {
        // Clears the singleton so the cache is rebuilt for this test's application.
        ReflectionHelpers.setStaticField(AssetCache.class, "instance", null);
        AssetCache cache = AssetCache.getInstance(app);
        assertEquals(new File(app.getCacheDir(), "adflyassets").getPath(), cache.getCacheDir());
        // Asset names follow the same rule: the hex hashCode of the URL plus the lowercased
        // extension.
        assertEquals(Integer.toHexString("http://a/v.MP4".hashCode()) + ".mp4", AssetCache.fileNameFor("http://a/v.MP4"));
        long now = System.currentTimeMillis();
        // Each source is a 60 MiB file sized by setLength alone, with a modification time 200, 300
        // and 100 seconds in the past. Adopting all three reaches 180 MiB, above the 150 MiB
        // limit.
        String[] urls = {"http://a/2.mp4", "http://a/1.mp4", "http://a/3.mp4"};
        long[] ages = {2, 3, 1};
        dir.mkdirs();
        for (int i = 0; i < urls.length; i++) {
            File source = new File(dir, "s" + i);
            try (RandomAccessFile raf = new RandomAccessFile(source, "rw")) {
                raf.setLength(60L << 20);
            }
            source.setLastModified(now - ages[i] * 100000);
            // adopt moves the source into the cache under the URL's asset name, so the source no
            // longer exists afterward.
            File adopted = cache.adopt(urls[i], source);
            assertEquals(new File(cache.getCacheDir(), AssetCache.fileNameFor(urls[i])), adopted);
            assertFalse(source.exists());
        }
        // Once the third file crosses the limit, the two entries with older times are evicted and
        // only the last one adopted remains; adopting a source that does not exist returns null.
        assertNull(cache.getFile(urls[0]));
        assertNull(cache.getFile(urls[1]));
        assertTrue(cache.getFile(urls[2]).exists());
        assertNull(cache.adopt("http://a/4.mp4", new File(dir, "none")));
    }

    @Test
    public void parcelRoundTrip() {
        Gson gson = new Gson();
        // Fills every field group of AdvertData, including nested trackers, config, app extension,
        // entry stat and a free-form extra map, so the comparison below covers all of them.
        String json = "{\"impid\":\"i\",\"styleid\":\"s\",\"type\":\"t\",\"order_id\":\"o\",\"sid\":\"sd\","
                + "\"crid\":\"c\",\"click_id\":\"ck\",\"source\":\"src\",\"bill_type\":\"b\",\"landing_page_version\":7,"
                + "\"extra\":{\"k\":[1]},\"imptrackers\":[{\"imp_min_rate\":0.5,\"imp_min_time\":2,\"imp_dup_time\":3,"
                + "\"urls\":[\"u\"]}],\"clicktrackers\":[\"c1\"],\"config\":{\"show_time\":5},"
                + "\"app_ext\":{\"bundle\":\"b\",\"app_name\":\"n\",\"icon\":\"i\"},\"entry_stat\":{\"entry_play\":\"e\"}}";
        // The AdObject is not part of the advert JSON and is attached separately, with nested
        // assets, link and install check.
        String adJson = "{\"assets\":[{\"id\":1,\"data\":{\"text\":\"t\"}}],\"link\":{\"url\":\"u\",\"landingtype\":1,\"trusted\":true,\"analytic\":false,"
                + "\"market_url\":\"m\",\"open_type\":2,\"check_install\":{\"package_name\":\"p\",\"freq\":3,\"timeout\":4}}}";
        AdvertData data = gson.fromJson(json, AdvertData.class);
        data.setAdObject(gson.fromJson(adJson, AdObject.class));
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first value written.
        parcel.setDataPosition(0);
        AdvertData copy = AdvertData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Comparing Gson trees checks that every serialized field survived the parcel unchanged,
        // whatever the field order.
        assertEquals(JsonParser.parseString(json), gson.toJsonTree(copy));
        assertEquals(JsonParser.parseString(adJson), gson.toJsonTree(copy.getAdObject()));
    }
}
