/*
 * Describes one ad read from JSON through the @SerializedName keys, and carries it across Android
 * boundaries as a Parcelable. writeToParcel and the Parcel constructor handle the same fields in
 * the same order. The nested ImpTracker, AdvertConfig, AppExt and EntryStat do the same for their
 * own fields. extra travels as JSON text and is parsed again on read. adObject is skipped by Gson
 * but is still parcelled.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdvertData implements Parcelable {
    @SerializedName("impid")
    String impId;

    @SerializedName("styleid")
    String styleId;

    @SerializedName("type")
    String type;

    @SerializedName("order_id")
    String orderId;

    @SerializedName("sid")
    String sessionId;

    @SerializedName("crid")
    String creativeId;

    @SerializedName("click_id")
    String clickId;

    @SerializedName("source")
    String source;

    @SerializedName("bill_type")
    String billType;

    /**
     * Primitive long, so an absent key leaves 0.
     */
    @SerializedName("landing_page_version")
    long landingPageVersion;

    /**
     * Free-form Gson tree; it is not Parcelable, so the parcel code turns it into a string.
     */
    @SerializedName("extra")
    JsonObject extra;

    /**
     * Each entry carries its own rate and time thresholds and its own URL list.
     */
    @SerializedName("imptrackers")
    ImpTracker[] impTrackers;

    @SerializedName("clicktrackers")
    String[] clickTrackers;

    @SerializedName("config")
    AdvertConfig config;

    @SerializedName("app_ext")
    AppExt appExt;

    @SerializedName("entry_stat")
    EntryStat entryStat;

    /**
     * transient keeps Gson from reading or writing this field; it is set only through setAdObject
     * yet is still written as the last parcel item.
     */
    transient AdObject adObject;

    public AdvertData() {

    }

    public AdObject getAdObject() {
        return adObject;
    }

    public void setAdObject(AdObject data) {
        adObject = data;
    }

    public AppExt getAppExt() {
        return appExt;
    }

    public String getBillType() {
        return billType;
    }

    public String getClickId() {
        return clickId;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    public AdvertConfig getConfig() {
        return config;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public EntryStat getEntryStat() {
        return entryStat;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public String getImpId() {
        return impId;
    }

    public ImpTracker[] getImpTrackers() {
        return impTrackers;
    }

    public  long getLandingPageVersion() {
        return landingPageVersion;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSource() {
        return source;
    }

    public String getStyleId() {
        return styleId;
    }

    public String getType() {
        return type;
    }

    /**
     * Always returns true without checking any field.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints array elements through their own toString. AdvertConfig and
        // AppExt do not override toString, so they print as default object text.
        return "AdvertData(impid=" + this.getImpId()
                + ", styleId=" + this.getStyleId()
                + ", type=" + this.getType()
                + ", orderId=" + this.getOrderId()
                + ", sid=" + this.getSessionId()
                + ", crid=" + this.getCreativeId()
                + ", clickId=" + this.getClickId()
                + ", source=" + this.getSource()
                + ", billType=" + this.getBillType()
                + ", landingPageVersion=" + this.getLandingPageVersion()
                + ", extra=" + this.getExtra()
                + ", imptrackers=" + Arrays.deepToString(this.getImpTrackers())
                + ", clickTrackers=" + Arrays.deepToString(this.getClickTrackers())
                + ", config=" + this.getConfig()
                + ", appExt=" + this.getAppExt()
                + ", entryStat=" + this.getEntryStat()
                + ", adObject=" + this.getAdObject()
                + ")";
    }

    /**
     * Must read in exactly the order writeToParcel writes; if one side changes without the other,
     * every later value lands in the wrong field.
     */
    protected AdvertData(Parcel in) {
        impId = in.readString();
        styleId = in.readString();
        type = in.readString();
        orderId = in.readString();
        sessionId = in.readString();
        creativeId = in.readString();
        clickId = in.readString();
        source = in.readString();
        billType = in.readString();
        landingPageVersion = in.readLong();
        String extraJson = in.readString();
        // A null extra was written as a null string, so it reads back as null and parsing is
        // skipped.
        if (extraJson != null) {
            extra = (new GsonBuilder().create()).fromJson(extraJson, JsonObject.class);
        }
        // Pairs with writeTypedArray and uses ImpTracker.CREATOR to rebuild each element; a null
        // array comes back null.
        impTrackers = in.createTypedArray(ImpTracker.CREATOR);
        clickTrackers = in.createStringArray();
        // Each readParcelable pairs with a writeParcelable below, which records the class name
        // before the contents. The nested class's loader is passed so that name can be resolved,
        // and a null written there reads back as null.
        config = in.readParcelable(AdvertConfig.class.getClassLoader());
        appExt = in.readParcelable(AppExt.class.getClassLoader());
        entryStat = in.readParcelable(EntryStat.class.getClassLoader());
        adObject = in.readParcelable(AdObject.class.getClassLoader());
    }

    /**
     * Impression-tracking entry from the imptrackers array: a minimum rate, two int time settings
     * and a URL list, all keyed by snake_case names.
     */
    public static class ImpTracker implements Parcelable {
        @SerializedName("imp_min_rate")
        private float impMinRate;

        @SerializedName("imp_min_time")
        private int impMinTime;

        @SerializedName("imp_dup_time")
        private int impDupTime;

        @SerializedName("urls")
        private String[] urls;

        public ImpTracker() {
        }

        public int getImpDupTime() {
            return impDupTime;
        }

        public float getImpMinRate() {
            return impMinRate;
        }

        public int getImpMinTime() {
            return impMinTime;
        }

        public String[] getUrls() {
            return urls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AdvertData.AdImpTracker(impMinRate=" + this.getImpMinRate()
                    + ", impMinTime=" + this.getImpMinTime()
                    + ", impDupTime=" + this.getImpDupTime()
                    + ", urls=" + Arrays.deepToString(this.getUrls())
                    + ")";
        }

        /**
         * Reads float, int, int and string array, the same order as writeToParcel in this class.
         */
        protected ImpTracker(Parcel in) {
            impMinRate = in.readFloat();
            impMinTime = in.readInt();
            impDupTime = in.readInt();
            urls = in.createStringArray();
        }

        /**
         * Android finds this field by the exact name CREATOR; createTypedArray in the outer
         * constructor also uses it.
         */
        public static final Creator<ImpTracker> CREATOR = new Creator<ImpTracker>() {
            @Override
            public ImpTracker createFromParcel(Parcel in) {
                return new ImpTracker(in);
            }

            @Override
            public ImpTracker[] newArray(int size) {
                return new ImpTracker[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeFloat(impMinRate);
            parcel.writeInt(impMinTime);
            parcel.writeInt(impDupTime);
            parcel.writeStringArray(urls);
        }
    }

    /**
     * Carries only show_time as a primitive int, so an absent key leaves 0 and the parcel holds
     * that single int.
     */
    public static class AdvertConfig implements Parcelable {
        @SerializedName("show_time")
        private int showTime;

        public AdvertConfig() {
        }

        protected AdvertConfig(Parcel in) {
            showTime = in.readInt();
        }

        public static final Creator<AdvertConfig> CREATOR = new Creator<AdvertConfig>() {
            @Override
            public AdvertConfig createFromParcel(Parcel in) {
                return new AdvertConfig(in);
            }

            @Override
            public AdvertConfig[] newArray(int size) {
                return new AdvertConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(showTime);
        }
    }

    /**
     * Three strings, written and read in the order bundle, appName, icon.
     */
    public static class AppExt implements Parcelable {
        @SerializedName("bundle")
        private String bundle;

        @SerializedName("app_name")
        private String appName;

        @SerializedName("icon")
        private String icon;

        public AppExt() {
        }

        protected AppExt(Parcel in) {
            bundle = in.readString();
            appName = in.readString();
            icon = in.readString();
        }

        public static final Creator<AppExt> CREATOR = new Creator<AppExt>() {
            @Override
            public AppExt createFromParcel(Parcel in) {
                return new AppExt(in);
            }

            @Override
            public AppExt[] newArray(int size) {
                return new AppExt[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(bundle);
            parcel.writeString(appName);
            parcel.writeString(icon);
        }
    }

    /**
     * The only nested type with a setter, so entryPlay can change after parsing or unparcelling.
     */
    public static class EntryStat implements Parcelable {
        @SerializedName("entry_play")
        private String entryPlay;

        protected EntryStat(Parcel in) {
            entryPlay = in.readString();
        }

        public EntryStat() {
        }

        public String getEntryPlay() {
            return entryPlay;
        }
        public void setEntryPlay(String entryPlay) {
            this.entryPlay = entryPlay;
        }

        public static final Creator<EntryStat> CREATOR = new Creator<EntryStat>() {
            @Override
            public EntryStat createFromParcel(Parcel in) {
                return new EntryStat(in);
            }

            @Override
            public EntryStat[] newArray(int size) {
                return new EntryStat[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AdvertData.EntryStat(entryPlay=" + this.getEntryPlay() + ")";
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(entryPlay);

        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(impId);
        dest.writeString(styleId);
        dest.writeString(type);
        dest.writeString(orderId);
        dest.writeString(sessionId);
        dest.writeString(creativeId);
        dest.writeString(clickId);
        dest.writeString(source);
        dest.writeString(billType);
        dest.writeLong(landingPageVersion);
        // JsonObject is written as its JSON text. Null is written as a null string so the reader
        // can tell "no extra" from an empty object.
        dest.writeString(extra != null ? extra.toString() : null);
        dest.writeTypedArray(impTrackers, flags);
        dest.writeStringArray(clickTrackers);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(appExt, flags);
        dest.writeParcelable(entryStat, flags);
        // Written even though Gson ignores it, so AdObject has to be Parcelable for readParcelable
        // to rebuild it.
        dest.writeParcelable(adObject, flags);
    }

    /**
     * 0 because no file descriptors are included; each nested type returns the same.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdvertData> CREATOR = new Creator<AdvertData>() {
        @Override
        public AdvertData createFromParcel(Parcel in) {
            return new AdvertData(in);
        }

        @Override
        public AdvertData[] newArray(int size) {
            return new AdvertData[size];
        }
    };
}
