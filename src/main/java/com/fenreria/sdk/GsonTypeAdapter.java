/*
 * Converts AdvertData subclasses to and from JSON, picking the concrete class from the "type"
 * member through a registry. The ad's creative object is then filled from its "admnative" member.
 * The creative class is chosen by style id through AdStyleRegistry, and fields marked with
 * AdAssetId are filled from the matching entries in the creative's asset list. Serialization
 * writes the same shape back, so its output can be read again by deserialize.
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.AdAssetId;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

class GsonTypeAdapter implements JsonSerializer<AdvertData>, JsonDeserializer<AdvertData> {

    /**
     * Maps a type string to the class to bind. Only "ssp" is registered by default, and
     * registerType can add or replace entries.
     */
    private Map<String, Class<? extends AdvertData>> typeMap = new HashMap<>();

    public GsonTypeAdapter() {
        registerType("ssp", SspAdvertData.class);
    }

    @Override
    public AdvertData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) return null;

        JsonObject converted = json.getAsJsonObject();
        JsonElement typeElement = converted.get("type");

        String typeString = typeElement.getAsString();
        // A fresh Gson with no adapters binds the concrete class, so it never re-enters this
        // adapter. The naming policy maps a field such as styleId to the key style_id.
        GsonBuilder builder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = builder.create();
        Class<? extends AdvertData> adClass = typeMap.get(typeString);
        if (adClass != null) {
            AdvertData bean = gson.fromJson(converted, adClass);
            // For "sdk" ads the creative is attached only when default_ad is true. If
            // default_ad_styleid is present, it overrides the bean's own style id when the
            // creative class is chosen.
            if ("sdk".equals(typeString)) {
                JsonElement defaultFlag = converted.get("default_ad");
                JsonElement defaultStyleId = converted.get("default_ad_styleid");
                boolean isDefault = defaultFlag == null ? false : defaultFlag.getAsBoolean();
                String styleIdForDefault = defaultStyleId == null ? null : defaultStyleId.getAsString();
                if (!isDefault) { // ignore default fallback ad
                    return bean;
                }

                String styleId = styleIdForDefault == null? bean.getStyleId() : styleIdForDefault;
                AdObject adObject = parseAdmNative(gson, converted.get("admnative"), styleId);
                bean.setAdObject(adObject);
                return bean;
            }

            // Other types always parse admnative using the bean's style id. If the member is
            // absent, the ad object stays null.
            JsonElement jsonElement = converted.get("admnative");
            AdObject adObject = parseAdmNative(gson, jsonElement, bean.getStyleId());
            bean.setAdObject(adObject);

            return bean;
        }

        return null;
    }

    private static AdObject parseAdmNative(Gson gson, JsonElement jsonElement, String styleId) {
        if (jsonElement == null) {
            return null;
        }

        Class structure = AdStyleRegistry.getStructureClass(styleId);
        if (structure == null) {
            return null;
        }

        AdObject adObject = (AdObject) gson.fromJson(jsonElement, structure);

        // 注入admNative资源字段，反解json到数据结构中对应的字段去
        Map<Integer, JsonObject> assetMap = new HashMap<>();
        // When two assets share an id, the later entry wins.
        if (adObject.getAssets() != null) {
            for (AdAsset asset : adObject.getAssets()) {
                assetMap.put(asset.getAssetId(), asset.getAssetData());
            }
        }
        // getDeclaredFields covers only fields declared on the structure class itself, not
        // inherited ones.
        Field[] fields = structure.getDeclaredFields();
        for (Field f : fields) {
            AdAssetId annotation = f.getAnnotation(AdAssetId.class);
            if (annotation != null) {
                // An asset id with no matching entry yields a null JsonObject, which Gson turns
                // into null, so the field is cleared.
                JsonObject fieldData = assetMap.get(annotation.id());
                Object obj = gson.fromJson(fieldData, f.getType());
                try {
                    f.setAccessible(true);
                    f.set(adObject, obj);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return adObject;
    }

    @Override
    public JsonElement serialize(AdvertData advertData, Type typeOfT, JsonSerializationContext context) {
        GsonBuilder builder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = builder.create();
        JsonObject obj = gson.toJsonTree(advertData).getAsJsonObject();

        // admnative is added after the bean's own fields, so the creative object is always written
        // under that key and replaces any same-named property.
        obj.add("admnative", gson.toJsonTree(advertData.getAdObject()));
        return obj;
    }

    public void registerType(String type, Class<? extends AdvertData> clz) {
        typeMap.put(type, clz);
    }
}
