/*
 * Stores offline page bodies and their HTTP headers in the directory from
 * OfflineCache.getOfflineDir, and decides whether stored entries are still usable. saveBody writes
 * a body under a name built from its URL. writeHeaders writes the matching "_headers" file as a
 * JSON object of string arrays, keeping the first recorded Response-Time and an earlier
 * Content-Type. isCacheExpired and findResourceCache read that file back to check age and length.
 * trimCache first deletes files no config refers to, then, above 10 MB, removes whole pages
 * through removePage, which deletes a page's HTML, asset and header files and then its config.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineFileCache {
    private final Context context;
    private final String cacheDir;
    private final OfflineConfigManager configManager;

    public OfflineFileCache(Context context, OfflineConfigManager configManager) {
        this.context = context;
        this.configManager = configManager;
        this.cacheDir = OfflineCache.getOfflineDir(context);
    }

    /**
     * Looks up Cache-Control case-insensitively and parses only its first value; 0 means no usable
     * max-age.
     */
    private static int getMaxAge(Map<String, List<String>> headers) {
        int maxAge = 0;

        if (headers == null) {
            return maxAge;
        }

        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            String name = headerEntry.getKey();
            List<String> values = headerEntry.getValue();
            if (values == null || values.size() == 0) {
                continue;
            }
            if (name.equalsIgnoreCase("Cache-Control")) {
                maxAge = parseMaxAge(values.get(0));
            }
        }

        return maxAge;
    }

    /**
     * Same name as the body file for the URL, plus "_headers".
     */
    private static File getHeaderFile(String cacheDir, String url) {
        String cacheFileName = OfflineCache.buildCacheFileName(url, true);
        return new File(cacheDir, cacheFileName + "_headers");
    }

    /**
     * Returns the first value of the first header whose name matches regardless of case, or null.
     */
    private static String getHeaderValue(Map<String, List<String>> headers, String headerName) {
        if (headers == null)
            return null;

        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            String name = headerEntry.getKey();
            List<String> values = headerEntry.getValue();
            if (values == null || values.size() == 0) {
                continue;
            }

            if (name.equalsIgnoreCase(headerName)) {
                return values.get(0);
            }
        }

        return null;
    }

    private static int parseMaxAge(String cacheControl) {
        if (cacheControl == null)
            return 0;

        // After lowercasing, each comma-separated option must be exactly max-age=N, since the
        // pattern is anchored and spaces are not trimmed: "max-age=600,public" gives 600, while "
        // max-age=600" after a comma does not match.
        String[] options = cacheControl.toLowerCase().split(",");
        Pattern pattern = Pattern.compile("^max-age=(\\d+)$");
        Matcher matcher;
        for (String option : options) {
            matcher = pattern.matcher(option);
            if (!matcher.find()) continue;
            // Digits too large for an int throw here, and the loop tries the next option.
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (Exception ignore) {
            }
        }
        return 0;
    }

    /**
     * Response-Time holds seconds since the epoch, as written by writeHeaders; missing or
     * non-numeric values give 0.
     */
    private static int getResponseTime(Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }

        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            String name = headerEntry.getKey();
            List<String> values = headerEntry.getValue();
            if (values == null || values.size() == 0) {
                continue;
            }

            if (name.equalsIgnoreCase("Response-Time")) {
                try {
                    return Integer.parseInt(values.get(0));
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return 0;
    }

    public static String getHeaderFileName(String name) {
        return name + "_headers";
    }

    /**
     * Writes the whole body to the cache path for the URL, replacing any existing file, and
     * returns that path, or null when writing fails.
     */
    public String saveBody(String url, byte[] data) {
        String cacheFileName = OfflineCache.buildCacheFileName(url, true);
        String path = this.cacheDir + File.separator + cacheFileName;
        File file = new File(path);

        try {
            FileUtils.writeBytes(file, data);
            return path;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the headers file is missing, unreadable or not a JSON object; keys whose
     * value is not a JSON array are skipped.
     */
    public Map<String, List<String>> readHeaders(String url) {
        File headerFile = getHeaderFile(this.cacheDir, url);
        if (!headerFile.exists())
            return null;

        String headerString = null;
        try {
            headerString = FileUtils.readFileToString(headerFile, "utf-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (headerString == null)
            return null;

        JSONObject object = null;
        try {
            object = new JSONObject(headerString);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (object == null) {
            return null;
        }

        Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
        Iterator<String> keyIterator = object.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            JSONArray jsonArray = object.optJSONArray(key);
            if (jsonArray == null) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.optString(i);
                if (item == null)
                    continue;
                values.add(item);
            }
            headerMap.put(key, values);
        }

        return headerMap;
    }

    public void writeHeaders(String url, Map<String, List<String>> headers) {
        JSONObject jsonObject = new JSONObject();
        // Null keys are skipped because JSONObject.put rejects a null name.
        for (String key : headers.keySet()) {
            if (key == null) {
                continue;
            }
            List<String> values = headers.get(key);
            JSONArray jsonArray = new JSONArray(values);
    
            try {
                jsonObject.put(key, jsonArray);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // The earlier Response-Time is reused, so the expiry window in isCacheExpired keeps
        // counting from the first write; only when none exists is the current time in seconds
        // recorded.
        Map<String, List<String>> oldHeaders = readHeaders(url);
        int rspTime = getResponseTime(oldHeaders);
        if (rspTime == 0) {
            rspTime = (int) (System.currentTimeMillis() / 1000);
        }
        List<String> values = new ArrayList<>();
        values.add(String.valueOf(rspTime));
        try {
            jsonObject.put("Response-Time", new JSONArray(values));
        } catch (JSONException ex) {
        }

        // An earlier Content-Type is copied only when the new headers have no entry under exactly
        // "Content-Type", since has compares names case-sensitively.
        if (oldHeaders != null) {
            for (Map.Entry<String, List<String>> entry : oldHeaders.entrySet()) {
                List<String> contentType = entry.getValue();
                if (contentType == null) {
                    continue;
                }
                if (!"Content-Type".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                if (jsonObject.has("Content-Type")) {
                    continue;
                }
                JSONArray arr = new JSONArray(contentType);
                try {
                    jsonObject.put("Content-Type", arr);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }

        File headerFile = getHeaderFile(this.cacheDir, url);
        String headerString = jsonObject.toString();
        try {
            // The headers file is overwritten, not appended to.
            FileUtils.writeString(headerFile, headerString, "utf-8", false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes unreferenced files first, so the size check sees only files that configs still point
     * to.
     */
    public synchronized void trimCache() {
        this.removeStaleFiles();
        long cacheSize = OfflineCache.getCacheSize(this.context);
        // 10 * 1024 * 1024 = 10,485,760 bytes; the size comes from OfflineCache.getCacheSize.
        if (cacheSize > 10 * 1024 * 1024) {
            Collection<OfflineConfig> configs = this.configManager.getConfigs();
            List<File> fileList = new LinkedList<>();
            Map<String, String> fileUrlMap = new HashMap<>();

            for (OfflineConfig config : configs) {
                String path = null;
                if (config.getHtml() != null) {
                    path = config.getHtml().getPath();
                }
                if (path != null) {
                    fileList.add(new File(path));
                    fileUrlMap.put(path, config.getHtmlUrl());
                }
            }
            Collections.sort(fileList, new OfflineCache.FileTimeComparator());

            // Removes 40% of the pages plus one, taken from the end of the order
            // FileTimeComparator gives: with 5 pages, count = (int)(2.0 + 1) = 3, so the last
            // three sorted files lose their pages.
            int count = (int)(fileList.size() * 0.4 + 1);
            for (int i = 0; i < count && i < fileList.size(); i++) {
                File file = fileList.get(fileList.size() - 1 - i);
                // The page URL is found by the file's absolute path; a lookup miss passes null to
                // removePage.
                String url = fileUrlMap.get(file.getAbsolutePath());
                this.removePage(url);
            }
        }
    }

    /**
     * Returns null when OfflineCache finds no cached file for the URL.
     */
    public File getFile(String url) {
        String path = OfflineCache.resolveCachedFilePath(this.cacheDir, url, true);
        if (path == null)
            return null;
        return new File(path);
    }

    /**
     * A resource is returned only when its recorded Content-Length, if present and nonzero, equals
     * the file's length; a mismatch is logged and treated as a miss.
     */
    public File findResourceCache(String url) {
        File file = null;
        String path = OfflineCache.resolveCachedFilePath(this.cacheDir, url, false);
        if (path == null) {
            return file;
        }

        Map<String, List<String>> headers = readHeaders(url);
        String contentLengthString = getHeaderValue(headers, "Content-Length");
        long contentLength = 0;
        if (contentLengthString != null) {
            try {
                contentLength = Long.parseLong(contentLengthString);
            } catch (Exception e) {
                // ignore
            }
        }

        file = new File(path);
        if (contentLength != 0 && contentLength != file.length()) {
            Log.e("OfflineStore", String.format(Locale.ENGLISH, "findResourceCache error, file length: (%d) != contentLength: (%d)", file.length(), contentLength));
            return null;
        }

        return file;
    }

    /**
     * Treated as expired unless both max-age and Response-Time are positive; with Response-Time
     * 1000 and max-age 600, the entry expires once the current time in seconds passes 1600.
     */
    public boolean isCacheExpired(String url) {
        Map<String, List<String>> headers = readHeaders(url);
        if (headers == null) {
            Log.w("OfflineStore", "isCacheExpired, headers is null.");
            return true;
        }
        int maxAge = getMaxAge(headers);
        int responseTime = getResponseTime(headers);

        boolean isExpired = true;
        if (maxAge > 0 && responseTime > 0) {
            int currentTime = (int) (System.currentTimeMillis() / 1000);
            isExpired = currentTime > responseTime + maxAge;
        }

        return isExpired;
    }

    /**
     * Returns false without deleting anything when the manager has no config for the URL.
     */
    public boolean removePage(String url) {
        OfflineConfig config = this.configManager.getConfig(url);
        if (config == null) {
            Log.e("OfflineStore", "removePage error: config not found.");
            return false;
        }
        OfflineConfig.AssetConfig html = config.getHtml();
        if (html != null) {
            String htmlPath = html.getPath();
            if (htmlPath != null) {
                File file = new File(htmlPath);
                // Files are deleted by base name through OfflineCache.deleteCachedFile; the header
                // file's name is the recorded path plus "_headers".
                OfflineCache.deleteCachedFile(this.context, file.getName());

                File headerFile = new File(getHeaderFileName(htmlPath));
                OfflineCache.deleteCachedFile(this.context, headerFile.getName());
            }
        }
        List<OfflineConfig.AssetConfig> assets = config.getResources();
        if (assets != null) {
            for (OfflineConfig.AssetConfig asset : assets) {
                String assetPath = asset.getPath();
                if (assetPath == null) {
                    continue;
                }
                File file = new File(assetPath);
                OfflineCache.deleteCachedFile(this.context, file.getName());

                File headerFile = new File(getHeaderFileName(assetPath));
                OfflineCache.deleteCachedFile(this.context, headerFile.getName());
            }
        }

        // The config is dropped last, after its files.
        this.configManager.removeConfig(url);
        return true;
    }

    /**
     * Builds the set of every path that configs reference, each with its "_headers" twin, and
     * deletes everything else in the offline directory.
     */
    private synchronized void removeStaleFiles() {
        Collection<OfflineConfig> configs = this.configManager.getConfigs();

        Set<String> entries = new HashSet<>();
        for (OfflineConfig config : configs) {
            if (config.getHtml() != null && config.getHtml().getPath() != null) {
                entries.add(config.getHtml().getPath());
                entries.add(getHeaderFileName(config.getHtml().getPath()));
            }
            List<OfflineConfig.AssetConfig> assets = config.getResources();
            if (assets != null) {
                for (OfflineConfig.AssetConfig asset : assets) {
                    if (asset == null) {
                        continue;
                    }
                    if (asset.getPath() == null) {
                        continue;
                    }
                    entries.add(asset.getPath());
                    entries.add(getHeaderFileName(asset.getPath()));

                }
            }
        }

        String offlineDir = OfflineCache.getOfflineDir(this.context);
        if (offlineDir == null) {
            return ;
        }
        File dir = new File(offlineDir);
        File[] files = dir.listFiles();
        if (files == null) {
            return ;
        }

        for (File file : files) {
            String name = file.getAbsolutePath();
            // Files ending in "_config" are always kept.
            if (name.endsWith("_config")) {
                continue;
            }
            // A file survives only when its absolute path equals a recorded path exactly.
            if (!entries.contains(name)) {
                file.delete();
            }
        }
    }
}
