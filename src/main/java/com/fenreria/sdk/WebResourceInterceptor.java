/*
 * Supplies WebView with resource responses from a page cache or a proxy loader instead of the
 * network. The main document is recognized when the request URL matches the page URL. It comes
 * from CacheManager when both a cached flag and a lock exist, otherwise from ProxyLoader if the
 * proxy is enabled. Other resources come from ProxyLoader, keyed by page. Returning null lets
 * WebView load the resource itself. Headers and MIME type are rebuilt from the remote response and
 * the URL.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebResourceInterceptor {

  private static WebResourceResponse buildResponse(final Context context, String url,
                                                   String pageUrl,
                                                   final Map<String, String> requestHeaders,
                                                   boolean enableProxy) {
    InputStream dataStream = null;

    if (DomainUtil.isSameUrl(url, pageUrl)) {
      Boolean success = CacheManager.getInstance().getCachedFlag(pageUrl);
      final Object lock = CacheManager.getInstance().getCachedValue(pageUrl);
      // If either cache entry is missing and the proxy is off, the stream stays null and so does
      // the response.
      if (success == null || lock == null) {
        if (enableProxy) {
          dataStream = ProxyLoader.getInstance(context).load(url, requestHeaders, enableProxy);
        }
      } else {
        // While the cached flag is still false, the thread waits up to 3 seconds on the lock. It
        // then takes whatever stream the cache holds, which may be null.
        synchronized (lock) {
          if (Boolean.FALSE.equals(CacheManager.getInstance().getCachedFlag(pageUrl))) {
            try {
              lock.wait(3000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        dataStream = CacheManager.getInstance().popStream(pageUrl);
      }
    } else {
      dataStream = ProxyLoader.getInstance(context).loadResource(pageUrl, url);
    }

    if (dataStream == null) {
      return null;
    }

    // inherit remote server headers
    Map<String, String> responseHeaders = new HashMap<>();
    Map<String, List<String>> remoteHeaders = ProxyLoader.getInstance(context).getResponseHeaders(url);
    // Headers come from ProxyLoader first, otherwise from a cached stream that carries its own
    // headers.
    if (remoteHeaders == null && dataStream instanceof WebResourceCache.BufferedSourceStream) {
      remoteHeaders = ((WebResourceCache.BufferedSourceStream) dataStream).getHeaders();
    }

    if (remoteHeaders != null) {
      for (Map.Entry<String, List<String>> next : remoteHeaders.entrySet()) {
        String headerName = next.getKey();
        List<String> headerValues = next.getValue();
        if (headerValues == null) {
          continue;
        }

        // Only the first value of each header is kept; an empty list gives "" and a null list is
        // skipped.
        responseHeaders.put(headerName, headerValues.size() > 0 ? headerValues.get(0) : "");
      }
    }

    String mimeType, encoding = "utf-8";
    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));

    if (TextUtils.isEmpty(mimeType)) {
      for (Map.Entry<String, String> next : responseHeaders.entrySet()) {
        if ("Content-Type".equalsIgnoreCase(next.getKey())) {
          mimeType = next.getValue();
          // Parameters after ";" are dropped, e.g. "text/html; charset=utf-8" becomes "text/html".
          // If the remaining part still contains charset, it is discarded.
          if (mimeType != null && mimeType.contains(";")) {
            mimeType = mimeType.substring(0, mimeType.indexOf(";"));
            if (mimeType.contains("charset")) {
              mimeType = null;
            }
          }
          break;
        }
      }
    }

    // The main document defaults to text/html when no type was found; other resources may pass a
    // null MIME type.
    if (TextUtils.isEmpty(mimeType) && DomainUtil.isSameUrl(url, pageUrl)) {
      mimeType = "text/html";
    }

    // The constructor with status and headers exists from API 21, so older releases get only type,
    // encoding and stream. Encoding is always utf-8, whatever the headers say.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new WebResourceResponse(mimeType, encoding, 200, "ok", responseHeaders, dataStream);
    } else {
      return new WebResourceResponse(mimeType, encoding, dataStream);
    }
  }

  public static WebResourceResponse shouldInterceptRequest(final WebView view, final String url,
                                                           String pageUrl, boolean enableProxy) {
    Context context = view.getContext();
    // The request headers passed on are always empty, so proxy loads from here carry none from
    // WebView.
    final Map<String, String> headers = new HashMap<>();
    return buildResponse(context, url, pageUrl, headers, enableProxy);
  }
}
