/*
 * Reads a JSON member as a string. It returns the default when the key is absent or getAsString
 * throws, such as for an object or an explicit JSON null.
 */
package com.fenreria.sdk;

import com.google.gson.JsonObject;

public class JsonStringUtils {
    public static String getStringOrDefault(JsonObject directive , String key , String defaultValue){
        if(!directive.has(key)){
            return defaultValue;
        }
        try {
            return directive.get(key).getAsString();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
