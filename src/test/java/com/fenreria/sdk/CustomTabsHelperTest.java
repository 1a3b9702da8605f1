/*
 * Robolectric tests for how CustomTabsHelper opens and prefetches URLs. Each test clears the
 * helper's static singleton and may register fake browsers in the shadow package manager. It then
 * calls launchUrl or prefetchUrl and checks what the shadows recorded: started activity intents, a
 * toast, bound service connections or started services.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the private static singleton by reflection so a helper built with an earlier
        // test's context or connection state cannot carry into this test; getInstance then creates
        // a new one.
        java.lang.reflect.Field f = CustomTabsHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers an activity that handles VIEW for http and https under the given package. A
     * package whose name contains "plain" stops there; any other also gets a service answering
     * ACTION_CUSTOM_TABS_CONNECTION, which makes it a Custom Tabs capable browser.
     */
    static void addBrowser(String pkg) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        if (pkg.contains("plain")) {
            return;
        }
        ComponentName service = new ComponentName(pkg, pkg + ".Tabs");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void launchUrlStartsBrowserIntent() {
        // The spaces around the URL are deliberate: the asserted data shows launchUrl trims them,
        // and the session extra is present even though no browser is registered here.
        CustomTabsHelper.getInstance(activity).launchUrl(activity, " https://tabs.example/p ");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://tabs.example/p"), started.getData());
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void launchUrlBindsAndOpensTabsBrowserBesidePlainDefault() {
        addBrowser("com.plain.browser");
        addBrowser("com.tabs.browser");
        ComponentName tabs = new ComponentName("com.tabs.browser", "com.tabs.browser.Tabs");
        // Binder handed back when the helper binds to the tabs service; it replies to every
        // transaction with no exception and an int, so calls over the connection succeed.
        shadowOf(app).setComponentNameAndServiceForBindService(tabs, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            }
        });
        CustomTabsHelper helper = CustomTabsHelper.getInstance(activity);
        // Runs queued main-thread work so the service connection is delivered before launchUrl
        // picks a package.
        shadowOf(Looper.getMainLooper()).idle();
        helper.launchUrl(activity, "https://tabs.example/p");
        // The tabs-capable package is chosen even though a plain browser is also installed.
        assertEquals("com.tabs.browser", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void toastWithoutBrowserAndNewTaskOutsideActivity() {
        // With activity checking on, startActivity fails because nothing resolves the intent, and
        // the helper answers with this toast.
        shadowOf(app).checkActivities(true);
        CustomTabsHelper.getInstance(activity).launchUrl(activity, "https://tabs.example/p");
        assertEquals("Sorry, we couldn't find any browser app", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        // An Application context has no task of its own, so an intent started from it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        CustomTabsHelper.getInstance(app).launchUrl(app, "https://tabs.example/p");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void prefetchUrlBindsOnceWhileNoServiceConnected() {
        addBrowser("com.tabs.browser");
        CustomTabsHelper helper = CustomTabsHelper.getInstance(app);
        // Even an empty URL triggers a bind; the second prefetch finds the connection still
        // pending and does not bind again, so the count stays at one.
        helper.prefetchUrl(app, "");
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        helper.prefetchUrl(app, "https://tabs.example/p");
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("com.tabs.browser", shadowOf(app).getNextStartedService().getPackage());
    }
}
