/*
 * Re-downloads offline HTML pages in the background, one at a time, through a ProxyLoader. In the
 * main process it counts activity starts and stops, and when the last started activity stops and
 * more than two hours have passed since lastFullUpdate, it calls refresh. refresh takes configs
 * from the OfflineConfigManager, orders them by their cached HTML files with
 * OfflineCache.FileTimeComparator, filters them and hands an iterator to updateFrom, which loads
 * each page and moves on from the load callback. The updating flag stays set from the start of
 * refresh until updateFrom runs out of configs, so overlapping refresh calls return early.
 */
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

public class CacheUpdater {
    private static final String TAG = "CacheUpdater";
    private Context context;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private ProxyLoader loader;
    private OfflineConfigManager configManager;
    /**
     * Set by refresh and cleared only when updateFrom exhausts its iterator.
     */
    private boolean updating = false;
    private long lastUpdateStart = 0L;
    /**
     * Start of the two-hour window checked when the app goes to the background; zero means no
     * window yet, so the first background event always refreshes.
     */
    private long lastFullUpdate = 0L;

    public CacheUpdater(Application app, ProxyLoader loader, OfflineConfigManager configManager) {
        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // Number of activities started but not yet stopped; reaching zero means no activity of
            // the app is visible.
            private int activityCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount += 1;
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
                boolean lastActivity = activityCount <= 0;

                if (lastActivity) {
                    long now = System.currentTimeMillis();
                    // 2 * 3600 * 1000 = 7,200,000 ms, so background events within two hours of the
                    // last window start are ignored.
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
            // Callbacks are registered only in the main process, so other processes never trigger
            // refresh automatically; with a null app the context stays null.
            if (ProcessUtils.isMainProcess(this.context)) {
                app.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            }
        }
        this.loader = loader;
        this.configManager = configManager;
    }

    /**
     * Recursive chain: the next load starts only from the previous load's success or failure
     * callback, so a single page loads at a time and a failure does not stop the sequence.
     */
    private void updateFrom(Iterator<OfflineConfig> iterator) {
        if (!iterator.hasNext()) {
            setUpdating(false);
            return;
        }
        OfflineConfig config = iterator.next();

        this.loader.load(config.getHtmlUrl(), new PageDownloader.DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                updateFrom(iterator);
            }

            @Override
            public void onFailure(String url, String message) {
                updateFrom(iterator);
            }
        });
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Fresh means the HTML asset's update time is less than 60 * 60 * 1000 = 3,600,000 ms before
     * now; a missing config or HTML asset counts as not fresh.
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
        return now - html.getUpdateTime() < 60 * 60 * 1000;
    }

    public boolean isUpdating() {
        return this.updating;
    }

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
        // The first refresh also starts the two-hour window used by the lifecycle callback.
        if (lastFullUpdate == 0L) {
            lastFullUpdate = this.lastUpdateStart;
        }

        Collection<OfflineConfig> configs = this.configManager.getConfigs();
        List<File> fileList = new LinkedList<>();
        Map<String, String> fileUrlMap = new HashMap<>();

        // Only configs whose HTML asset has a recorded path are considered; the map lets the
        // sorted files be turned back into their page URLs.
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

        List<OfflineConfig> configList = new ArrayList<OfflineConfig>();
        for (File file: fileList) {
            // The lookup uses the file's absolute path while the map keys are the stored paths;
            // configs for which getConfig returns null are skipped.
            String configUrl = fileUrlMap.get(file.getAbsolutePath());
            OfflineConfig config = this.configManager.getConfig(configUrl);
            if (config == null) {
                continue;
            }
            configList.add(config);
        }

        Iterator<OfflineConfig> iterator = configList.iterator();
        while (iterator.hasNext()) {
            OfflineConfig config = iterator.next();

            // A config stays in the list when it is not valid, or when its HTML is not fresh and
            // the loader reports it ready; every other config is removed before loading.
            if (!config.isValid()) {
                continue;
            }
            if (!isFresh(config) && this.loader.isReady(config)) {
                continue;
            }
            iterator.remove();
        }

        // With an empty list, updateFrom clears the updating flag at once.
        updateFrom(configList.iterator());

    }
}
