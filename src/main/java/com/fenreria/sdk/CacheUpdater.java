package com.fenreria.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Re-downloads cached pages when the app goes to the background, at most once every two hours.
 * Only one update chain runs at a time, guarded by the updating flag.
 */
public class CacheUpdater {
    private static final String TAG = "s2";
    private Context context;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private ProxyLoader loader;
    private OfflineConfigManager store;
    private boolean updating = false;
    private long lastUpdateStart = 0L;
    private long lastFullUpdate = 0L;

    public CacheUpdater(Application app, ProxyLoader loader, OfflineConfigManager store) {
        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            private int activityCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                int before = activityCount;
                activityCount += 1;
                int after = activityCount;

                // True only on the transition from no started activities to one.
                boolean firstActivity = before <= 0 && after > 0;

                if (firstActivity) {
                    String logTag = TAG;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount -= 1;
                // The app has no started activity left, meaning it moved to the background.
                boolean lastActivity = activityCount <= 0;

                if (lastActivity) {
                    long now = System.currentTimeMillis();
                    if (
                        (now - lastFullUpdate > 2 * 3600 * 1000)) {
                        lastFullUpdate = now;

                        refresh();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };

        if (app != null) {
            this.context = app.getApplicationContext();
            // Callbacks are registered only in the main process, so other processes never refresh
            // automatically. If app is null, context stays null.
            if (ProcessUtils.isMainProcess(this.context)) {
                app.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            }
        }
        this.loader = loader;
        this.store = store;
    }

    /**
     * Loads the pages one at a time, starting the next from the previous callback. When the
     * iterator is exhausted, the updating flag is cleared. If a callback never fires, the flag
     * stays set and every later refresh returns early.
     */
    private void updateFrom(Iterator<OfflineConfig> iterator) {
        if (!iterator.hasNext()) {
            long endTime = System.currentTimeMillis();
            setUpdating(false);
            return;
        }
        OfflineConfig config = iterator.next();

        final long startTime = System.currentTimeMillis();
        this.loader.load(config.getHtmlUrl(), new PageDownloader.DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                String loggingUrl = config.getHtmlUrl();
                long endTime = System.currentTimeMillis();
                updateFrom(iterator);
            }

            @Override
            public void onFailure(String url, String message) {
                String loggingUrl = config.getHtmlUrl();
                long endTime = System.currentTimeMillis();
                updateFrom(iterator);
            }
        });
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Fresh means the HTML was updated less than one hour (3,600,000 ms) ago. A missing config or
     * missing HTML counts as not fresh.
     */
    private static boolean isFresh(OfflineConfig config) {
        if (config == null) {
            return false;
        }

        OfflineConfig.AssetConfig html = config.getHtml();
        if (html == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean fresh = now - html.getUpdateTime() < 60 * 60 * 1000;
        return fresh;
    }

    public boolean isUpdating() {
        return this.updating;
    }

    /**
     * Does nothing while a chain is running or when no network is available.
     */
    public synchronized void refresh() {
        if (this.isUpdating()) {
            Log.e(TAG, "already updating.");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            Log.e(TAG, "network not avaliable.");
            return;
        }
        setUpdating(true);
        this.lastUpdateStart = System.currentTimeMillis();
        // On the first refresh, the two-hour window starts now, so the next background transition
        // does not refresh again immediately.
        if (lastFullUpdate == 0L) {
            lastFullUpdate = this.lastUpdateStart;
        }

        Collection<OfflineConfig> configs = this.store.getConfigs();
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
        // Pages are ordered with FileTimeComparator, then mapped back to configs through their
        // HTML path. Configs that have disappeared from the store are skipped.
        Collections.sort(fileList, new OfflineCache.FileTimeComparator());

        List<OfflineConfig> configList = new ArrayList<OfflineConfig>();
        for (File file: fileList) {
            String configUrl = fileUrlMap.get(file.getAbsolutePath());
            OfflineConfig config = this.store.getConfig(configUrl);
            if (config == null) {
                continue;
            }
            configList.add(config);
        }

        for (OfflineConfig config : configList) {
            String logLine = "        " + config;
        }

        Iterator iterator = configList.iterator();
        while (iterator.hasNext()) {
            OfflineConfig config = (OfflineConfig)iterator.next();

            if (!config.isValid()) {
                String loggingUrl = config.getHtmlUrl();
                continue;
            }
            if (isFresh(config)) {
                String loggingUrl = config.getHtmlUrl();
                long updateTime = (System.currentTimeMillis() - config.getHtml().getUpdateTime()) / 1000;
            } else {
                if (this.loader.isReady(config)) {
                    continue;
                }
                String loggingUrl = config.getHtmlUrl();
            }
            iterator.remove();
        }

        configList.size();
        List<OfflineConfig> updatingConfigs = configList;
        updatingConfigs.size();

        updateFrom(updatingConfigs.iterator());

    }
}
