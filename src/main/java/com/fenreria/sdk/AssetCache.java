/*
 * Keeps downloaded asset files in one directory under the app cache, named by a hash of their
 * source URL. A caller moves a finished download in with adopt, which then runs evict to hold the
 * folder near 150 MB by deleting the least recently modified files. getFile looks a URL up and
 * refreshes the hit's modification time, so eviction treats it as recently used. The directory
 * path is a static field set once by the first getInstance call.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class AssetCache {
    private static AssetCache instance;
    private static String cacheDir;

    /**
     * Falls back to the external cache directory when getCacheDir returns null; mkdir creates only
     * the last path segment, not missing parents.
     */
    private AssetCache(Context context) {
        if (context.getCacheDir() != null) {
            cacheDir = context.getCacheDir() + File.separator + "adflyassets";
        } else {
            cacheDir = context.getExternalCacheDir() + File.separator + "adflyassets";
        }

        File cache = new File(cacheDir);
        if (!cache.exists()) {
            cache.mkdir();
        }
    }

    public static synchronized AssetCache getInstance(Context context) {
        if (instance == null) {
            synchronized (AssetCache.class) {
                if (instance == null) {
                    instance = new AssetCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * The name is the hexadecimal String.hashCode of the URL followed by UrlFileExtension's
     * result, so two URLs with equal hash and extension map to the same file.
     */
    public static String fileNameFor(String url) {
        String base = Integer.toHexString(url.hashCode());
        String ext = UrlFileExtension.getExtension(url);
        return base + ext;
    }

    public File adopt(String url, File source) {
        String fileName = fileNameFor(url);
        String path = cacheDir + File.separator + fileName;
        File target = new File(path);
        // The existing target is deleted first because File.renameTo may fail when the destination
        // already exists.
        if (target.exists()) {
            target.delete();
        }
        // When the rename fails, for example across filesystems, the source stays where it was and
        // null is returned.
        if (source.renameTo(target)) {
            this.evict();
            return target;
        } else {
            return null;
        }
    }

    public synchronized void evict() {
        File dir = new File(cacheDir);
        File[] files = dir.listFiles();
        if (files == null)
            return ;

        // 150M
        int cacheSize = 0;
        for (int i = 0; i < files.length; i++) {
            cacheSize += files[i].length();
        }
        // 150 * 1024 * 1024 = 157,286,400 bytes; at or below that total nothing is removed.
        if (cacheSize <= 150 * 1024 * 1024) {
            return ;
        }

        // Removes 40% of the files plus one, oldest first: with 10 files, count = (int)(4.0 + 1) =
        // 5.
        int count = (int)(files.length * 0.4 + 1);
        Arrays.sort(files, new LastModifiedComparator());
        int i = 0;
        while (i < count) {
            files[i].delete();
            i++;
        }
    }

    private synchronized void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public File getFile(String url) {
        String fileName = fileNameFor(url);
        String path = cacheDir + File.separator + fileName;

        File cached = new File(path);
        if (cached.exists()) {
            // Refreshing the modification time on each hit is what makes evict's oldest-first
            // order approximate least recently used.
            touch(cached);
            return cached;
        }

        return null;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Orders files by ascending lastModified, so after sorting, index 0 is the oldest file.
     */
    private static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            if (a.lastModified() > b.lastModified()) {
                return 1;
            } else if (a.lastModified() == b.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}
