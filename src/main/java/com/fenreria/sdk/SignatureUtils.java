package com.fenreria.sdk;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class SignatureUtils {

    /**
     * Signs request params: the params (appSecret among them) sorted by key, joined as
     * {@code k1=v1&k2=v2}, SHA-256 over its UTF-8 bytes, as lowercase hex.
     */
    public static String sign(Map params) throws DigestException {
        StringBuilder joined = new StringBuilder();
        for (Object entry : new TreeMap<Object, Object>(params).entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(pair.getKey()).append('=').append(pair.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new DigestException(e.getMessage());
        }
    }
}
