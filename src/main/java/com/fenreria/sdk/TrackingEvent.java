/*
 * Base for analytics events: subclasses name a module and an event, and toJsonObject wraps them
 * with the creation time and the subclass fields.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class TrackingEvent {
    public static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public abstract String getModuleName();

    public abstract String getEventName();

    /**
     * Being transient keeps the timestamp out of the data payload; it is taken when the event
     * object is constructed.
     */
    private final transient long createdAtMs = System.currentTimeMillis();

    public JsonElement toJsonObject() {
        JsonObject obj = new JsonObject();
        obj.addProperty("module", getModuleName());
        obj.addProperty("event", getEventName());
        obj.addProperty("eventMs", createdAtMs);
        // data holds the subclass fields as a JSON string, not a nested object, so a consumer has
        // to parse it a second time.
        obj.addProperty("data", gson.toJsonTree(this).toString());
        return obj;
    }
}
