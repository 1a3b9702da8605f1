/*
 * Keeps permission bit masks per host and answers whether a URL's host carries given permission
 * bits. Lookups try each host variant of a URL and combine both tables' entries with OR. Updates
 * merge new bits into what the URL already has and store the result under its root domain, so bits
 * only accumulate.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class UrlPermissionCache {

  private final Map<String, Long> levelMap = new HashMap<>();
  private final Hashtable<String, Long> levelTable = new Hashtable<>();

  private UrlPermissionCache() {
  }

  private static UrlPermissionCache instance;

  public static UrlPermissionCache getInstance() {
    if (instance == null) {
      instance = new UrlPermissionCache();
    }

    return instance;
  }

  public long getLevel(String url) {
    try {
      // Variants are tried in the order DomainUtil returns them, and the first with a nonzero
      // level wins, e.g. 1 in the table and 2 in the map for one host give 3. A malformed URL
      // yields 0.
      for (String host : DomainUtil.getHostVariants(new URL(url))) {
        long level = 0;
        if (levelTable.containsKey(host)) {
          level = levelTable.get(host);
        }
        if (levelMap.containsKey(host)) {
          level |= levelMap.get(host);
        }
        if (level > 0) {
          return level;
        }
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return 0;
  }

  public void updateLevel(String url, long level) {
    if (TextUtils.isEmpty(url)) {
      return;
    }

    long pre = getLevel(url);
    // e.g. an existing level of 1 and a new level of 4 store 5 under the root domain.
    long after = pre | level;

    String rootDomain = DomainUtil.getRootDomain(url);
    if (rootDomain == null) {
      return;
    }

    putLevel(rootDomain, after);
  }

  public boolean isAllowedLocal(long permission, String url) {
    // Only URLs starting with "xblocal" are restricted. They pass when the low byte is fully set
    // or bit 2 is set, so permission 3 passes and 1 fails.
    if (url.startsWith("xblocal")) {
      if (PermissionFlags.isFullMask(permission)) {
        return true;
      } else if (PermissionFlags.hasFlag(permission, 2L)) {
        return true;
      } else if (PermissionFlags.hasFlag(permission, 1L)) {
        return false;
      }

      return false;
    }

    return true;
  }

  public boolean hasVisitPermission(String url, long permission) {
    long webLevel = UrlPermissionCache.getInstance().getLevel(url);

    // Every requested bit must be present in the URL's level, so a permission of 0 always passes.
    return PermissionFlags.hasFlag(webLevel, permission);
  }

  public void putLevel(String key, long level) {
    this.levelMap.put(key, level);
  }
}
