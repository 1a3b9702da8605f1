/*
 * Checks status-bar and navigation-bar helpers on a Robolectric activity, including
 * vendor-specific branches selected by faked Build values. The rom helper rewrites the
 * manufacturer and display strings and clears RomUtils' cached detection, so each switch takes
 * effect immediately. Navigation-bar detection is steered through the display's real height and
 * through global and secure settings flags.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts every test as a plain Google build, so no vendor branch applies.
        rom("Google", "build");
    }

    /**
     * Clears both cached detection results; otherwise a vendor decided by an earlier call would
     * persist after Build changes.
     */
    private static void rom(String manufacturer, String display) {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        ReflectionHelpers.setStaticField(RomUtils.class, "flymeCache", null);
        ReflectionHelpers.setStaticField(RomUtils.class, "xiaomiCache", null);
    }

    @Test
    public void statusBar() {
        // The expected height is read from the platform's own status_bar_height dimension.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(id), StatusBarUtils.getStatusBarHeight(activity));
        View decor = activity.getWindow().getDecorView();
        assertTrue(StatusBarUtils.setStatusBarDarkMode(activity, true));
        // Dark mode true sets the light-status-bar flag, and false clears it again.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue(StatusBarUtils.setStatusBarDarkMode(activity, false));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        rom("Meizu", "Flyme 9");
        // On a Meizu Flyme build the call reports failure.
        assertFalse(StatusBarUtils.setStatusBarDarkMode(activity, true));
    }

    @Test
    public void navBarAndRom() {
        assertFalse(RomUtils.isXiaomi() || RomUtils.isFlyme());
        assertFalse(NavBarUtils.hasVisibleNavBar(activity));
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Making the real height 100 px taller than the usable height is enough for
        // hasNavigationBar to report a bar.
        shadowOf(display).setRealHeight(display.getHeight() + 100);
        assertTrue(NavBarUtils.hasNavigationBar(activity));
        // A Xiaomi manufacturer with "Flyme" in the display string makes both vendor checks true
        // at once.
        rom("Xiaomi", "Flyme");
        assertTrue(RomUtils.isXiaomi() && RomUtils.isFlyme());
        // force_fsg_nav_bar set to 1 makes hasVisibleNavBar return false.
        Settings.Global.putInt(activity.getContentResolver(), "force_fsg_nav_bar", 1);
        assertFalse(NavBarUtils.hasVisibleNavBar(activity));
        shadowOf(display).setRealHeight(display.getHeight());
        rom("vivo", "x");
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_gesture_on", 1);
        // On vivo, with the heights equal and navigation_gesture_on set to 1, hasVisibleNavBar
        // returns true.
        assertTrue(NavBarUtils.hasVisibleNavBar(activity));
    }
}
