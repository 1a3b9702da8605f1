/*
 * Serves a web page and its subresources from a file cache, falling back to the network and saving
 * fresh page bodies as they are read. openNetworkStream fetches the page. A 304 reuses the cached
 * file. A 2xx body comes back either as a plain BufferedSourceStream or as a CachingInputStream,
 * which copies every byte read and, on close, saves the body and indexes the resources it
 * references. openCachedStream and readResource read only from disk, using the file cache and the
 * stored index from cacheIndexStore.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * 网络资源缓存
 */
public class WebResourceCache {
    private static final String TAG = "WebResourceCache";

    private Context context;
    private OfflineConfigManager cacheIndexStore;
    private OfflineFetcher httpClient;
    private OfflineFileCache fileCache;

    /**
     * Index of the page being loaded. Every openNetworkStream call replaces it; a
     * CachingInputStream keeps the index of its own load.
     */
    private OfflineConfig htmlCache;

    /**
     * 创建网络资源读取器
     * @param context 上下文
     * @param cacheIndexStore 缓存索引管理器
     * @param httpClient HTTP 客户端
     * @param fileCache 文件缓存管理器
     */
    public WebResourceCache(Context context, OfflineConfigManager cacheIndexStore, OfflineFetcher httpClient, OfflineFileCache fileCache) {
        this.context = context;
        this.cacheIndexStore = cacheIndexStore;
        this.httpClient = httpClient;
        this.fileCache = fileCache;
    }

    /**
     * Records each resource URL found in the saved body in the new index. When the stored index of
     * that page already has an entry, it is reused so its cached path carries over; otherwise a
     * placeholder with no path and time 0 is added. The index is then saved through
     * cacheIndexStore.
     */
    private void updateCacheEntries(OfflineConfig htmlCache, String url, byte[] body) {
        Set<String> resources = ResourceDownloader.extractResources(url, body, null);
        OfflineConfig config = cacheIndexStore.getConfig(url);
        for (String resUrl : resources) {
            OfflineConfig.AssetConfig resource = null;
            if (config != null) {
                resource = config.findResource(resUrl);
            }
            if (resource != null) {
                htmlCache.putResource(resUrl, resource);
            } else {
                htmlCache.putResourceWithTime(resUrl, null, 0L);
            }
        }
        cacheIndexStore.saveConfig(htmlCache);
    }

    /**
     * Returns an open stream that the caller must close, or null when the file is missing, is not
     * a regular file or is empty. When htmlCache is the index of this page, the file also becomes
     * its html entry.
     */
    private InputStream readFromCache(String url) {
        File file = fileCache.getFile(url);
        if (file == null || !file.exists() || !file.isFile() || file.length() == 0) {
            return null;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // The comparison uses the query-stripped URL, matching how openNetworkStream keys the
            // index, so a request that differs only in its query still matches.
            if (this.htmlCache != null
                    && TextUtils.equals(this.htmlCache.getHtmlUrl(), DomainUtil.stripQuery(url))) {
                OfflineConfig.AssetConfig htmlAssetConfig = new OfflineConfig.AssetConfig();
                htmlAssetConfig.setUrl(url);
                htmlAssetConfig.setPath(file.getPath());
                this.htmlCache.setHtml(htmlAssetConfig);
            }
            OfflineCache.touch(file);
            return fileInputStream;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private InputStream openNetworkResponse(String url, Map<String, String> headers, boolean cache) {
        // Fetches with a 5000 ms timeout. A null response falls back to the cached file, whatever
        // its age.
        OfflineResource response = httpClient.fetchHtml(this.context, url, headers, 5000L);
        if (response == null) {
            return readFromCache(url);
        }
        Map<String, List<String>> responseHeaders = response.getHeaders();
        // On 304 Not Modified the cached file is served. The new headers are stored, and the
        // stored html entry's update time is refreshed, only when that file exists. The response
        // is closed because its body is not used.
        if (response.getStatusCode() == 304) {
            InputStream stream = readFromCache(url);
            if (stream != null) {
                fileCache.writeHeaders(url, responseHeaders);
                OfflineConfig config = cacheIndexStore.getConfig(url);
                if (config != null && config.getHtml() != null) {
                    config.getHtml().setUpdateTime(System.currentTimeMillis());
                    cacheIndexStore.saveConfig(config);
                }
            }
            response.close();
            return stream;
        } else if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
            // A 2xx without a body yields null. With cache set, the headers are stored now and the
            // body is saved when the returned stream is closed; without it, the body only passes
            // through.
            if (response.getStream() == null) {
                response.close();
                return null;
            } else if (cache) {
                fileCache.writeHeaders(url, responseHeaders);
                return new CachingInputStream(url, response);
            } else {
                return new BufferedSourceStream(response);
            }
        } else {
            // Other statuses, such as 404 or 500, give null without falling back to the cache.
            response.close();
            return null;
        }
    }

    /**
     * 读取缓存
     * @param url 请求地址
     * @return 输入流
     */
    public InputStream openCachedStream(String url) {
        // A cache entry that has not expired is served first. An expired or unreadable entry is
        // still served when ProxyLoader.isProxyRequired says so for the page's stored index;
        // otherwise the result is null.
        if (!fileCache.isCacheExpired(url)) {
            InputStream stream = readFromCache(url);
            if (stream != null) {
                return stream;
            }
        }
        if (ProxyLoader.isProxyRequired(cacheIndexStore.getConfig(url))) {
            return readFromCache(url);
        }
        return null;
    }

    /**
     * 读取网络资源
     * @param url 网页地址
     * @param resUrl 图片/脚本/css地址
     * @return 输入流
     */
    public InputStream readResource(String url, String resUrl) {
        String path;
        // Looks up resUrl in the stored index of page url and opens the file at its recorded path.
        // Placeholder entries without a path, and missing or empty files, give null.
        OfflineConfig config = cacheIndexStore.getConfig(url);
        if (config == null) {
            return null;
        }
        OfflineConfig.AssetConfig resource = config.findResource(resUrl);
        if (resource == null) {
            Log.e(TAG, String.format("readResourceFromCache error: not found resource '%s' in html '%s", resUrl, url));
            return null;
        }
        path = resource.getPath();
        if (path == null) {
            Log.e(TAG, "readResourceFromCache error: not found cache.");
            return null;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 打开网络流
     * @param url 请求地址
     * @param headers 请求头
     * @param cache 是否缓存
     * @return 输入流
     */
    public InputStream openNetworkStream(String url, Map<String, String> headers, boolean cache) {
        // Starts a fresh index keyed by the URL as returned by DomainUtil.stripQuery.
        this.htmlCache = new OfflineConfig();
        htmlCache.setHtmlUrl(DomainUtil.stripQuery(url));
        return openNetworkResponse(url, headers, cache);
    }

    /**
     * 资源数据数据流
     */
    public static class BufferedSourceStream extends InputStream {
        private OfflineResource response;
        /**
         * Holds the chunks filled by the reader thread and drained by read. It is set to null at
         * close or at the end of the stream, after which read returns -1.
         */
        private ConcurrentLinkedDeque<Chunk> chunks = new ConcurrentLinkedDeque<>();
        private InputStream source;
        private volatile Thread readerThread;

        private static class Chunk {
            private byte[] data;
            private int length;

            public Chunk(byte[] data, int length) {
                this.data = data;
                this.length = length;
            }

            public int getLength() {
                return this.length;
            }

            public byte[] getData() {
                return this.data;
            }
        }

        private class ReaderTask implements Runnable {
            private ReaderTask() {
            }

            @Override
            public void run() {
                fillBuffer();
            }
        }

        /**
         * Starts a background thread at once that reads the source ahead of the consumer in
         * 1024-byte chunks, so bytes are buffered before read is first called.
         */
        public BufferedSourceStream(OfflineResource response) {
            this.response = response;
            this.source = response.getStream();
            this.readerThread = new Thread(new ReaderTask(), "Source reader for ");
            this.readerThread.start();
        }

        private int bufferedCount = 0;
        private final Object lock = new Object();
        private boolean endOfStream = false;
        private IOException error;
        /**
         * Set only when read reaches the end without an error. CachingInputStream checks it to
         * decide whether a body of unknown length is whole.
         */
        private boolean complete;

        /**
         * Loops until the source ends or fails, holding lock for each read and notifying after
         * every chunk or at the end so that a waiting read wakes up. A read of 0 bytes, or chunks
         * being null after close, also ends the loop.
         */
        private void fillBuffer() {
            while (true) {
                synchronized (this.lock) {
                    byte[] data = new byte[1024];
                    int read;
                    try {
                        read = this.source.read(data);
                    } catch (IOException e) {
                        // An I/O error ends the stream; read throws it once the buffered bytes are
                        // used up.
                        this.error = e;
                        this.endOfStream = true;
                        this.lock.notify();
                        return;
                    }
                    ConcurrentLinkedDeque<Chunk> chunks = this.chunks;
                    if (read > 0 && chunks != null) {
                        chunks.addLast(new Chunk(data, read));
                        this.bufferedCount += read;
                        this.lock.notify();
                        continue;
                    }
                    this.endOfStream = true;
                    this.lock.notify();
                    return;
                }
            }
        }

        /**
         * Index of the last byte returned from currentChunk. It is -1 right after a chunk is
         * taken, so a chunk is used up once the offset reaches length - 1.
         */
        private int chunkOffset;

        private int bytesRead;

        private Chunk currentChunk;

        private void advanceChunk() {
            // Moves to the next chunk only when the current one is used up and another is queued;
            // otherwise readByte reports -1. Example: a 1024-byte chunk returns offsets 0 to 1023,
            // and at offset 1023 the next chunk is taken.
            if ((this.currentChunk == null || this.chunkOffset >= this.currentChunk.getLength() - 1) && this.chunks.size() > 0) {
                this.chunkOffset = -1;
                this.currentChunk = this.chunks.removeFirst();
            }
        }

        private int readByte() {
            advanceChunk();
            if (this.currentChunk == null || this.chunkOffset >= this.currentChunk.getLength() - 1) {
                return -1;
            }
            this.bytesRead++;
            this.chunkOffset++;
            return this.currentChunk.getData()[this.chunkOffset] & 255;
        }

        public Map<String, List<String>> getHeaders() {
            if (this.response == null) {
                return null;
            }
            return this.response.getHeaders();
        }

        private void releaseChunks() {
            this.chunks = null;
            this.currentChunk = null;
        }

        /**
         * Drops the buffer before closing the source, so a reader thread still running stops at
         * its next step when it finds chunks null or the source fails.
         */
        @Override
        public void close() throws IOException {
            super.close();
            releaseChunks();
            try {
                this.source.close();
            } catch (Exception ignored) {
            }
            try {
                this.response.close();
            } catch (Exception ignored) {
            }
        }

        /**
         * Tries the buffer first. When the buffer is empty, it waits once on lock for the reader's
         * next notify, unless the stream has already ended, and then tries again.
         */
        @Override
        public int read() throws IOException {
            if (this.chunks == null) {
                return -1;
            }
            int readByte = readByte();
            if (readByte >= 0) {
                return readByte;
            }
            synchronized (this.lock) {
                if (!this.endOfStream) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            int afterWait = readByte();
            if (afterWait >= 0) {
                return afterWait;
            }
            // Once the reader has finished and the buffer is empty, the chunks are dropped and any
            // stored I/O error is thrown; otherwise complete is set.
            if (this.endOfStream) {
                releaseChunks();
                if (this.error != null) {
                    throw this.error;
                }
                this.complete = true;
            }
            return -1;
        }
    }

    /**
     * 缓存数据输入流
     */
    public class CachingInputStream extends BufferedSourceStream {
        private String url;

        /**
         * Copy of every byte returned by read. It starts at 10240 bytes and grows by 4096 each
         * time it fills, and bufferedLength is the count in use.
         */
        private byte[] buffer;

        /**
         * Content length from the response. A value of -1 means unknown and switches the save rule
         * in flushToCache.
         */
        private long expectedLength;

        private int bufferedLength = 0;

        /** The index of the page load that opened this stream. */
        private final OfflineConfig htmlCache = WebResourceCache.this.htmlCache;

        /**
         * This is an inner class because saving uses the outer fileCache and updateCacheEntries.
         */
        public CachingInputStream(String url, OfflineResource response) {
            super(response);
            this.url = url;
            this.expectedLength = response.getContentLength();
            this.buffer = new byte[10240];
        }

        /**
         * Example: the 10241st byte finds the 10240-byte buffer full, so the buffer is first
         * copied into a 14336-byte array.
         */
        private void appendByte(byte b) {
            if (this.bufferedLength >= this.buffer.length) {
                int length = this.buffer.length + 4096;
                this.buffer = Arrays.copyOf(this.buffer, length);
            }
            this.buffer[this.bufferedLength] = b;
            this.bufferedLength++;
        }

        private void flushToCache() {
            int read = this.bufferedLength;
            // The body is saved only when it was read to its end with no content length, or when
            // the bytes read equal the content length. With 5000 expected and 3000 read, nothing is
            // written. An empty body is never saved.
            if (this.expectedLength == -1 ? super.complete : this.expectedLength == read) {
                if (this.bufferedLength != 0) {
                    // Saving runs on its own thread, into the index of this stream's page load.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // Copies exactly bufferedLength bytes, leaving out the unused tail of
                            // the grown buffer. It then saves the body through fileCache and makes
                            // the saved path the page's html entry, with both times set to now.
                            byte[] body = Arrays.copyOf(CachingInputStream.this.buffer, CachingInputStream.this.bufferedLength);
                            String path = fileCache.saveBody(CachingInputStream.this.url, body);
                            OfflineConfig.AssetConfig htmlAssetConfig = new OfflineConfig.AssetConfig();
                            htmlAssetConfig.setUrl(CachingInputStream.this.url);
                            htmlAssetConfig.setPath(path);
                            htmlAssetConfig.setResponseTime(System.currentTimeMillis());
                            htmlAssetConfig.setUpdateTime(System.currentTimeMillis());
                            htmlCache.setHtml(htmlAssetConfig);
                            updateCacheEntries(htmlCache, CachingInputStream.this.url, body);
                        }
                    }.start();
                }
            }
        }

        @Override
        public void close() throws IOException {
            // The parent close runs first, so the buffer is released before the save is decided.
            // Bytes the caller never read are not saved.
            super.close();
            flushToCache();
        }

        @Override
        public int read() throws IOException {
            // Every byte handed to the caller is also appended, so the saved body is exactly what
            // was consumed.
            int read = super.read();
            if (read >= 0) {
                appendByte((byte) read);
            }
            return read;
        }
    }
}
