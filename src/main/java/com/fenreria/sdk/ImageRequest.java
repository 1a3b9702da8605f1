/*
 * Loads one image from the local cache or the network and hands it to an ImageView and a callback.
 * start() concatenates a cache lookup with a download and takes the first decoded value, so the
 * download runs only when the cache yields nothing. A downloaded image goes to a suffixed temp
 * file and is decoded into a Bitmap, an AnimatedDrawable for GIF bytes, or a BitmapDrawable. The
 * file is then adopted into AssetCache on one shared thread. Results and errors arrive on the
 * Android main thread, and the view and callback are held only weakly.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImageRequest<T> {

    /**
     * Single thread shared by every ImageRequest. saveToCache runs on it, so concurrent downloads
     * are adopted into the cache one at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counter across all requests, advanced under the class lock in loadFromNetwork to pick a
     * temp-file suffix.
     */
    private static int requestCount;

    private final String url;
    private final int width;
    private final int height;
    private final Class<T> targetClass;
    private final Context appContext;

    // 防止内存泄露
    private WeakReference<ImageView> imageViewRef;
    /**
     * Also weak, so a callback referenced only from here may be collected before the result
     * arrives and then is not called.
     */
    private WeakReference<ResultCallback<T>> callbackRef;

    public ImageRequest(Context context, String url, int width, int height, Class<T> targetClass) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // request.
        this.appContext = context.getApplicationContext();
        this.url = url;
        this.width = width;
        this.height = height;
        this.targetClass = targetClass;
    }

    /**
     * Emits the decoded cached image for path, if there is one. It completes empty when no cache
     * file exists or the file does not decode, and the file check runs on the io scheduler.
     */
    private Observable<T> loadFromCache(final String path) {
        return Observable
                .create(new ObservableOnSubscribe<File>() {
                    @Override
                    public void subscribe(ObservableEmitter<File> emitter) throws IOException {
                        readCache(path, emitter);
                    }
                })
                .flatMap(new Function<File, ObservableSource<T>>() {
                    @Override
                    public ObservableSource<T> apply(File file) {
                        return decodeFile(file);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only an HTTP 200 response is streamed to the temp file at path, on the io scheduler. Any
     * other status completes empty; if the cache was also empty, firstOrError in start() then
     * fails with NoSuchElementException.
     */
    private static ObservableSource<File> decodeHttpResponse(final String path, HttpRequest.HttpResponse<InputStream> response) {
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            return Single.create(DownloadManager.writeStreamToFile(response.body, path))
                    .subscribeOn(Schedulers.io())
                    .toObservable();
        } else {
            return Observable.empty();
        }
    }

    /**
     * Turns any error into an empty source. start() uses it so that a failed cache read falls
     * through to the network.
     */
    private static <R> ObservableSource<R> emptyOnError(Throwable e) {
        return Observable.empty();
    }

    /**
     * Runs on the main thread. The ImageView is updated only if it is still reachable, with the
     * cast chosen by targetClass, and a GIF drawable is started so it animates. The callback, if
     * still reachable, then gets the same result.
     */
    private void deliverResult(T result) {
        ImageView img = imageViewRef != null ? imageViewRef.get() : null;
        if (img != null) {
            if (targetClass == Bitmap.class) {
                img.setImageBitmap((Bitmap) result);
            } else if (targetClass == Drawable.class) {
                Drawable drawable = (Drawable) result;
                img.setImageDrawable(drawable);
                if (drawable instanceof AnimatedDrawable) {
                    ((AnimatedDrawable) drawable).start();
                }
            }
        }

        ResultCallback<T> callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Moves the temp file into AssetCache under url. If a cached file for url already has the same
     * byte length, the temp file is deleted instead. A missing temp file means nothing is done.
     */
    private void saveToCache(String path, AssetCache assetCache, T t) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        File cacheImage = assetCache.getFile(url);
        if (cacheImage != null && cacheImage.length() == file.length()) {
            Log.w("FenreRia", "save image, already exists.");
            file.delete();
            return;
        }

        assetCache.adopt(url, new File(path));
    }

    /**
     * Looks in AssetCache's directory for the name AssetCache derives from path. It emits the file
     * only if it exists and completes either way.
     */
    private void readCache(String path, ObservableEmitter<File> emitter) {
        AssetCache assetCache = AssetCache.getInstance(appContext);
        String fileName = AssetCache.fileNameFor(path);
        File cache = new File(assetCache.getCacheDir(), fileName);
        if (cache.exists()) {
            emitter.onNext(cache);
        }
        emitter.onComplete();
    }

    private static Bitmap decodeBitmap(Context context, File file, int width, int height) {
        return BitmapDecoder.decode(context, Uri.fromFile(file), width, height);
    }

    /**
     * Builds the chain that downloads url, writes it beside the cache, decodes it, and then adopts
     * the file into the cache on the shared executor. Nothing runs until start() subscribes, but
     * the suffix counter advances as soon as the chain is built, even if the cache later supplies
     * the image.
     */
    private Observable<T> loadFromNetwork(final String path) {
        AssetCache assetCache = AssetCache.getInstance(appContext);

        int fileSuffix;
        // Increment plus modulo gives a two-digit suffix cycling 01..99, 00. Request 1 gets
        // '.01.tmp', request 100 gets '.00.tmp', and request 101 gets '.01.tmp' again.
        synchronized (ImageRequest.class) {
            fileSuffix = (++requestCount) % 100;
        }

        String suffix = String.format(Locale.ENGLISH, ".%02d.tmp", fileSuffix);
        String fileName = AssetCache.fileNameFor(path) + suffix;
        final String downloadedFile = new File(assetCache.getCacheDir(), fileName).getAbsolutePath();

        return Single.create(AdRequestFactory.createStreamRequest(url))
                .subscribeOn(Schedulers.io())
                .toObservable()
                .flatMap(new Function<HttpRequest.HttpResponse<InputStream>, ObservableSource<File>>() {
                    @Override
                    public ObservableSource<File> apply(HttpRequest.HttpResponse<InputStream> response) {
                        return decodeHttpResponse(downloadedFile, response);
                    }
                })
                .flatMap(new Function<File, ObservableSource<T>>() {
                    @Override
                    public ObservableSource<T> apply(File file) {
                        return decodeDownloaded(file);
                    }
                })
                .observeOn(Schedulers.from(executor))
                .doOnNext(new Consumer<T>() {
                    @Override
                    public void accept(T t) {
                        saveToCache(downloadedFile, assetCache, t);
                    }
                });
    }

    /**
     * Prints the error and calls onFailure on the callback if it is still reachable. The ImageView
     * is left untouched.
     */
    private void deliverError(Throwable throwable) {
        throwable.printStackTrace();

        ResultCallback<T> callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Reads the first ten bytes and checks for the signature 'GIF'. Fewer than ten bytes read, or
     * any read error, counts as not a GIF.
     */
    private static boolean isGif(File file) {
        byte[] bytes = new byte[10];
        FileInputStream is = null;
        int ret = 0;
        try {
            is = new FileInputStream(file);
            ret = is.read(bytes);
            is.close();
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret == 10
                && bytes[0] == 'G'
                && bytes[1] == 'I'
                && bytes[2] == 'F';
    }

    /**
     * Bitmap output uses BitmapDecoder at the requested size. Drawable output uses
     * AnimatedDrawable for GIF files and a BitmapDrawable otherwise. A null or failed decode emits
     * nothing and just completes, so callers see an empty source rather than an error.
     */
    private ObservableOnSubscribe<T> createDecodeSubscribe(final Context context, final File file, final int width, final int height) {
        return new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                Object result = null;

                if (targetClass == Bitmap.class) {
                    Bitmap bitmap = decodeBitmap(context, file, width, height);
                    if (bitmap != null) {
                        result = bitmap;
                    }
                } else if (targetClass == Drawable.class) {
                    if (isGif(file)) {
                        try {
                            result = new AnimatedDrawable(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bitmap bitmap = decodeBitmap(context, file, width, height);
                        if (bitmap != null) {
                            result = new BitmapDrawable(context.getResources(), bitmap);
                        }
                    }
                }

                if (result != null) {
                    emitter.onNext((T) result);
                }

                emitter.onComplete();
            }
        };
    }

    /**
     * Decoding runs on the thread that emits the file, here an io thread.
     */
    private ObservableSource<T> decodeFile(File file) {
        return Observable.create(createDecodeSubscribe(appContext, file, width, height));
    }

    private ObservableSource<T> decodeDownloaded(File file) {
        return Observable.create(createDecodeSubscribe(appContext, file, width, height));
    }

    /**
     * Each call subscribes anew, so calling it twice runs two loads. concat subscribes to the
     * network only after the cache source completes empty, and firstOrError stops after the first
     * image. If neither source yields one, or the download fails, deliverError is called. The
     * Disposable is wrapped in RxCancelable for the caller.
     */
    public Cancelable start() {
        Observable<T> local = loadFromCache(url).onErrorResumeNext(new Function<Throwable, ObservableSource<T>>() {
            @Override
            public ObservableSource<T> apply(Throwable throwable) {
                return emptyOnError(throwable);
            }
        });
        Observable<T> net = loadFromNetwork(url);
        Observable<T> cache = Observable.concat(local, net);
        Disposable d = cache
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T result) {
                        deliverResult(result);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        deliverError(throwable);
                    }
                });
        return new RxCancelable(d);
    }

    public void setImageView(ImageView img) {
        imageViewRef = new WeakReference<>(img);
    }

    public void setCallback(ResultCallback<T> callback) {
        callbackRef = new WeakReference<>(callback);
    }
}
