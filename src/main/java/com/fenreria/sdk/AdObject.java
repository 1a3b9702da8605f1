/*
 * Holds an ad's assets and click link, filled from JSON through the Gson field names and passed
 * between Android components as a Parcelable. Each class in the nesting pairs a Parcel constructor
 * with a writeToParcel that must write the same fields in the same order, because a Parcel is read
 * back strictly in sequence. AdObject nests AdLink, which nests CheckInstall, so writing or
 * reading one parcels the levels below it inline.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdObject implements Parcelable {
    @SerializedName("assets")
    private AdAsset[] assets;

    @SerializedName("link")
    private AdLink link;

    public AdAsset[] getAssets() {
        return assets;
    }

    public AdLink getLink() {
        return link;
    }

    public boolean isValid() {
        return true;
    }

    public AdObject() {
    }

    protected AdObject(Parcel in) {
        // Assets travel as one JSON string and are rebuilt with Gson, so AdAsset needs no
        // Parcelable code of its own; a null array is written as the JSON text null and reads back
        // as null.
        assets = new Gson().fromJson(in.readString(), AdAsset[].class);
        // Must come after the assets string, matching writeToParcel; loading with AdLink's class
        // loader lets the nested parcelable be found when the Parcel is read in another component.
        link = in.readParcelable(AdLink.class.getClassLoader());
    }

    public static final Creator<AdObject> CREATOR = new Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel in) {
            return new AdObject(in);
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints each asset's own toString rather than the array's identity,
        // and prints null when no assets are set.
        return "AdObject(assets=" + Arrays.deepToString(this.getAssets()) +
                ", link=" + this.getLink() + ")";
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here (assets, then link) is the read order in the Parcel constructor; swapping
        // either side alone corrupts every later read.
        dest.writeString(new Gson().toJson(assets));
        dest.writeParcelable(link, flags);
    }

    /**
     * Describes where a click leads: the target URL, market URL and open type, plus flags and
     * optional install-check settings.
     */
    public static class AdLink implements Parcelable {
        @SerializedName("url")
        private String url;

        @SerializedName("landingtype")
        private int landingType;

        @SerializedName("trusted")
        private boolean trusted;

        @SerializedName("check_install")
        private CheckInstall checkInstall;

        /**
         * Starts as true for any AdLink built through a constructor that runs field initializers;
         * a parcel always overwrites it with the stored byte.
         */
        @SerializedName("analytic")
        private boolean analytic = true;

        @SerializedName("market_url")
        private String marketUrl;

        @SerializedName("open_type")
        private int openType;

        public String getMarketUrl() {
            return marketUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getOpenType() {
            return openType;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; booleans arrive as a
         * byte where any non-zero value means true.
         */
        protected AdLink(Parcel in) {
            url = in.readString();
            landingType = in.readInt();
            trusted = in.readByte() != 0;
            checkInstall = in.readParcelable(CheckInstall.class.getClassLoader());
            analytic = in.readByte() != 0;
            marketUrl = in.readString();
            openType = in.readInt();
        }

        public static final Creator<AdLink> CREATOR = new Creator<AdLink>() {
            @Override
            public AdLink createFromParcel(Parcel in) {
                return new AdLink(in);
            }

            @Override
            public AdLink[] newArray(int size) {
                return new AdLink[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes seven values in a fixed order (url, landingType, trusted, checkInstall, analytic,
         * marketUrl, openType); adding a field means adding it at the same position in the Parcel
         * constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(landingType);
            dest.writeByte((byte) (trusted ? 1 : 0));
            dest.writeParcelable(checkInstall, flags);
            dest.writeByte((byte) (analytic ? 1 : 0));
            dest.writeString(marketUrl);
            dest.writeInt(openType);
        }

        /**
         * Install-check settings for a package, carried inside AdLink and parcelled inline with
         * it.
         */
        public static class CheckInstall implements Parcelable {
            @SerializedName("package_name")
            private String packageName;          // 包名

            @SerializedName("freq")
            private int freq;

            @SerializedName("timeout")
            private int timeout;

            /**
             * Reads timeout before freq, the same order writeToParcel uses, even though the fields
             * are declared the other way round.
             */
            protected CheckInstall(Parcel in) {
                packageName = in.readString();
                timeout = in.readInt();
                freq = in.readInt();
            }

            public static final Creator<CheckInstall> CREATOR = new Creator<CheckInstall>() {
                @Override
                public CheckInstall createFromParcel(Parcel in) {
                    return new CheckInstall(in);
                }

                @Override
                public CheckInstall[] newArray(int size) {
                    return new CheckInstall[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(packageName);
                dest.writeInt(timeout);
                dest.writeInt(freq);
            }
        }
    }
}
