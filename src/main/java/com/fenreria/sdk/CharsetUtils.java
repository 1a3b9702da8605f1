package com.fenreria.sdk;

import java.nio.charset.Charset;

public class CharsetUtils {

    /**
     * @return the charset of that name, or the default charset for null
     */
    public static Charset toCharset(String charsetName) {
        return charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
    }
}
