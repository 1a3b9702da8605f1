/*
 * File read and write helpers: openOutputStream and openInputStream check the target before
 * opening it. The string and byte writers are overload chains that convert a charset name or a
 * CharSequence and end in one method that opens, writes and closes the stream. readFileToString
 * resolves the charset through CharsetUtils and falls back to the platform default for null.
 * sizeOf walks a directory tree recursively and sums file lengths.
 */
package com.fenreria.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class FileUtils {
    /**
     * An existing file must be a writable non-directory; for a new file, missing parent
     * directories are created first. append selects whether bytes go to the end or replace the
     * content.
     */
    public static FileOutputStream openOutputStream(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }

            if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();

            if (parent != null) {
                // mkdirs returns false when the parent already exists, so the isDirectory check
                // keeps that case from throwing.
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Directory '" + parent + "' could not be created");
                }
            }
        }

        return new FileOutputStream(file, append);
    }

    public static String readFileToString(File file, String charsetStr) throws IOException {
        Charset charset = CharsetUtils.toCharset(charsetStr);
        return readFileToString(file, charset);
    }

    public static String readFileToString(File file, Charset charset) throws IOException {
        try (InputStream inputStream = openInputStream(file)) {
            // try-with-resources closes the stream even when reading throws.
            return StreamUtils.readStringWithCharset(inputStream, orDefault(charset));
        }
    }

    /**
     * A null charset maps to Charset.defaultCharset().
     */
    public static Charset orDefault(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

    public static void writeString(File file, CharSequence data, String charsetStr) throws IOException {
        writeString(file, data, charsetStr, false);
    }

    public static void writeString(File file, CharSequence data, String charsetStr, boolean append) throws IOException {
        Charset charset = CharsetUtils.toCharset(charsetStr);
        writeString(file, data, charset, append);
    }

    public static void writeString(File file, CharSequence data, Charset charset, boolean append) throws IOException {
        // A null CharSequence is passed on as a null String.
        String str = data == null ? null : data.toString();
        writeString(file, str, charset, append);
    }

    public static void writeString(File file, String data, String charsetStr, boolean append) throws IOException {
        Charset charset = CharsetUtils.toCharset(charsetStr);
        writeString(file, data, charset, append);
    }

    public static void writeString(File file, String data, Charset charset, boolean append) throws IOException {
        FileOutputStream out = null;
        try {
            out = openOutputStream(file, append);
            StreamUtils.writeString(data, out, charset);
            // Closing inside the try lets a failing close surface as IOException; the finally call
            // closes the stream on the error path.
            out.close();
        } finally {
            StreamUtils.closeStream(out);
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        writeBytes(file, data, false);
    }

    /**
     * Writes count bytes starting at data[offset]; an out-of-range offset and count make the write
     * throw.
     */
    public static void writeBytes(File file, byte[] data, int offset, int count, boolean append) throws IOException {
        FileOutputStream out = null;
        try {
            out = openOutputStream(file, append);
            out.write(data, offset, count);
            out.close();
        } finally {
            StreamUtils.closeStream(out);
        }
    }

    public static void writeBytes(File file, byte[] data, boolean append) throws IOException {
        // data must not be null because its length is read here.
        writeBytes(file, data, 0, data.length, append);
    }

    /**
     * Throws FileNotFoundException for a missing path and IOException for a directory or an
     * unreadable file, so callers can tell absence apart from other failures.
     */
    public static FileInputStream openInputStream(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }

        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }

        if (!file.canRead()) {
            throw new IOException("File '" + file + "' cannot be read");
        }

        return new FileInputStream(file);
    }

    /**
     * Returns the total size of the given directory; throws if it is missing or not a directory.
     */
    public static long sizeOf(File file) {
        checkDirectory(file);
        return sizeOfDirectory(file);
    }

    private static void checkDirectory(File directory) {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }
    }

    private static long sizeOfDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) { // null if the directory cannot be listed
            return 0L;
        }
        long size = 0;

        for (File file : files) {
            size += sizeOfEntry(file);
            // A negative sum means the long overflowed, so summing stops and that negative value
            // is returned.
            if (size < 0) {
                break;
            }
        }

        return size;
    }

    /**
     * Directories recurse through sizeOfDirectory; files contribute their length.
     */
    private static long sizeOfEntry(File entry) {
        if (entry.isDirectory()) {
            return sizeOfDirectory(entry);
        }
        return entry.length();
    }
}
