/*
 * Reads, writes, deletes and watches offline package config files, each a JSON OfflineConfig kept
 * in the offline cache directory under a name derived from an asset name plus a _config suffix.
 * Reading parses with Gson and stamps the file's modification time onto the config; loading all
 * configs can repair asset paths whose files or header files are gone and write the repaired
 * config back. saveConfig merges with any existing file before overwriting it. A FileObserver on
 * the directory forwards create, close-after-write and delete events for config files to one
 * StoreListener.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class OfflineConfigStore {

    private Context context;
    private ConfigDirObserver observer;
    private Gson gson;

    public OfflineConfigStore(Context context) {
        this(context, true);
    }

    public OfflineConfigStore(Context context, boolean watchChanges) {
        this.context = context;
        // Underscore naming maps a Java field such as lastModified to the JSON key last_modified,
        // both when reading and when writing.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        String path = OfflineCache.getOfflineDir(this.context);
        // The observer is held in a field so it stays reachable; a FileObserver that is
        // garbage-collected stops delivering events.
        if (path != null && watchChanges) {
            observer = new ConfigDirObserver(path);
            observer.startWatching();
        }
    }

    /**
     * Returns null on a read error (after printing the trace) or on any parse failure; the stamped
     * lastModified is what OfflineConfigManager compares against the file when deciding whether to
     * reload.
     */
    private OfflineConfig readConfig(File file) {
        String json;
        try {
            json = FileUtils.readFileToString(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            OfflineConfig config = gson.fromJson(json, OfflineConfig.class);
            if (config != null) {
                config.setLastModified(file.lastModified());
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    // 检查 offline 的 config 是否有效:
    // - assets 中的所有文件是否有效，如有问题，移除
    // - path 不存在时移除，并将 size 设置为0
    public static boolean validateAssets(OfflineConfig config) {
        // The config is changed in place, and the result is false as soon as any entry was
        // cleared.
        if (config == null) {
            return false;
        }

        boolean validate = true;
        OfflineConfig.AssetConfig asset = config.getHtml();
        if (asset != null) {
            String pathname = asset.getPath();
            if (pathname != null) {
                File f = new File(pathname);
                if (!f.exists() || !f.isFile()) {
                    asset.setPath(null);
                    asset.setSize(0);
                    validate = false;
                }
                // The header companion file is checked on its own, so an asset whose main file
                // exists but whose header file is missing is still cleared.
                f = new File(OfflineFileCache.getHeaderFileName(pathname));
                if (!f.exists() || !f.isFile()) {
                    asset.setPath(null);
                    asset.setSize(0);
                    validate = false;
                }
            }
        }
        List<OfflineConfig.AssetConfig> assets = config.getResources();
        if (assets != null) {
            for (OfflineConfig.AssetConfig item : assets) {
                // Null list items and entries with a null path are skipped and don't affect the
                // result.
                if (item == null) {
                    continue;
                }

                String pathname = item.getPath();
                if (pathname != null) {
                    File f = new File(pathname);
                    if (!f.exists() || !f.isFile()) {
                        item.setPath(null);
                        item.setSize(0);
                        validate = false;
                    }
                    f = new File(OfflineFileCache.getHeaderFileName(pathname));
                    if (!f.exists() || !f.isFile()) {
                        item.setPath(null);
                        item.setSize(0);
                        validate = false;
                    }
                }
            }
        }
        return validate;
    }

    public static String configFileName(String name) {
        // Only the _config suffix is what isConfigFileName tests, so any file ending that way in
        // the directory is treated as a config.
        return OfflineCache.buildCacheFileName(name, true) + "_config";
    }

    public static boolean isConfigFileName(String fileName) {
        return fileName != null && fileName.endsWith("_config");
    }

    /**
     * Takes a bare file name relative to the offline directory; null covers a missing directory, a
     * missing file, and a path that is a directory.
     */
    public File getConfigFile(String fileName) {
        String path = OfflineCache.getOfflineDir(context);
        if (path == null) {
            return null;
        }

        File file = new File(path, fileName);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        return file;
    }

    public List<OfflineConfig> getAllConfigs() {
        return loadAllConfigs(true);
    }

    // fixConfigs 为 true 时，校正无效的资源路径并回写配置
    public List<OfflineConfig> loadAllConfigs(boolean fixConfigs) {
        // Null means the directory is missing or unlistable, while an empty list means no readable
        // config files were found.
        String path = OfflineCache.getOfflineDir(context);
        if (path == null) {
            return null;
        }

        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }

        List<OfflineConfig> result = new ArrayList<>();
        for (File f : files) {
            if (!isConfigFileName(f.getName())) {
                continue;
            }

            // 加载配置文件
            OfflineConfig config = readConfig(f);
            if (config != null) {
                // A repaired config is written back through saveConfig, which merges with the same
                // file first; on a watching store that write raises a CLOSE_WRITE event for the
                // file.
                if (fixConfigs && !validateAssets(config)) {
                    saveConfig(config);
                }
                result.add(config);
            }
        }
        return result;
    }

    public interface StoreListener {
        void onConfigCreated(String fileName);

        void onConfigModified(String fileName);

        void onConfigDeleted(String fileName);
    }

    private StoreListener listener;

    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    public OfflineConfig saveConfig(OfflineConfig config) {
        OfflineConfig.AssetConfig htmlAssetConfig = config.getHtml();
        // The html asset is required because its name determines the file name.
        if (htmlAssetConfig == null) {
            Log.e("OfflineConfigStore", "saveConfig error: htmlAssetConfig is null.");
            return null;
        }
        String path = OfflineCache.getOfflineDir(context);
        if (path == null) {
            Log.e("OfflineConfigStore", "saveConfig error: cachePath is null.");
            return null;
        }

        String name = OfflineConfigStore.configFileName(htmlAssetConfig.getName());
        String pathname = path + File.separator + name;
        File file = new File(pathname);
        if (file.exists()) {
            // 和已有的配置合并
            OfflineConfig cur = readConfig(file);
            if (cur != null) {
                // The returned config is the merged one, not the argument, whenever an existing
                // readable file is found.
                config = config.mergeWith(cur);
            }
        }

        String json = gson.toJson(config);
        if (json == null) {
            Log.e("OfflineConfigStore", "saveConfig error: convert config to json error.");
            return null;
        }
        try {
            // The last argument is false, so the file is overwritten rather than appended to.
            FileUtils.writeString(file, json, Charset.forName("utf-8"), false);
        } catch (IOException e) {
            Log.e("OfflineConfigStore", "saveConfig error", e);
            return null;
        }

        // The timestamp is taken from the file just written so it matches what a later freshness
        // check will see.
        config.setLastModified(file.lastModified());
        return config;
    }

    public boolean deleteConfig(String name) {
        String path = OfflineCache.getOfflineDir(context);
        if (path == null) {
            Log.e("OfflineConfigStore", "deleteConfig error: cachePath is null.");
            return false;
        }

        // Takes the asset name and maps it to the file name the same way saveConfig does; returns
        // false if no such file exists or the delete fails.
        name = OfflineConfigStore.configFileName(name);
        String pathname = path + File.separator + name;
        File f = new File(pathname);
        if (!f.exists()) {
            Log.e("OfflineConfigStore", "deleteConfig error: file \'" + name + "\' not exists.");
            return false;
        }

        return f.delete();
    }

    public OfflineConfig getConfig(String name) {
        String path = OfflineCache.getOfflineDir(context);
        if (path == null) {
            Log.e("OfflineConfigStore", "getConfig error: cachePath is null.");
            return null;
        }

        // Same name-to-file mapping as deleteConfig; a file that exists but doesn't parse also
        // yields null.
        name = OfflineConfigStore.configFileName(name);
        String pathname = path + File.separator + name;
        File f = new File(pathname);
        if (!f.exists()) {
            Log.e("OfflineConfigStore", "getConfig error: file not exists.");
            return null;
        }

        return readConfig(f);
    }

    public OfflineConfig loadConfigByName(String fileName) {
        // Unlike getConfig, this takes the file name itself, as delivered by directory events.
        File file = getConfigFile(fileName);
        if (file == null) {
            return null;
        }

        return readConfig(file);
    }

    //监听配置文件的变化
    private class ConfigDirObserver extends FileObserver {

        public ConfigDirObserver(String path) {
            // CLOSE_WRITE rather than every modification, so a listener sees a file only after its
            // writer has closed it.
            super(path, CREATE | DELETE | CLOSE_WRITE);
        }

        @Override
        public void onEvent(int event, String path) {

            // The path here is the file name relative to the watched directory; events for other
            // files are dropped, and listener callbacks run on the FileObserver's own thread.
            if (!OfflineConfigStore.isConfigFileName(path)) {
                return;
            }

            if (event == FileObserver.CREATE) {        //文件、目录被创建
                if (listener != null) {
                    listener.onConfigCreated(path);
                }
            } else if (event == FileObserver.CLOSE_WRITE) {   //文件写入完成
                if (listener != null) {
                    listener.onConfigModified(path);
                }
            } else if (event == FileObserver.DELETE) {   //文件删除
                if (listener != null) {
                    listener.onConfigDeleted(path);
                }
            }
        }
    }
}
