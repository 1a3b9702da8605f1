/*
 * Helpers for reading streams fully into strings or bytes, writing strings, copying between
 * streams through a buffer, and closing without exceptions. None of the read or copy methods close
 * the streams they are given, so callers keep ownership of them.
 */
package com.fenreria.sdk;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtils {

  private static final int DEFAULT_BUF_SIZE = 4096;

  public static String readString(InputStream is, String encoding) throws IOException {
    return readStringWithCharset(is, CharsetUtils.toCharset(encoding));
  }

  public static String readStringWithCharset(InputStream is, Charset charset) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int count;
    byte[] bytes = new byte[1024];
    // Reads in 1 KB chunks until the stream reports its end, so the call blocks until the input is
    // exhausted.
    while ((count = is.read(bytes)) != -1) {
      buf.write(bytes, 0, count);
    }

    return buf.toString(charset.name());
  }

  public static byte[] readBytes(InputStream is) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The byte count returned by the copy is not needed, since the array length already gives it.
    copyStreamInt(is, output);

    return output.toByteArray();
  }

  public static String bytesToString(byte[] bytes, String encoding) {
    return new String(bytes, CharsetUtils.toCharset(encoding));
  }

  public static Charset defaultIfNull(Charset charset) {
    if (charset == null) {
      charset = Charset.defaultCharset();
    }
    return charset;
  }

  /**
   * Null is ignored and a close failure is swallowed, so this can run in cleanup code without
   * masking an earlier exception.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
      }
    }
  }

  public static void closeStream(OutputStream os) {
    closeQuietly(os);
  }

  public static void writeString(String data, OutputStream os, Charset charset) throws IOException {
    if (data != null) {
      // A null charset falls back to the platform default; null data writes nothing.
      byte[] bytes = data.getBytes(defaultIfNull(charset));
      os.write(bytes);
    }
  }

  public static int copyStreamInt(InputStream is, OutputStream os) throws IOException {
    long l = copyStreamLong(is, os);
    // A copy larger than Integer.MAX_VALUE still completes but reports -1 instead of an overflowed
    // int, e.g. 3,000,000,000 bytes gives -1.
    return l > Integer.MAX_VALUE ? -1 : (int) l;
  }

  public static long copyStreamLong(InputStream input, OutputStream output) throws IOException {
    return copyStreamBuffered(input, output, DEFAULT_BUF_SIZE);
  }

  public static long copyStreamBuffered(InputStream input, OutputStream output, int bufferSize) throws IOException {
    final byte[] buffer = new byte[bufferSize];
    return copyStream(input, output, buffer);
  }

  public static long copyStream(InputStream input, OutputStream output, final byte[] buffer) throws IOException {
    long count = 0;
    int n;
    // Counts only bytes actually read; a read returning 0 writes nothing and the loop reads again.
    while (-1 != (n = input.read(buffer))) {
      output.write(buffer, 0, n);
      count += n;
    }
    return count;
  }
}
