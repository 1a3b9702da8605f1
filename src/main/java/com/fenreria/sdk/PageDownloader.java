/*
 * Downloads a page and the resources it references into the offline file cache and records them in
 * the page's index. download runs downloadPage on an io thread and reports the path or error on
 * the main thread. downloadPage fetches the html, rescans it for resources only on a fresh 200,
 * refetches every listed resource through save, then saves the index. save turns each fetch result
 * into a file path and closes the result.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 离线网页下载: 下载网页及其中引用的资源，保存到缓存目录并更新索引
 */
public class PageDownloader {
    private static final String TAG = "PageDownloader";

    private final Context context;
    private final OfflineConfigManager configManager;
    private final OfflineFetcher fetcher;
    private final OfflineFileCache fileCache;

    public PageDownloader(Context context, OfflineConfigManager configManager, OfflineFetcher fetcher, OfflineFileCache fileCache) {
        this.context = context;
        this.configManager = configManager;
        this.fetcher = fetcher;
        this.fileCache = fileCache;
    }

    /**
     * 下载结果回调，在主线程调用
     */
    public interface DownloadCallback {
        void onSuccess(String path);

        void onFailure(String url, String message);
    }

    /**
     * Downloads on an io thread and reports on the main thread. A resource that fails keeps its
     * old entry, so the index stays incomplete until a later download.
     */
    public void download(String url, DownloadCallback callback) {
        // Any exception thrown in downloadPage, such as its IOExceptions, ends the stream with an
        // error and reaches onFailure with the url and the exception's message.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext(downloadPage(url));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) {
                        callback.onSuccess(path);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        callback.onFailure(url, e.getMessage());
                    }
                });
    }

    private String downloadPage(String url) throws IOException {
        OfflineConfig config = configManager.getConfig(url);
        // With no stored index a new one is started, whose html url is the url without its query.
        if (config == null) {
            config = new OfflineConfig();
            config.setHtmlUrl(DomainUtil.stripQuery(url));
        }
        OfflineResource page = fetcher.fetchHtml(context, url, null, 5000L);
        // Only a 200 counts as new content; a 304 still yields a path through save but skips the
        // resource rescan below.
        boolean changed = page != null && page.getStatusCode() == 200;
        String path = save(url, page);
        if (path == null) {
            // A null path covers a missing result, a status that is neither 2xx nor 304, a 304
            // with no cached file, or saveBody giving no path.
            throw new IOException("download html failed: " + DomainUtil.stripQuery(url));
        }
        OfflineConfig.AssetConfig html = new OfflineConfig.AssetConfig();
        html.setUrl(url);
        html.setPath(path);
        html.setResponseTime(System.currentTimeMillis());
        html.setUpdateTime(System.currentTimeMillis());
        config.setHtml(html);
        if (changed) {
            // A page that came back new lists its resources again; entries already there stay.
            try (InputStream in = new FileInputStream(path)) {
                // The body is read back from the saved file, because save has already consumed and
                // closed the response stream; a null charset means UTF-8. New URLs enter with no
                // path and time 0, so a first download of a page with two images adds two such
                // entries.
                for (String resUrl : ResourceDownloader.extractResources(url, StreamUtils.readBytes(in), null)) {
                    if (config.findResource(resUrl) == null) {
                        config.putResourceWithTime(resUrl, null, 0L);
                    }
                }
            }
        }

        if (config.getResources() != null) {
            // A copy is walked so that putResourceWithTime changing the index's list does not
            // disturb the loop.
            for (OfflineConfig.AssetConfig resource : new ArrayList<>(config.getResources())) {
                String resPath = save(resource.getUrl(), fetcher.fetchResource(context, resource.getUrl(), null, 5000L));
                // A failed resource keeps the path and time it had, and the page download still
                // succeeds.
                if (resPath == null) {
                    Log.e(TAG, "download resource failed: " + resource.getUrl());
                    continue;
                }
                config.putResourceWithTime(resource.getUrl(), resPath, System.currentTimeMillis());
            }
        }
        // The index is saved only after every resource has been tried; a failed save fails the
        // whole download, although the files are already on disk.
        if (!configManager.saveConfig(config)) {
            throw new IOException("save config failed: " + DomainUtil.stripQuery(url));
        }
        return path;
    }

    /**
     * Stores a 2xx body and its headers; a 304 keeps the body on disk and stores the headers.
     * Returns the body's path, or null when nothing usable was received.
     */
    private String save(String url, OfflineResource resource) throws IOException {
        if (resource == null) {
            return null;
        }
        try {
            String path;
            // A 304 means the copy on disk is current, so its path is reused and only the new
            // headers are written; the path is null when the cache has no file.
            if (resource.getStatusCode() == 304) {
                File file = fileCache.getFile(url);
                path = file == null ? null : file.getAbsolutePath();
            } else if (resource.getStatusCode() >= 200 && resource.getStatusCode() < 300 && resource.getStream() != null) {
                path = fileCache.saveBody(url, StreamUtils.readBytes(resource.getStream()));
            } else {
                return null;
            }
            if (path != null) {
                fileCache.writeHeaders(url, resource.getHeaders());
            }
            return path;
        } finally {
            resource.close();
        }
    }
}
