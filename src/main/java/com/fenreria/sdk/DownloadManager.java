/*
 * Downloads a file for a URL once and passes the result to every callback registered for that URL
 * while the download is in flight. downloadAdvert records callbacks in a map keyed by URL, and the
 * presence of a key marks a download in progress. download first tries AssetCache, then streams
 * the HTTP body on an IO thread into a .tmp file that is handed to AssetCache.adopt, and it
 * delivers the outcome on the Android main thread. notifySuccess and notifyError call each
 * registered callback and then remove the URL key, so a later call starts a new download.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.webkit.URLUtil;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.fenreria.sdk.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private static DownloadManager instance;
    /**
     * Maps a URL to its waiting callbacks. The value is null when the first request came without a
     * callback, yet the key still marks the URL as downloading.
     */
    private final Map<String, List<DownloadCallback>> callbacks = new HashMap<>();

    private DownloadManager() {}

    public interface DownloadCallback {
        void onSuccess(String url, String fileUrl);
        void onError(String url);
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * 下载广告
     * @param context 上下文
     * @param url 地址
     * @param callback 回调
     */
    public void downloadAdvert(Context context, String url, DownloadCallback callback) {
        if (url == null || !URLUtil.isValidUrl(url))
            return;
        // A download for this URL is already running, so the callback joins the existing list and
        // no second download starts. The list is created here if the first call had none, and
        // duplicates are skipped.
        if (callbacks.containsKey(url)) {
            if (callback != null) {
                List<DownloadCallback> cbs = callbacks.get(url);
                if (cbs == null) {
                    cbs = new CopyOnWriteArrayList<>();
                }
                if (!cbs.contains(callback)) {
                    cbs.add(callback);
                }
                callbacks.put(url, cbs);
            }
            return;
        }
        // On the first request for this URL, the key is stored even with a null list, so later
        // calls see the download as in progress before download runs.
        List<DownloadCallback> cbs = null;
        if (callback != null) {
            cbs = new CopyOnWriteArrayList<>();
            cbs.add(callback);
        }
        callbacks.put(url, cbs);
        download(context, url);
    }

    private void download(Context context, String url) {
        // A cached copy answers at once, on the calling thread, and clears the callbacks before
        // any network work.
        AssetCache assetCache = AssetCache.getInstance(context);
        File cacheFile = assetCache.getFile(url);
        if (cacheFile != null) {
            notifySuccess(url, cacheFile.getAbsolutePath());
            return;
        }
        // Valid URLs that are not http or https fail here, because only network URLs are fetched.
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.warn(TAG, "invalid url: " + url);
            notifyError(url);
            return;
        }

        // The body is written under the AssetCache.fileNameFor name plus .tmp in the cache
        // directory, so a partial body never sits under the cached name. The finished file goes
        // through assetCache.adopt, and its result is what gets reported.
        final String fileName = AssetCache.fileNameFor(url) + ".tmp";
        final String tmpPath = new File(assetCache.getCacheDir(), fileName).getAbsolutePath();
        Single.create(AdRequestFactory.createStreamRequest(url))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpRequest.HttpResponse<InputStream>, SingleSource<File>>() {
                    @Override
                    public SingleSource<File> apply(HttpRequest.HttpResponse<InputStream> inputStreamHttpResponse) {
                        // Only status 200 is written out. Any other status becomes an error that
                        // reaches handleDownloadFailure, which removes the .tmp file.
                        if (inputStreamHttpResponse.statusCode == 200) {
                            return Single.create(writeStreamToFile(inputStreamHttpResponse.body, tmpPath))
                                    .map(file -> assetCache.adopt(url, file))
                                    .subscribeOn(Schedulers.io());
                        } else {
                            return Single.error(new Throwable(""));
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        // The file returned by adopt is checked for existence before success is
                        // reported.
                        if (file.exists()) {
                            notifySuccess(url, file.getAbsolutePath());
                        } else {
                            notifyError(url);
                        }
                    }
                }, error -> handleDownloadFailure(url, tmpPath, error));
    }

    /**
     * Builds a Single source that copies the stream into the file in 8192-byte blocks. It stops
     * copying once the subscriber disposes, and it closes both streams whatever the outcome.
     */
    public static SingleOnSubscribe<File> writeStreamToFile(InputStream stream, String outputFilePath) {
        return new SingleOnSubscribe<File>() {
            @Override
            public void subscribe(SingleEmitter<File> emitter) {
                OutputStream outputStream = null;
                File outputFile = new File(outputFilePath);
                try {
                    outputStream = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    // Disposal is checked before each read, so a cancelled download stops after at
                    // most one more block.
                    while (!emitter.isDisposed() && (bytesRead = stream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead); // Write the read bytes to the file
                    }

                    outputStream.flush(); // Ensure all data is written

                    // Notify that the file has been successfully written
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(outputFile);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e); // Handle any errors that occur during the writing process
                    } else {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        stream.close(); // Always close the stream to free up system resources
                    } catch (Exception e) {
                    }
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        };
    }

    /**
     * Removes the partial .tmp file so a failed download leaves nothing behind, then notifies the
     * callbacks of the error.
     */
    private void handleDownloadFailure(String originalUrl, String failPath, Throwable error) {
        // Clean up any temporary files in case of failure
        File tempFile = new File(failPath);
        if (tempFile.exists()) {
            tempFile.delete();
        }

        // Notify failure to listeners
        notifyError(originalUrl);
    }

    /**
     * True from the first downloadAdvert until the success or error notification removes the URL,
     * even when no callback was registered.
     */
    public boolean isDownloading(String url) {
        if (url == null)
            return false;
        return callbacks.containsKey(url);
    }

    /**
     * The key is removed after the callbacks run, so the next downloadAdvert for this URL starts
     * afresh. Because the list is a CopyOnWriteArrayList, a callback may remove itself during the
     * loop.
     */
    private void notifySuccess(String url, String filePath) {
        // 下载广告 成功回调
        List<DownloadCallback> callbackList = callbacks.get(url);
        if (callbackList != null) {
            for (DownloadCallback callback : callbackList) {
                callback.onSuccess(url, filePath);
            }
        }
        // 清空回调
        callbacks.remove(url);
    }

    private void notifyError(String url) {
        List<DownloadCallback> callbackList = callbacks.get(url);
        if (callbackList != null) {
            for (DownloadCallback callback : callbackList) {
                callback.onError(url);
            }
        }
        // 清空回调
        callbacks.remove(url);
    }

    /**
     * 删除回调
     * @param url 地址
     * @param callback 回调
     */
    public void removeCallback(String url, DownloadCallback callback) {
        // Removing a callback does not cancel the download. The URL stays marked as downloading
        // even when its list becomes empty.
        if (url == null || !URLUtil.isValidUrl(url))
            return;
        if (!callbacks.containsKey(url))
            return;
        List<DownloadCallback> cbs = callbacks.get(url);
        if (cbs != null) {
            cbs.remove(callback);
        }
    }

}
