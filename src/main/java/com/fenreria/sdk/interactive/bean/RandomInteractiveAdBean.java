package com.fenreria.sdk.interactive.bean;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The answer of an interactive ad query: its "data" as the server sent it.
 */
public class RandomInteractiveAdBean {
    @SerializedName("data")
    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
