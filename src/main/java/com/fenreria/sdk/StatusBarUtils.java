/*
 * Reads the status bar height and switches status bar icons between dark and light. The height
 * comes from the platform dimen resource, or else 24 dp on M and later or 25 dp before that,
 * scaled by density. setStatusBarDarkMode picks one of three paths: a reflected vendor extra flag
 * below N, a reflected private LayoutParams bit, or the standard light-status-bar flag on M and
 * later. Each path reports whether it applied a change.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no such resource exists, so only a positive id is used.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // fallback to default height
        int defaultHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
        // Rounds up after scaling: on M+ with density 2.75, 24 × 2.75 = 66; before M with density
        // 1.5, 25 × 1.5 = 37.5, which becomes 38.
        return (int) Math.ceil(defaultHeight * resources.getDisplayMetrics().density);
    }

    /**
     * Change the color of StatusBar font for MIUI through the reflected
     * MiuiWindowManager extra flag, then update the system UI visibility.
     */
    public static boolean setMiuiDarkMode(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag;
                // A missing class, field or method throws here, so the method returns false before
                // touching system UI visibility.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // Both calls pass the flag as the second argument; only the first differs, the
                // flag to turn dark on and 0 to turn it off.
                if (darkmode) {
                    //status bar font dark
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
            } catch (Exception e) {
                return false;
            }
            try {
                // Also applies the standard flags on M+. This replaces the whole visibility value
                // with fullscreen-layout plus light-status-bar, or with 0, so any other bits are
                // dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (darkmode) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
            } catch (Exception e) {
                // the MIUI flag is already applied
            }
            // True once the vendor flag is applied, even if the system UI step threw.
            return true;
        }
        return false;
    }

    public static boolean setMeizuDarkMode(Window window, boolean isDarkMode) {
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            try {
                // getDeclaredField throws when these fields are absent, which leads to the false
                // return below.
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // A static constant, read with a null receiver.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // Only this bit changes. With value 0b100 and bit 0b001, dark gives 0b101 and
                // light gives 0b100.
                if (isDarkMode) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The edited LayoutParams only take effect once they are set back on the window.
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static boolean setStatusBarDarkMode(Activity activity, boolean isDarkMode) {
        // The checks run in this order. When the first check is true on N or later, control falls
        // through to the later branches.
        if (RomUtils.isXiaomi() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return setMiuiDarkMode(activity, isDarkMode);
        } else if (RomUtils.isFlyme()) {
            return setMeizuDarkMode(activity.getWindow(), isDarkMode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // Read-modify-write keeps every other visibility flag and toggles only the
            // light-status-bar bit.
            int vis = decorView.getSystemUiVisibility();
            if (isDarkMode) {
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR draws dark icons, so isDarkMode true means dark
                // icons on a light bar.
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
            return true;
        }
        return false;
    }
}
