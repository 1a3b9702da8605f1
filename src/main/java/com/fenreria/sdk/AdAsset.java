/*
 * Gson-mapped data holders for ad asset JSON. AdAsset keeps an asset id and its payload as an
 * untyped JsonObject. The nested static classes describe the specific payload shapes (text,
 * interval, sponsor, ad-choices, icon, video, button, tag and image lists), each binding fields to
 * JSON keys through @SerializedName. Images and Image also implement Parcelable, so image lists
 * can be written into a Parcel and rebuilt. Images delegates each element to Image's own
 * writeToParcel and CREATOR.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Generic asset envelope: the payload stays raw JSON, so the caller must pick which nested shape
 * matches a given asset.
 */
public class AdAsset {
    /**
     * When the "id" key is absent, Gson leaves this at the int default of 0.
     */
    @SerializedName("id")
    private int assetId;
    /**
     * Null when the JSON has no "data" key; callers reading it must handle that.
     */
    @SerializedName("data")
    private JsonObject assetData;

    /**
     * Get json data for the asset.
     */
    public JsonObject getAssetData() {
        return assetData;
    }

    /**
     * @return asset id
     */
    public int getAssetId() {
        return assetId;
    }

    @Override
    public String toString() {
        // Labels use the JSON key names ("id", "data") rather than the field names, so log output
        // lines up with the wire format.
        return "AdAsset(" +
                "id=" + getAssetId() +
                ", data=" + getAssetData() +
                ')';
    }

    /**
     * Colour is kept as the raw JSON string and is not parsed or validated here.
     */
    public static class Text {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;

        public String getColor() {
            return color;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "AdAsset.Text(" +
                    "text=" + getText() +
                    ", color=" + getColor() +
                    ')';
        }
    }

    /**
     * Gson reads "interval" as an int, so a fractional JSON number such as 1.5 fails to parse
     * rather than being rounded.
     */
    public static class TimeCount {
        @SerializedName("interval")
        private int interval;

        public int getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return "AdAsset.TimeCount(" +
                    "interval=" + getInterval() +
                    ')';
        }
    }

    /**
     * Same fields and keys as Text but a separate type, so the two asset kinds cannot be mixed up
     * at compile time.
     */
    public static class Sponsor {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;

        public String getColor() {
            return color;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "AdAsset.Sponsor(" +
                    "text=" + getText() +
                    ", color=" + getColor() +
                    ')';
        }
    }

    /**
     * Groups the label, its colour, a link URL and an image reference, all as unvalidated strings.
     */
    public static class AdChoices {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;
        @SerializedName("url")
        private String url;
        @SerializedName("img")
        private String img;

        public String getColor() {
            return color;
        }

        public String getImg() {
            return img;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "AdAsset.AdChoices(" +
                    "text=" + getText() +
                    ", color=" + getColor() +
                    ", url=" + getUrl() +
                    ", img=" + getImg() +
                    ')';
        }
    }

    public static class Icon {
        @SerializedName("image")
        private String image;

        public String getImage() {
            return image;
        }

        @Override
        public String toString() {
            return "AdAsset.Icon(" +
                    "image=" + getImage() +
                    ')';
        }
    }

    /**
     * The JSON keys "w" and "h" map to width and height. Absent numeric or boolean keys leave 0 or
     * false, so a missing "autoplay" means no autoplay.
     */
    public static class Video {
        @SerializedName("duration")
        private int duration;
        @SerializedName("autoplay")
        private boolean autoplay;
        @SerializedName("cover")
        private String cover;
        @SerializedName("url")
        private String url;
        @SerializedName("w")
        private int width;
        @SerializedName("h")
        private int height;

        public String getCover() {
            return cover;
        }

        public int getDuration() {
            return duration;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        @Override
        public String toString() {
            return "AdAsset.Video(" +
                    "duration=" + getDuration() +
                    ", autoplay=" + isAutoplay() +
                    ", cover=" + getCover() +
                    ", url=" + getUrl() +
                    ", w=" + getWidth() +
                    ", h=" + getHeight() +
                    ')';
        }
    }

    /**
     * Like Text, with an extra "stroke" string, also kept unparsed.
     */
    public static class Button {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;
        @SerializedName("stroke")
        private String stroke;

        public String getColor() {
            return color;
        }

        public String getStroke() {
            return stroke;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "AdAsset.Button(" +
                    "text=" + getText() +
                    ", color=" + getColor() +
                    ", stroke=" + getStroke() +
                    ')';
        }
    }


    public static class Tag {
        @SerializedName("text")
        private String text;
        @SerializedName("color")
        private String color;

        public String getColor() {
            return color;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "AdAsset.Tag(" +
                    "text=" + getText() +
                    ", color=" + getColor() +
                    ')';
        }
    }


    /**
     * Has no no-argument constructor, so Gson builds it without running a constructor and sets
     * images straight from the "images" key. The Parcel constructor serves only Android's CREATOR
     * path.
     */
    public static class Images implements Parcelable {
        @SerializedName("images")
        private Image[] images;

        protected Images(Parcel in) {
            // Reads a length and then each element through Image.CREATOR. An array that was null
            // when written comes back as null, not as an empty array.
            images = in.createTypedArray(Image.CREATOR);
        }

        public Image[] getImages() {
            return images;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // deepToString prints each Image through its own toString, and prints "null" when the
            // array is absent.
            return "AdAsset.Images(" +
                    "images=" + Arrays.deepToString(getImages()) +
                    ')';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the length and then each element's writeToParcel. The constructor's
            // createTypedArray must read this same layout back.
            dest.writeTypedArray(images, flags);
        }

        /**
         * Android finds this static field by name to rebuild an Images from a Parcel, and newArray
         * sizes typed arrays of it.
         */
        public static final Creator<Images> CREATOR = new Creator<Images>() {
            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            @Override
            public Images[] newArray(int size) {
                return new Images[size];
            }
        };
    }

    /**
     * Besides Gson, the public no-argument constructor and setters let code build images by hand
     * before parcelling them.
     */
    public static class Image implements Parcelable {
        @SerializedName("url")
        private String url;
        @SerializedName("w")
        private int width;
        @SerializedName("h")
        private int height;

        /**
         * Reads url, width and height in exactly the order writeToParcel writes them. Reordering
         * one side alone would put the height into width or shift the string read.
         */
        protected Image(Parcel in) {
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
        }

        public Image() {
        }

        /**
         * Images also uses this through createTypedArray when it rebuilds its array.
         */
        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AdAsset.Image(" +
                    "url=" + getUrl() +
                    ", w=" + getWidth() +
                    ", h=" + getHeight() +
                    ')';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (string, int, int) is the contract with the Parcel constructor
            // above.
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
        }
    }
}
