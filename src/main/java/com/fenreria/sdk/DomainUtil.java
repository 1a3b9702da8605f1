/*
 * Static URL helpers for comparing, splitting and trimming URLs. isSameUrl decodes both strings,
 * parses them as java.net.URL and compares fragment, query, scheme, path without one trailing
 * slash, effective port and host, treating null and empty parts as equal through equalsNullable.
 * The host helpers split on dots to build either a root domain or every dotted suffix, and they
 * return IPv4-shaped hosts unchanged.
 */
package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * URL帮助类
 *
 */
public class DomainUtil {

    /**
     * Labels that extractRootDomain keeps climbing past. 'x.info.org' yields '.x.info.org' because
     * 'info' is listed, while 'a.b.com' stops at '.b.com'.
     */
    private static final Set<String> TOP_LEVEL_DOMAINS = new HashSet<>(Arrays.asList(
            "com", "org", "net", "edu", "gov", "mil", "aero", "biz", "coop", "info", "museum", "name", "pro"));
    private static Pattern IP_PATTERN = Pattern.compile("(\\d{1,3}\\.){3}(\\d{1,3})");

    /**
     * Decodes with the platform default charset. Any exception leaves the input as is, so a
     * malformed escape such as '%zz', or a null input, comes back unchanged.
     */
    public static String urlDecode(String url) {
        try {
            url = URLDecoder.decode(url);
        } catch (Exception ignored) { }
        return url;
    }

    /**
     * Walks the labels right to left, prepending each with a dot, and stops after adding the first
     * label not in TOP_LEVEL_DOMAINS. A single-label host such as 'localhost' becomes
     * '.localhost'.
     */
    private static String extractRootDomain(URI uri) {
        String host = uri.getHost();
        if (IP_PATTERN.matcher(host).matches()) {
            // This is IP address
            return host;
        }
        String[] parts = host.split("\\.");
        if (parts.length < 2) {
            return "." + host;
        }
        StringBuilder domain = new StringBuilder();
        domain.insert(0, parts[parts.length - 1]);
        domain.insert(0, ".");
        for (int i = parts.length - 2; i >= 0; i--) {
            String part = parts[i];
            domain.insert(0, part);
            domain.insert(0, ".");

            if (!TOP_LEVEL_DOMAINS.contains(part)) {
                break;
            }
        }
        return domain.toString();
    }

    public static boolean isSameUrl(String url1, String url2) {
        if (equalsNullable(url1, url2)) {
            return true;
        }

        if (url1 == null) {
            return false;
        }

        if (url2 == null) {
            return false;
        }

        URL u1;
        URL u2;
        try {
            u1 = new URL(urlDecode(url1));
            u2 = new URL(urlDecode(url2));
        } catch (MalformedURLException ignored) {
            return false;
        }

        if (!equalsNullable(u1.getRef(), u2.getRef())) {
            return false;
        }

        if (!equalsNullable(u1.getQuery(), u2.getQuery())) {
            return false;
        }

        if (!isSameEndpoint(u1, u2)) {
            return false;
        }

        return true;
    }

    private static boolean isSameHost(URL u1, URL u2) {
        if (u1.getHost() != null && u2.getHost() != null) {
            return u1.getHost().equalsIgnoreCase(u2.getHost());
        } else {
            return u1.getHost() == null && u2.getHost() == null;
        }
    }

    /**
     * 获取host的所有节点
     *
     * http://m.github.com/gsd/mmr => .m.github.com, .github.com, .com
     */
    public static String[] getHostVariants(URL url) {
        String host = url.getHost();
        if (IP_PATTERN.matcher(host).matches()) {
            // This is IP address
            return new String[] { host };
        }
        String[] hosts = host.split("\\.");
        List<String> hostsList = new ArrayList<>();
        for (int i = 0; i < hosts.length; i++) {
            if (i == 0 && "www".equals(hosts[i])) {
                continue;
            }
            StringBuilder sHost = new StringBuilder();
            for (int j = i; j < hosts.length; j++) {
                sHost.append(".").append(hosts[j]);
            }
            hostsList.add(sHost.toString());
        }
        return hostsList.toArray(new String[hostsList.size()]);
    }

    /**
     * Removes only one trailing '/', so 'h/p//' becomes 'h/p/'.
     */
    public static String stripTrailingSlash(String url) {
        if (url == null) {
            return url;
        }
        int pos = url.lastIndexOf("/");
        if (pos >= 0 && pos == url.length() - 1) {
            return url.substring(0, url.lastIndexOf("/"));
        }
        return url;
    }

    /**
     * Treats null and '' as the same value, so ('', null) is true but ('a', null) is false.
     */
    private static boolean equalsNullable(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }

        if (s1 != null && s1.equals(s2)) {
            return true;
        }

        int s1Len = s1 != null ? s1.length() : 0;
        int s2Len = s2 != null ? s2.length() : 0;
        return s1Len == 0 && s2Len == 0;
    }

    private static boolean isSameEndpoint(URL u1, URL u2) {
        if (u1.getProtocol() != u2.getProtocol()) {
            if (u1.getProtocol() == null
                    || !u1.getProtocol().equalsIgnoreCase(u2.getProtocol())) {
                return false;
            }
        }

        String u1Path = stripTrailingSlash(u1.getPath());
        String u2Path = stripTrailingSlash(u2.getPath());
        if (u1Path != u2Path) {
            if (u1Path == null
                    || !u1Path.equals(u2Path)) {
                return false;
            }
        }

        int u1Port = u1.getPort() != -1 ? u1.getPort() : u1.getDefaultPort();
        int u2Port = u2.getPort() != -1 ? u2.getPort() : u2.getDefaultPort();
        if (u1Port != u2Port) {
            return false;
        }

        if (!isSameHost(u1, u2)) {
            return false;
        }

        return true;
    }

    /**
     * 获取URL的源
     */
    public static String getOrigin(String url) {
        try {
            String host = new URL(url).getHost();
            if (host != null) {
                int hostStart = url.indexOf(host) + host.length();
                int end = hostStart;
                while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
                    end++;
                }
                if (end >= 0 && end <= url.length()) {
                    return url.substring(0, end);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取顶级域名
     */
    public static String getRootDomain(String url) {
        if (url == null) {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return null;
        }
        try {
            return extractRootDomain(new URI(url));
        } catch (URISyntaxException ignored) { }
        return null;
    }

    /**
     * 去掉URL中query的部分
     */
    public static String stripQuery(String url) {
        if (url == null) {
            return url;
        }
        int pos = url.indexOf("?");
        if (pos > 0) {
            return url.substring(0, pos);
        }
        return url;
    }
}
