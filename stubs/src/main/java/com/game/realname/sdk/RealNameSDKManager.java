/*
 * Stand-in for the real-name sign-in SDK that FakeApp registers. The real SDK is an outside
 * service that is not rebuilt here: this one only logs the activity lifecycle.
 */
package com.game.realname.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class RealNameSDKManager {
    private static final String TAG = "RealNameSDK";

    public static final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Log.d(TAG, "created " + activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Log.d(TAG, "started " + activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Log.d(TAG, "resumed " + activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Log.d(TAG, "paused " + activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.d(TAG, "stopped " + activity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    Log.d(TAG, "saved " + activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Log.d(TAG, "destroyed " + activity);
                }
            };
}
