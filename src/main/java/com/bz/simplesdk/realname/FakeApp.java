package com.bz.simplesdk.realname;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.game.realname.sdk.RealNameSDKManager;

public class FakeApp extends MultiDexApplication {


    @Override
    protected void attachBaseContext(Context base) {
        // Keep super first: MultiDexApplication installs secondary dex files there, so any init
        // added afterwards can load their classes.
        super.attachBaseContext(base);
        attachBaseContextInit(base);
    }

    public static void attachBaseContextInit(Context base) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //register Activity lifecycle
        onCreateInit(this);
    }

    public static void onCreateInit(Application application){
        // Each call registers the SDK's callbacks again.
        application.registerActivityLifecycleCallbacks(RealNameSDKManager.activityLifecycleCallbacks);
    }
}
