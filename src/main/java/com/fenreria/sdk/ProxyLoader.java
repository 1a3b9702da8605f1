package com.fenreria.sdk;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 离线网页代理: 页面和资源先从本地缓存读取，否则从网络读取并缓存
 */
public class ProxyLoader {
    private static ProxyLoader instance;

    private final Context context;
    private final OfflineConfigManager configManager;
    private final OfflineFileCache fileCache;
    private final OfflineFetcher fetcher;
    private final WebResourceCache resourceCache;
    private final CacheUpdater cacheUpdater;

    private ProxyLoader(Context context) {
        this.context = context.getApplicationContext();
        configManager = new OfflineConfigManager(this.context);
        fileCache = new OfflineFileCache(this.context, configManager);
        fetcher = new OfflineFetcher(fileCache);
        resourceCache = new WebResourceCache(this.context, configManager, fetcher, fileCache);
        cacheUpdater = new CacheUpdater((Application) this.context, this, configManager);
    }

    public static synchronized ProxyLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ProxyLoader(context);
        }
        return instance;
    }

    /**
     * A stale copy may be served when the page's index is complete: the html and every resource
     * it lists are on disk.
     */
    public static boolean isProxyRequired(OfflineConfig config) {
        return config != null && config.getHtml() != null && config.isValid();
    }

    /**
     * 读取网页
     * @param url 网页地址
     * @param headers 请求头
     * @param cache 是否缓存
     * @return 输入流，由调用者关闭
     */
    public InputStream load(String url, Map<String, String> headers, boolean cache) {
        InputStream stream = resourceCache.openCachedStream(url);
        if (stream != null) {
            return stream;
        }
        return resourceCache.openNetworkStream(url, headers, cache);
    }

    /**
     * Downloads the page and the resources it references in the background.
     */
    public void load(String url, PageDownloader.DownloadCallback callback) {
        new PageDownloader(context, configManager, fetcher, fileCache).download(url, callback);
    }

    public InputStream loadResource(String pageUrl, String resUrl) {
        return resourceCache.readResource(pageUrl, resUrl);
    }

    public Map<String, List<String>> getResponseHeaders(String url) {
        return fileCache.readHeaders(url);
    }

    /**
     * Whether the page is due for a refresh: its cached html is past its max-age.
     */
    public boolean isReady(OfflineConfig config) {
        return fileCache.isCacheExpired(config.getHtmlUrl());
    }
}
