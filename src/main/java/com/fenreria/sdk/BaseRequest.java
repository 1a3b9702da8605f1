/*
 * Base for tracking events that adds the device uid, OS version and app version to each subclass's
 * own serialized fields. All three values are captured once, in the constructor.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.DeviceIdentifier;
import com.fenreria.sdk.core.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public abstract class BaseRequest extends TrackingEvent {
    @SerializedName("uid")
    private String uid;
    @SerializedName("os_ver")
    private String osVersion;
    @SerializedName("app_ver")
    private String appVersion;

    public BaseRequest() {
        // uid stays null if the SDK context is not yet set when the object is built, while the
        // version fields are always copied from the DeviceInfo statics.
        Context context = FenreRiaSdk.getInstance().getContext();
        if (context != null) {
            this.uid = DeviceIdentifier.getUid(context);
        }
        this.osVersion = DeviceInfo.osVersion;
        this.appVersion = DeviceInfo.appVersion;
    }
}
