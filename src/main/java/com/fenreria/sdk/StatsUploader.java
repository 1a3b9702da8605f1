/*
 * Collects tracking events and sends them as gzip-compressed JSON to a configured URL. Saved
 * events are written, on a single background thread, to a DiskLogCache, or to an in-memory
 * LogBuffer when the disk insert fails. startUpload later sends those stores file by file.
 * uploadEvents sends events at once and falls back to saving them when the upload fails. init must
 * run first; until then every public entry point logs and returns. The single-thread executor
 * serializes store writes and file listing, while a cached pool runs the HTTP uploads in parallel.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StatsUploader {

    /**
     * Set by the first init call; later calls keep it.
     */
    private static StatsUploader instance;

    private final StatsConfig config;
    private final LogBuffer memoryCache;
    private final DiskLogCache diskCache;
    private final ExecutorService singleExecutor;
    private final ExecutorService cachedExecutor;


    /**
     * The serverUrl from the config, or the process name read from /proc when that is null, names
     * the disk cache. When that name equals the package name, the cache is told this is the main
     * process. statsDir may be null here.
     */
    private StatsUploader(Context context, StatsConfig config) {
        this.config = config;
        String statsDir = statsDir(context);
        memoryCache = new LogBuffer();
        String serverUrl = config.getServerUrl();
        if (serverUrl == null) {
            serverUrl = readProcessName();
        }

        boolean isMainProcess = TextUtils.equals(serverUrl, context.getPackageName());
        diskCache = new DiskLogCache(isMainProcess, serverUrl, statsDir);
        singleExecutor = Executors.newSingleThreadExecutor();
        cachedExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Tries files/Stats first, then externalCacheDir/Stats, and makes a newly created directory
     * world-readable and world-traversable. Returns null when the fallback is missing and cannot
     * be created.
     */
    private static String statsDir(Context context) {
        File statsDirFile = new File(context.getFilesDir() + File.separator + "Stats");
        if (!statsDirFile.exists() || !statsDirFile.isDirectory()) {
            if (statsDirFile.mkdirs()) {
                statsDirFile.setReadable(true, false);
                statsDirFile.setExecutable(true, false);
            }
        }
        if (!statsDirFile.exists()) {
            statsDirFile = new File(context.getExternalCacheDir() + File.separator + "Stats");
            if (!statsDirFile.exists() || !statsDirFile.isDirectory()) {
                if(statsDirFile.mkdirs()) {
                    statsDirFile.setReadable(true, false);
                    statsDirFile.setExecutable(true, false);
                } else {
                    return null;
                }
            }
        }
        return statsDirFile.getAbsolutePath();
    }

    /**
     * Copies the config's common params into the top-level object, keeping only String, Boolean,
     * Number and Character values. It then groups the items by their "module" field under
     * productItemsMap and removes that field from each item. Example: {module:a,x:1}, {module:b},
     * {module:a,x:2} become {a:[{x:1},{x:2}], b:[{}]}. Key order follows the HashMap.
     */
    private static String buildPayload(StatsConfig config, JsonElement[] jsonItems) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> e : config.getCommonParams().entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (value instanceof String) {
                json.addProperty(key, (String) value);
            } else if (value instanceof Boolean) {
                json.addProperty(key, (Boolean) value);
            } else if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else if (value instanceof Character) {
                json.addProperty(key, (Character) value);
            }
        }

        Map<String, JsonArray> map = new HashMap<>();
        for (JsonElement item : jsonItems) {
            try {
                // Items that are not objects are skipped. An object without a readable module
                // throws, and the empty catch skips it.
                if (item.isJsonObject()) {
                    JsonObject jsonItem = item.getAsJsonObject();
                    String module = jsonItem.get("module").getAsString();
                    jsonItem.remove("module");
                    JsonArray moduleItems = map.get(module);
                    if (moduleItems == null) {
                        moduleItems = new JsonArray();
                        map.put(module, moduleItems);
                    }
                    moduleItems.add(jsonItem);
                }
            } catch (Exception ignored) {
            }
        }
        JsonObject itemMap = new JsonObject();
        for (Map.Entry<String, JsonArray> entry : map.entrySet()) {
            itemMap.add(entry.getKey(), entry.getValue());
        }

        json.add("productItemsMap", itemMap);
        return json.toString();
    }

    /**
     * Only the first call builds the instance; a different config passed later is ignored.
     */
    public static void init(Context context, StatsConfig config) {
        if (instance == null) {
            instance = new StatsUploader(context, config);
        }
    }


    /**
     * Returns at once. Filtering and storage happen later on the single thread, in array order.
     */
    public static void saveEvents(final TrackingEvent[] events) {
        if (!isInitialized()) {
            return;
        }
        instance.singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (TrackingEvent e : events) {
                    saveEvent(e);
                }
            }
        });
    }

    /**
     * Events whose toJsonObject throws are dropped instead of failing the whole batch.
     */
    private static String buildPayloadFromEvents(StatsConfig config, TrackingEvent[] events) {
        List<JsonElement> jsonLogs = new LinkedList<>();
        for (TrackingEvent e : events) {
            try {
                jsonLogs.add(e.toJsonObject());
            } catch (Exception ignore) {
            }
        }
        return buildPayload(config, jsonLogs.toArray(new JsonElement[0]));
    }

    /**
     * Each line is parsed on its own, so a corrupt line is dropped while the rest of the file
     * still uploads.
     */
    private static String buildPayloadFromStrings(StatsConfig config, String[] jsonLogs) {
        JsonParser parser = new JsonParser();
        List<JsonElement> jsonItems = new LinkedList<>();
        for (String s : jsonLogs) {
            try {
                JsonElement item = parser.parse(s);
                jsonItems.add(item);
            } catch (Exception ignore) {
            }
        }

        return buildPayload(config, jsonItems.toArray(new JsonElement[0]));
    }

    /**
     * Runs on the single thread. Events the config rejects are logged and discarded. If the disk
     * insert fails, the JSON line goes to the memory buffer instead.
     */
    private static void saveEvent(TrackingEvent event) {
        if (!isInitialized()) {
            return;
        }
        if (!isEventValid(event)) {
            Log.w("Stats", "event not insert: " + event.getEventName());
            return;
        }
        String json = event.toJsonObject().toString();
        if (!instance.diskCache.insertLog(0, json)) {
            Log.e("Stats", "disk log cache insert error");
            instance.memoryCache.appendEntry(0, json);
        }
    }

    /**
     * Filtering happens on the calling thread before the task is handed to the cached pool. An
     * all-invalid array still submits a task, which returns immediately.
     */
    public static void uploadEvents(TrackingEvent[] events) {
        if (!isInitialized()) {
            return;
        }
        List<TrackingEvent> validEvents = new ArrayList<>();
        for (TrackingEvent e : events) {
            if (!isEventValid(e)) {
                Log.w("Stats", "event not insert: " + e.getEventName());
            } else {
                validEvents.add(e);
            }
        }
        instance.cachedExecutor.execute(new EventUploadTask(instance.config, validEvents.toArray(new TrackingEvent[0])));
    }

    private static boolean isInitialized() {
        if (instance == null) {
            Log.e("FenreRia", "Stats not initialized.");
            return false;
        }
        return true;
    }

    /**
     * The stream is closed before toByteArray so the gzip trailer is written. Returns null if
     * compression throws, and callers then send the raw bytes without Content-Encoding.
     */
    private static byte[] gzip(byte[] input) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzipOut = null;
        try {
            bos = new ByteArrayOutputStream();
            gzipOut = new GZIPOutputStream(bos);
            gzipOut.write(input);
            gzipOut.flush();
            gzipOut.close();
            return bos.toByteArray();
        } catch (Exception e) {
            Log.e("Stats", e.getMessage());
        } finally {
            if (gzipOut != null)
                try {
                    gzipOut.close();
                } catch (Exception e) {
                    Log.e("Stats", e.getMessage());
                }
        }
        return null;
    }

    /**
     * The first line of /proc/<pid>/cmdline starts with the process name; trim also strips the
     * trailing NUL bytes that follow it. Any error, including an empty file, gives null.
     */
    private static String readProcessName() {
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String processName = reader.readLine().trim();
            reader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only called after isInitialized has confirmed the instance exists.
     */
    private static boolean isEventValid(TrackingEvent event) {
        return instance.config.isEventAllowed(event);
    }

    // start upload the log-files
    public static void startUpload() {
        if (!isInitialized()) {
            return;
        }
        // getUploadUrl(null) is used as a probe: an empty result means there is no endpoint, so
        // nothing is sent and the stores are left untouched.
        if (instance.config == null || TextUtils.isEmpty(instance.config.getUploadUrl(null))) {
            Log.e("Stats", "startUpload, request url is empty.");
            return;
        }
        // Memory buffer keys are queued right away from the calling thread. Disk files are listed
        // on the single thread, so writes queued before this call finish first.
        for (String file : instance.memoryCache.getKeys()) {
            instance.cachedExecutor.execute(new FileUploadTask(instance.config, instance.memoryCache, file));
        }
        instance.singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String file : instance.diskCache.listUploadFiles()) {
                    instance.cachedExecutor.execute(new FileUploadTask(instance.config, instance.diskCache, file));
                }
            }
        });
    }


    /**
     * Queued on the single thread behind any pending saves, so events saved earlier are written
     * before the stores are flushed and rotated.
     */
    public static void flushAll() {
        if (!isInitialized()) {
            return;
        }
        instance.singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                instance.memoryCache.flushBuffer();
                instance.diskCache.rotateStoreFiles();
            }
        });
    }

    /**
     * Supplied by the host app. It provides the server name (null means use the process name), the
     * per-event filter, the common fields added to every payload, and the upload URL and headers.
     * The URL and headers both receive the JSON before it is compressed.
     */
    public interface StatsConfig {

        String getServerUrl();

        boolean isEventAllowed(TrackingEvent event);

        Map<String, Object> getCommonParams();

        String getUploadUrl(String postData);

        Map<String, String> getHeaders(String postData);
    }


    /**
     * Storage contract used by FileUploadTask. A file is marked as uploading, then read as
     * newline-separated JSON lines, then deleted on success or kept for a later retry on failure.
     */
    interface StatsStore {

        String readContent(String file);

        boolean markUploading(String file);

        boolean keepForResume(String file);

        boolean deleteFile(String file);
    }

    private static class EventUploadTask implements Runnable {

        private final StatsConfig config;
        private final TrackingEvent[] events;

        public EventUploadTask(StatsConfig config, TrackingEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            // There is nothing to send when every event was filtered out.
            if (events.length == 0) {
                return;
            }
            try {
                String postData = buildPayloadFromEvents(config, events);
                byte[] bytes = postData.getBytes();
                byte[] zipped = gzip(bytes);
                String requestUrl = config.getUploadUrl(postData);

                HttpRequest.Builder requestBuilder = new HttpRequest.Builder(requestUrl);
                requestBuilder.header("Content-Type", "application/json;charset=UTF-8");
                if (zipped != null) {
                    requestBuilder.body(zipped);
                    requestBuilder.header("Content-Encoding", "gzip");
                } else {
                    requestBuilder.body(bytes);
                }

                Map<String, String> headers = config.getHeaders(postData);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        requestBuilder.header(header.getKey(), header.getValue());
                    }
                }

                HttpRequest request = requestBuilder.build();
                HttpRequest.HttpResponse<String> response = request.execute();
                // Any status other than 200, even another 2xx, re-queues the batch through
                // saveEvents. The events then wait in the stores for a later startUpload.
                if (response.statusCode != 200) {
                    saveEvents(events);
                    Log.e("Stats", "UploadStats, upload failed: " + response.statusCode + ", saveEvents2Store.");
                }
            } catch (Exception e) {
                // Build or network errors take the same fallback as a bad status.
                saveEvents(events);
                Log.e("Stats", "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.");
            }
        }
    }

    private static class FileUploadTask implements Runnable {

        private final StatsConfig config;
        private final StatsStore store;
        private final String fileName;

        public FileUploadTask(StatsConfig config, StatsStore store, String fileName) {
            this.config = config;
            this.store = store;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            boolean resumeSucc;
            // The result is ignored, so the upload goes ahead even if marking fails.
            store.markUploading(fileName);
            String content = null;
            try {
                content = store.readContent(fileName);
                // A null read returns without deleting or keeping the file, leaving it in whatever
                // state markUploading set.
                if (content == null) {
                    return;
                }
                // Each line is one event JSON string, matching what saveEvent inserts.
                String[] logs = content.split("\n");
                String postData = buildPayloadFromStrings(config, logs);
                byte[] bytes = postData.getBytes();
                byte[] zipped = gzip(bytes);
                String requestUrl = config.getUploadUrl(postData);

                HttpRequest.Builder requestBuilder = new HttpRequest.Builder(requestUrl);
                requestBuilder.header("Content-Type", "application/json;charset=UTF-8");
                if (zipped != null) {
                    requestBuilder.body(zipped);
                    requestBuilder.header("Content-Encoding", "gzip");
                } else {
                    requestBuilder.body(bytes);
                }

                Map<String, String> headers = config.getHeaders(postData);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        requestBuilder.header(header.getKey(), header.getValue());
                    }
                }

                HttpRequest request = requestBuilder.build();
                HttpRequest.HttpResponse<String> response = request.execute();
                // Only a 200 deletes the file. Any other status or an exception calls
                // keepForResume and logs whether it succeeded.
                if (response.statusCode == 200) {
                    store.deleteFile(fileName);
                } else {
                    resumeSucc = store.keepForResume(fileName);
                    Log.e("Stats", fileName + ", upload failed: " + response.statusCode + response.body + ", resume file name: " + resumeSucc);
                }
            } catch (Exception e) {
                resumeSucc = store.keepForResume(fileName);
                Log.e("Stats", fileName + ", upload failed: " + e.getMessage() + ", resume file name: " + resumeSucc);
            }
        }
    }
}
