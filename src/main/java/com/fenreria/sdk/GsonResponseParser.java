/*
 * Converts a parsed JSON tree into an instance of T, optionally walking down a chain of object
 * keys first. It uses one shared Gson with snake_case field naming and a custom AdvertData
 * adapter. Every failure inside the try surfaces as JsonParseException.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class GsonResponseParser<T> implements JsonMapper<T> {
    public static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).registerTypeAdapter(AdvertData.class, new GsonTypeAdapter()).create();
    private final Class<T> type;
    private final String[] path;

    public GsonResponseParser(Class<T> type) {
        this(type, new String[0]);
    }

    public GsonResponseParser(Class<T> type, String... path) {
        this.type = type;
        this.path = path;
    }

    @Override
    public T parse(JsonElement element) {
        JsonElement target = element;
        if (this.path != null && this.path.length > 0) {
            for (String key : this.path) {
                // With path {"data","item"}, the input {"data":{"item":{...}}} yields the inner
                // object. A missing intermediate key throws NullPointerException outside the try.
                // A missing last key leaves null, which Gson turns into a null result and so into
                // the error below.
                target = target.getAsJsonObject().get(key);
            }
        }

        try {
            T obj = gson.fromJson(target, this.type);
            if (obj == null) {
                Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
                // The message prints the whole input element, not only the walked target. The
                // catch below rethrows it with the same message.
                throw new JsonParseException("json parse error: \n" + prettyGson.toJson(element));
            } else {
                return obj;
            }
        } catch (Exception e) {
            throw new JsonParseException(e.getMessage());
        }
    }
}
