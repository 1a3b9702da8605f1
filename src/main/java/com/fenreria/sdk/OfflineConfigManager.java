/*
 * Keeps an in-memory map of offline package configs in step with the JSON files an
 * OfflineConfigStore manages. The constructor registers for the store's directory events, then
 * loads every config on an io thread, fills the map on the main thread and notifies the
 * ConfigUpdateListener. Modified files are reloaded asynchronously when newer than the cached
 * copy, deleted ones are dropped, and saveConfig and removeConfig write through the store before
 * updating the map. getConfig reads from the store rather than the map.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 离线资源管理类
 */
public class OfflineConfigManager {

    /**
     * Synchronized because it is touched from the FileObserver thread, the main thread and
     * callers; keys are config names, or the html asset name for entries added by saveConfig.
     */
    private Map<String, OfflineConfig> configs = Collections.synchronizedMap(new HashMap<>());
    private OfflineConfigStore store;


    public OfflineConfigManager(Context context) {
        store = new OfflineConfigStore(context);

        //设置回调，根据需要，注入异步加载逻辑: 新增 更新 删除
        store.setListener(new OfflineConfigStore.StoreListener() {
            @Override
            public void onConfigCreated(String fileName) {
            }

            @Override
            public void onConfigModified(String fileName) {
                // A file name matching no loaded key skips the freshness check below and is always
                // loaded.
                String key = findKeyByFileName(fileName);
                if (key != null) {
                    OfflineConfig config = configs.get(key);
                    File file = store.getConfigFile(fileName);
                    // 仅当文件比已加载的配置新时才重新加载
                    if (config == null || file == null || config.getLastModified() >= file.lastModified()) {
                        return;
                    }
                }

                loadConfigAsync(fileName);
            }

            @Override
            public void onConfigDeleted(String fileName) {

                // Only the in-memory entry is dropped; the file itself is already gone.
                String key = findKeyByFileName(fileName);
                if (key != null) {
                    configs.remove(key);
                }
            }
        });

        //异步加载
        Observable.create(new ObservableOnSubscribe<List<OfflineConfig>>() {
            @Override
            public void subscribe(ObservableEmitter<List<OfflineConfig>> emitter) {
                // getAllConfigs also repairs configs with missing asset files; a null result (no
                // offline directory) emits nothing, so accept never runs.
                List<OfflineConfig> all = store.getAllConfigs();
                if (all != null) {
                    emitter.onNext(all);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<OfflineConfig>>() {
                    @Override
                    public void accept(List<OfflineConfig> configList) {
                        // The listener field is read when the result arrives, and it fires only if
                        // at least one config was found.
                        for (OfflineConfig config : configList) {
                            configs.put(config.getName(), config);
                        }
                        //加载成功，告知调用者
                        if (listener != null && configList.size() > 0) {
                            listener.onConfigsLoaded();
                        }
                    }
                });

    }


    private void loadConfigAsync(String fileName) {
        Observable.create(new ObservableOnSubscribe<OfflineConfig>() {
            @Override
            public void subscribe(ObservableEmitter<OfflineConfig> emitter) {
                OfflineConfig config = store.loadConfigByName(fileName);
                if (config != null) {
                    emitter.onNext(config);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<OfflineConfig>() {
                    @Override
                    public void accept(OfflineConfig config) {
                        // A parsed config with an empty name is not stored and is only logged.
                        if (!TextUtils.isEmpty(config.getName())) {
                            String key = config.getName();
                            configs.put(key, config);
                            //加载成功，告知调用者
                            if (listener != null) {
                                listener.onConfigsLoaded();
                            }
                        } else {
                            Log.e("OfflineConfigManager", "asyncUpdateConfig fail: " + fileName);
                        }
                    }
                });
    }

    private String findKeyByFileName(String fileName) {
        Set<String> keySet = configs.keySet();

        // Iterates over a snapshot array so concurrent puts and removes can't break the loop; keys
        // are matched by their derived file name, so lookup is linear in the number of configs.
        for (String key : keySet.toArray(new String[0])) {
            if (TextUtils.equals(OfflineConfigStore.configFileName(key), fileName)) {
                return key;
            }
        }
        return null;
    }

    public Collection<OfflineConfig> getConfigs() {
        return configs.values();
    }

    /**
     * 回调接口，告诉上层，当前有离线包配置加载或变化了
     */
    public interface ConfigUpdateListener {
        void onConfigsLoaded();
    }

    private ConfigUpdateListener listener;

    public void setListener(ConfigUpdateListener listener) {
        this.listener = listener;
    }

    public boolean saveConfig(OfflineConfig config) {
        // The store merges with any existing file first, and the merged result is cached under the
        // html asset name rather than getName().
        OfflineConfig saved = store.saveConfig(config);
        if (saved != null) {
            OfflineConfig.AssetConfig htmlAssetConfig = saved.getHtml();
            if (htmlAssetConfig != null) {
                configs.put(htmlAssetConfig.getName(), saved);
            }
        }
        return saved != null;
    }

    public boolean removeConfig(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }


        boolean success = store.deleteConfig(name);
        if (success) {
            // The store delete uses the raw name, while the map key has its query string stripped.
            name = DomainUtil.stripQuery(name);
            configs.remove(name);
        }
        return success;
    }

    public OfflineConfig getConfig(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        // Reads from disk on every call, bypassing the in-memory map.
        return store.getConfig(DomainUtil.stripQuery(name));
    }

}
