package com.fenreria.sdk;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * 导航栏工具类
 */
public class NavBarUtils {

    /**
     * Activity 是否 有导航栏
     * @param activity 需要判断的Activity
     * @return true表示有导航栏，false表示无导航栏
     */
    public static boolean hasNavigationBar(Activity activity) {
        // getRealSize needs API 17, hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);

            // The device has a navigation bar if the real height differs from the usable height.
            return realSize.y != size.y;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // Return true if there's no permanent menu key and no back key, which suggests a navigation bar is present
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * 判断是否显示导航栏（考虑部分厂商的全面屏手势设置）
     * @param activity 需要判断的Activity
     * @return 判断结果
     */
    public static boolean hasVisibleNavBar(Activity activity) {
        // Manufacturer settings are checked first and, when set, decide the result without
        // measuring. Other devices, and API levels below 17, fall back to hasNavigationBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String brand = Build.MANUFACTURER;
            if (brand == null) {
                brand = "";
            }
            if ("xiaomi".equalsIgnoreCase(brand)) {
                if (Settings.Global.getInt(activity.getContentResolver(), "force_fsg_nav_bar", 0) != 0) {
                    return false;
                }
            }
            // Unlike the check above, a nonzero value here reports a visible bar without
            // measuring, even when the display heights match.
            if ("vivo".equalsIgnoreCase(brand)) {
                if (Settings.Secure.getInt(activity.getContentResolver(), "navigation_gesture_on", 0) != 0) {
                    return true;
                }
            }
        }

        return hasNavigationBar(activity);
    }
}
