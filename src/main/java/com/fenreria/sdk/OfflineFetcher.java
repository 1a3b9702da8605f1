/*
 * Downloads a page or sub-resource through HttpRequest as a conditional request, reusing
 * validators that OfflineFileCache saved. Both methods take the same path. They check that a
 * cached copy exists and read its stored response headers. They copy the caller's headers except
 * User-Agent, add If-Modified-Since and If-None-Match when validators were found, force
 * Cache-Control max-age=0, then download. The two differ only in whether the cached name is looked
 * up with the query stripped (pages) or kept (resources), and in their log text.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class OfflineFetcher {

    private final OfflineFileCache fileCache;

    public OfflineFetcher(OfflineFileCache fileCache) {
        this.fileCache = fileCache;
    }


    public OfflineResource fetchHtml(Context context, String url, Map<String, String> headers, long connectTimeout) {
        // Passing true strips the query, so page URLs that differ only in their query parameters
        // share one cached file.
        String cachedAbsPath = OfflineCache.getCachedFilePath(context, url, true);

        String lastModified = null;
        String eTag = null;
        Map<String, List<String>> responseHeaders = fileCache.readHeaders(url);

        // Validators are sent only when both a cached file and its saved headers exist; otherwise
        // the request is unconditional.
        if(cachedAbsPath != null && responseHeaders != null) {
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                // Names are compared ignoring case, and only the first value of each list is used.
                // If two keys differ only in case, the one iterated later wins.
                if (value != null && value.size() != 0) {
                    if (key.equalsIgnoreCase("Last-Modified")) {
                        lastModified = value.get(0);
                    } else if (key.equalsIgnoreCase("ETag")) {
                        eTag = value.get(0);
                    }
                }

            }
        }

        // The long timeout is narrowed by an int cast, so values above Integer.MAX_VALUE wrap.
        HttpRequest.Builder builder = new HttpRequest.Builder(url).timeout((int) connectTimeout);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                // The null check comes first because equalsIgnoreCase is called on the key itself.
                if (key != null && !key.equalsIgnoreCase("User-Agent")) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }

        if (lastModified != null) {
            builder.header("If-Modified-Since", lastModified);
        }
        if (eTag != null) {
            builder.header("If-None-Match", eTag); // etag
        }
        // Cache-Control
        builder.header("Cache-Control", "max-age=0");

        long start = System.currentTimeMillis();

        HttpRequest request = builder.build();
        OfflineResource offlineResource = null;
        // Any exception from download is logged with the elapsed seconds and the query-stripped
        // URL, and the method then returns null. Callers must handle null.
        try {
            offlineResource = request.download();
        } catch (Exception e) {
            float duration = (System.currentTimeMillis() - start) / 1000f;
            Log.e("OfflineFetcher", "download html: " + DomainUtil.stripQuery(url) + " error , used: " + duration + "s\n" + e.getLocalizedMessage());
            return null;
        }

        return offlineResource;
    }

    public OfflineResource fetchResource(Context context, String url, Map<String, String> headers, long connectTimeout) {
        // Passing false keeps the query, so each distinct resource URL has its own cache file.
        String cachedAbsPath = OfflineCache.getCachedFilePath(context, url, false);

        String lastModified = null;
        String eTag = null;
        Map<String, List<String>> responseHeaders = fileCache.readHeaders(url);

        if(cachedAbsPath != null && responseHeaders != null) {
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                if (value != null && value.size() != 0) {
                    if (key.equalsIgnoreCase("Last-Modified")) {
                        lastModified = value.get(0);
                    } else if (key.equalsIgnoreCase("ETag")) {
                        eTag = value.get(0);
                    }
                }

            }
        }

        HttpRequest.Builder builder = new HttpRequest.Builder(url).timeout((int) connectTimeout);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                if (key != null && !key.equalsIgnoreCase("User-Agent")) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        if (lastModified != null) {
            builder.header("If-Modified-Since", lastModified);
        }
        if (eTag != null) {
            builder.header("If-None-Match", eTag); // etag
        }
        // Cache-Control
        builder.header("Cache-Control", "max-age=0");

        long start = System.currentTimeMillis();

        HttpRequest request = builder.build();
        OfflineResource offlineResource = null;
        try {
            offlineResource = request.download();
        } catch (Exception e) {
            float duration = (System.currentTimeMillis() - start) / 1000f;
            Log.e("OfflineFetcher", "download resource: " + DomainUtil.stripQuery(url) + " error , used: " + duration + "s\n" + e.getLocalizedMessage());
            return null;
        }
        return offlineResource;
    }

}
