/*
 * Maps URLs to files in an offlineweb folder under the app cache directory, and measures, looks
 * up, touches and deletes those files. A cached file's name is the hex hashCode of the URL,
 * optionally with its query stripped, plus the extension from UrlFileExtension. Code that writes
 * files and code that looks them up must therefore build names the same way.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

public class OfflineCache {

    public static long getCacheSize(Context context) {
        return getDirSize(getOfflineDir(context));
    }

    public static long getDirSize(String dirPath) {
        if (dirPath == null) {
          return 0;
        }
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        return FileUtils.sizeOf(dir);
    }

    public static String getCachedFilePath(Context context, String url, boolean ignoreQuery) {
        String cacheDir = getOfflineDir(context);
        return resolveCachedFilePath(cacheDir, url, ignoreQuery);
    }

    public static String resolveCachedFilePath(String cacheDir, String url, boolean ignoreQuery) {
        String cacheFileName = buildCacheFileName(url, ignoreQuery);
        File cacheFile = new File(cacheDir, cacheFileName);
        if (cacheFile.exists()) {
            return cacheFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Example: a target whose hashCode is 255, with an extension of ".js", is named "ff.js".
     * Distinct URLs with equal hashes map to the same file.
     */
    public static String buildCacheFileName(String url, boolean ignoreQuery) {
        String target =  ignoreQuery ? DomainUtil.stripQuery(url) : url;
        return Integer.toHexString(target.hashCode()) + UrlFileExtension.getExtension(target);
    }

    /**
     * The method is synchronized on the OfflineCache class, so concurrent touches run one at a
     * time.
     */
    public static synchronized void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public static boolean deleteCachedFile(Context context, String fileName) {
        String cacheDir = getOfflineDir(context);
        File cacheFile = new File(cacheDir, fileName);
        if (cacheFile.exists()) {
            return cacheFile.delete();
        }
        return false;
    }

    /**
     * Falls back to the external cache dir when getCacheDir returns null. Returns null if the
     * folder is missing and mkdir fails; mkdir does not create missing parents.
     */
    public static String getOfflineDir(Context context) {
        String path = (context.getCacheDir() != null)
                ? context.getCacheDir() + File.separator + "offlineweb"
                : context.getExternalCacheDir() + File.separator + "offlineweb";

        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                path = null;
            }
        }
        return path;
    }

    /**
     * Orders files by lastModified, so sorting puts the least recently modified first.
     */
    public static class FileTimeComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return 1;
            } else if (f1.lastModified() == f2.lastModified()) {
                return 0;
            }
            return -1;
        }
    }
}
