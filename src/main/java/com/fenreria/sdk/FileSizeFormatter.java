/*
 * Formats a byte count with 1024-based units, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
 */
package com.fenreria.sdk;

public class FileSizeFormatter {
  public static String formatSize(long size) {
    if (size < 1024) {
      return size + " B";
    }

    int exponent = (int) (Math.log(size) / Math.log(1024));
    String unit = "" + ("KMGTPE".charAt(exponent - 1));

    return String.format("%.1f %sB", size / Math.pow(1024, exponent), unit);
  }
}
