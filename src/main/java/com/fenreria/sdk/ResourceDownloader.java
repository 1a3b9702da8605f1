/*
 * Pulls the URLs of a page's scripts, images and stylesheet links from its html, resolved against
 * the page URL.
 */
package com.fenreria.sdk;

import android.webkit.URLUtil;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网页资源提取: 脚本、图片和样式表的地址
 */
public class ResourceDownloader {
    private static final Pattern TAG_PATTERN = Pattern.compile("<(script|img|link)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * An attribute must start the attribute text or follow whitespace, so data-src= is not taken;
     * the value stops at a quote, whitespace or >.
     */
    private static final Pattern SRC_PATTERN = Pattern.compile("(?:^|\\s)(src|href)\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the absolute http(s) URLs of the scripts, images and style sheets the page loads,
     * in page order. The body is decoded with charset, UTF-8 when null.
     */
    public static Set<String> extractResources(String pageUrl, byte[] body, String charset) {
        Set<String> result = new LinkedHashSet<>();
        String html = StreamUtils.bytesToString(body, charset != null ? charset : "utf-8");
        Matcher tag = TAG_PATTERN.matcher(html);
        while (tag.find()) {
            String name = tag.group(1).toLowerCase(Locale.ENGLISH);
            String attrs = tag.group(2);
            boolean link = name.equals("link");
            // A link tag counts when its attribute text contains stylesheet anywhere, for example
            // rel=stylesheet.
            if (link && !attrs.toLowerCase(Locale.ENGLISH).contains("stylesheet")) {
                continue;
            }
            Matcher attr = SRC_PATTERN.matcher(attrs);
            while (attr.find()) {
                if (attr.group(1).equalsIgnoreCase(link ? "href" : "src")) {
                    try {
                        String url = new URL(new URL(pageUrl), attr.group(2)).toString();
                        if (URLUtil.isNetworkUrl(url)) {
                            result.add(url);
                        }
                    } catch (Exception ignored) {
                    }
                    // Only the first src or href of a tag is used, even when that value was
                    // dropped.
                    break;
                }
            }
        }
        return result;
    }
}
