/*
 * Checks that the Robolectric application is the realname FakeApp, with RealNameSDKManager's
 * lifecycle callbacks registered. It then initialises FenreRiaSdk and confirms that the device
 * fields feed into signed request parameters.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bz.simplesdk.realname.FakeApp;
import com.fenreria.sdk.core.DeviceIdentifier;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.game.realname.sdk.RealNameSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void fakeAppStartsAndInitFillsSignedRequest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FakeApp);
        // Reads the application's private callback list by reflection to confirm the registration
        // happened at startup.
        assertTrue(ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks")
                .contains(RealNameSDKManager.activityLifecycleCallbacks));
        FenreRiaSdk.getInstance().init(app, "key", "secret");
        assertEquals("key", FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey());
        assertNotNull(DeviceInfo.osVersion);
        // Built after init, so uid and platform come from the state init filled in.
        Map<String, String> params = new SignedRequest("https://api.sdk-backend.example/x").toStringMap();
        assertEquals(DeviceIdentifier.getUid(app), params.get("uid"));
        assertEquals("android", params.get("platform"));
    }
}
