/*
 * Buffers stats log lines in a plain-text store file under storePath and hands them to
 * StatsUploader as numbered upload files. insertLog appends one entry per call; once the store
 * file grows past the size limit, every file ending in store.txt is renamed into a free
 * upload_N.txt slot and an upload is started. The uploader works through one upload file at a
 * time: markUploading renames it to a .tmp name, then readContent, deleteFile and keepForResume
 * all act on that .tmp file. So markUploading must come first. Every method returns false, null or
 * an empty list when storePath is null.
 */
package com.fenreria.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class DiskLogCache implements StatsUploader.StatsStore {
    private static final String TAG = "Stats DiskLog";
    /**
     * Threshold in bytes. The test in insertLog is strictly greater-than, so the store file can
     * exceed it by the last appended entry before it rotates.
     */
    private static final long MAX_LOG_FILE_SIZE = 10240;

    private String storePath;

    private String logFilePath;

    /**
     * With shouldMix, all app keys share one store.txt. Otherwise each key gets its own
     * appKey_store.txt. Both names end in store.txt, so rotation picks up either form.
     */
    public DiskLogCache(boolean shouldMix, String appKey, String storePath) {
        this.storePath = storePath;
        if (shouldMix) {
            logFilePath = this.storePath + File.separator + "store.txt";
        } else {
            logFilePath = this.storePath + File.separator + appKey + "_" + "store.txt";
        }
    }

    /**
     * Matches every file whose name ends in store.txt, including other app keys' files in the same
     * directory. It does not filter on this instance's own logFilePath.
     */
    private List<File> listStoreFiles() {
        if (storePath == null) {
            return new ArrayList<>();
        }

        File file = new File(storePath);
        List<File> list = new ArrayList<>();
        if (file.exists()) {
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.getName().endsWith("store.txt")) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * The file goes to whichever slot nextUploadFile returns. That may be a slot freed by
     * discarding the oldest upload file.
     */
    private boolean moveToUpload(File file) {
        if (storePath == null) {
            return false;
        }

        if (file.exists()) {
            File uploadFile = nextUploadFile(storePath);
            if (file.renameTo(uploadFile)) {
                return true;
            }
        }
        return false;
    }

    private static boolean appendLine(File file, String content) {
        FileOutputStream fos = null;
        boolean res = false;
        try {
            fos = new FileOutputStream(file, true);  // append update file
            OutputStreamWriter streamWriter = new OutputStreamWriter(fos);
            // The newline is written only before an entry that follows existing content, so
            // entries are newline-separated, with no trailing newline after the last.
            if (file.length() != 0) {
                streamWriter.write("\n");
            }
            streamWriter.write(content);
            streamWriter.flush();
            streamWriter.close();
            res = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return res;
    }

    /**
     * Returns the first missing name among upload_0.txt to upload_19.txt. For example, if upload_0
     * and upload_1 exist, it returns upload_2.txt without creating it.
     */
    private static File nextUploadFile(String path) {
        String uploadFilePattern = "upload";
        File file = null;
        int fileMaxCount = 20;
        for (int i = 0; i < fileMaxCount; i++) {
            String name = String.format("%s_%d.txt", uploadFilePattern, i);
            file = new File(path + File.separator + name);
            if (file.exists()) {
                file = null;
            } else {
                break;
            }
        }

        // All 20 slots are taken. upload_0 is deleted, then upload_1 to upload_19 are each shifted
        // down one index. This frees upload_19.txt, which is returned, so the oldest pending data
        // is lost.
        if (file == null) {
            // if all files are exists, rotate files and remove first one
            String name = String.format("%s_%d.txt", uploadFilePattern, 0);
            file = new File(path + File.separator + name);
            file.delete();
            for (int i = 1; i < fileMaxCount; i++) {
                name = String.format("%s_%d.txt", uploadFilePattern, i);
                File sourceFile = new File(path + File.separator + name);
                name = String.format("%s_%d.txt", uploadFilePattern, i - 1);
                File targetFile = new File(path + File.separator + name);
                if (sourceFile.exists()) {
                    if (!sourceFile.renameTo(targetFile)) {
                        Log.e(TAG, "rename: " + sourceFile.getName() + " failed.");
                    }
                }
            }

            name = String.format("%s_%d.txt", uploadFilePattern, fileMaxCount - 1);
            file = new File(path + File.separator + name);
        }

        return file;
    }

    /**
     * The size check runs before the append. A file already over the limit is moved into an upload
     * slot first, and the new entry then starts a fresh store file. cacheType is not used here.
     */
    public boolean insertLog(int cacheType, String content) {
        if (storePath == null) {
            Log.e(TAG, "insertLog error: mStorePath is null");
            return false;
        }

        File file = new File(logFilePath);
        if (file.exists()) {
            long size = file.length();
            if (size > MAX_LOG_FILE_SIZE) {
                rotateStoreFiles();
                StatsUploader.startUpload();
            }
        }

        // If the rotation renamed the store file away, this path no longer exists, so an empty
        // file is created before appending.
        if (!file.exists() || file.isDirectory()) {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return appendLine(file, content);
    }

    /**
     * Puts an in-flight .tmp file back under its original upload name. If that rename fails, the
     * file goes to the next free or rotated upload slot instead, so its content stays listed for a
     * later upload.
     */
    @Override
    public boolean keepForResume(String fileName) {
        if (storePath == null) {
            return false;
        }

        String path = storePath + File.separator + fileName;
        File file = new File(path);
        File walFile = new File(path + ".tmp");
        boolean res = walFile.renameTo(file);
        if (!res) {
            File uploadFile = nextUploadFile(storePath);
            res = walFile.renameTo(uploadFile);
        }
        return res;
    }

    /**
     * Skips .tmp names so that files already claimed by markUploading are not listed again.
     */
    public List<String> listUploadFiles() {
        if (storePath == null) {
            return new ArrayList<>();
        }

        File file = new File(storePath);
        List<String> list = new ArrayList<>();
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith("upload") && !f.getName().endsWith(".tmp")) {
                        list.add(f.getName());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Claims an upload file by renaming it to name.tmp. The result tells the caller whether it got
     * the file.
     */
    @Override
    public boolean markUploading(String fileName) {
        if (storePath == null) {
            return false;
        }

        String path = storePath + File.separator + fileName;
        File file = new File(path);
        return file.renameTo(new File(path + ".tmp"));
    }

    /**
     * Reads the claimed .tmp copy using the platform default charset. On an I/O error it prints
     * the stack trace and returns null.
     */
    @Override
    public String readContent(String fileName) {
        if (storePath == null) {
            return null;
        }

        String path = storePath + File.separator + fileName;
        File file = new File(path + ".tmp");
        try {
            return FileUtils.readFileToString(file, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true if at least one store file was moved. Any exception stops the loop, is printed,
     * and leaves the result as it stood.
     */
    public boolean rotateStoreFiles() {
        if (storePath == null) {
            return false;
        }

        boolean res = false;
        try {
            for (File file : listStoreFiles()) {
                if (moveToUpload(file)) {
                    res = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Deletes only the claimed .tmp file, which is how an upload is finished.
     */
    @Override
    public boolean deleteFile(String fileName) {
        if (storePath == null) {
            return false;
        }

        String path = storePath + File.separator + fileName;
        File file = new File(path + ".tmp");
        return file.delete();
    }
}
