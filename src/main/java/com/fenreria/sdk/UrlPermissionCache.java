package com.fenreria.sdk;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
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
    String[] urls = null;
    try {
      urls = DomainUtil.getHostVariants(new URL(url));
      for (String host : urls) {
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
    Arrays.toString(urls);

    return 0;
  }

  public void updateLevel(String url, long level) {
    if (TextUtils.isEmpty(url)) {
      return;
    }

    long pre = getLevel(url);
    long after = pre | level;
    int change = after < pre ? -1 : after == pre ? 0 : 1;

    String rootDomain = DomainUtil.getRootDomain(url);
    if (rootDomain == null) {
      return;
    }

    putLevel(rootDomain, after);
  }

  public boolean isAllowedLocal(long permission, String url) {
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

    boolean result = PermissionFlags.hasFlag(webLevel, permission);
    String.format(Locale.ENGLISH,
        "hasVisitPermission, url: %s, permission: %d, webLevel: %d, result: %s",
        url, permission, webLevel, result);
    return result;
  }

  public void putLevel(String key, long level) {
    this.levelMap.put(key, level);
    String levels = "levels: " + this.levelMap;
  }
}
