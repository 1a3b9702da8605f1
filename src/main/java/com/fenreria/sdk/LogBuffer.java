/*
 * Collects log lines in memory and hands them to the stats uploader in batches. appendEntry joins
 * lines with newlines, and once the buffer passes 10K characters it is archived as a flushed entry
 * and an upload is started. Entries then move between two maps: markUploading shifts a flushed
 * entry to pending, readContent and deleteFile act only on pending ones, and keepForResume returns
 * a pending entry to flushed.
 */
package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class LogBuffer implements StatsUploader.StatsStore {
    private StringBuffer buffer = new StringBuffer();
    private Hashtable<String, String> flushedEntries = new Hashtable<>();
    private Hashtable<String, String> pendingEntries = new Hashtable<>();

    public LogBuffer() {
    }

    private void appendLine(final String line) {
        if (buffer.length() > 0) {
            buffer.append("\n");
        }
        buffer.append(line);
    }

    public List<String> getKeys() {
        // Only flushed entries are listed; entries marked as uploading stay hidden until
        // keepForResume moves them back.
        Enumeration<String> keys = flushedEntries.keys();
        List<String> result = new ArrayList<>();
        while (keys.hasMoreElements()) {
            result.add(keys.nextElement());
        }
        return result;
    }

    public synchronized boolean appendEntry(int eventType, String content) {
        final long MAX_LOG_SIZE = 10 * 1024;        // 10K
        // The check runs before appending, so a batch can exceed 10K by the new line; a
        // 10,241-char buffer flushes, a 10,240-char one does not.
        if (buffer.length() > MAX_LOG_SIZE) {       // 大于10K时归档当前缓冲
            flushBuffer();
            StatsUploader.startUpload();
        }
        appendLine(content);
        return true;
    }

    @Override
    public boolean keepForResume(String key) {
        String text = pendingEntries.remove(key);
        if (text != null) {
            flushedEntries.put(key, text);
            return true;
        }
        return false;
    }

    public boolean flushBuffer() {
        if (buffer.length() <= 0) {
            return false;
        }
        String text = buffer.toString();
        buffer.delete(0, buffer.length());      // 清空 buffer
        // Key is the flush time in milliseconds plus the text length, e.g. 123456:5120; two
        // flushes in the same millisecond with equal length share a key and the later replaces the
        // earlier.
        String key = System.currentTimeMillis() + ":" + text.length();
        flushedEntries.put(key, text);
        return true;
    }

    @Override
    public boolean markUploading(String key) {
        String text = flushedEntries.remove(key);
        if (text != null) {
            pendingEntries.put(key, text);
            return true;
        }
        return false;
    }

    @Override
    public String readContent(String key) {
        return pendingEntries.get(key);
    }

    @Override
    public boolean deleteFile(String key) {
        return pendingEntries.remove(key) != null;
    }

}
