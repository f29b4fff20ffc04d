/*
 * Checks the app's start without provisioning. The splash gives way to the not-provisioned screen,
 * and the drawer and options menu lead to About, Info and Configuration with their titles. The
 * activity survives being torn down mid-splash or cycled through stop and restart.
 * FragmentUtils.replaceFragment keeps the old screen on the back stack when asked to.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.Intent;

import com.cylalor.authcontrolmobilehl.fragment.AboutFragment;
import com.cylalor.authcontrolmobilehl.fragment.ConfigurationFragment;
import com.cylalor.authcontrolmobilehl.fragment.InfoFragment;
import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;
import com.cylalor.authcontrolmobilehl.fragment.SplashFragment;

import com.cylalor.authcontrolmobilehl.util.FragmentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashThenNotProvisionedScreenAndItsMenus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // After two idle steps the splash is still shown, and two more bring the not-provisioned
        // screen, so the splash ends between these two checks.
        idle(2);
        assertTrue(screen(activity) instanceof SplashFragment);
        idle(2);
        assertTrue(screen(activity) instanceof NotProvisionedFragment);
        assertEquals(string(R.string.not_provisionedtitle), activity.getTitle().toString());
        // These five drawer items, in this order, are what an unprovisioned device offers.
        assertEquals(Arrays.asList("Not provisioned", "Manual provisioning", "Configuration", "Info", "About"),
                drawerItems(activity));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        idle(1);
        assertTrue(screen(activity) instanceof AboutFragment);
        assertEquals(string(R.string.about_title), activity.getTitle().toString());
        select(activity, R.id.nav_info);
        assertTrue(screen(activity) instanceof InfoFragment);
        assertEquals(string(R.string.info_title), activity.getTitle().toString());
        select(activity, R.id.nav_configuration);
        assertTrue(screen(activity) instanceof ConfigurationFragment);
        assertEquals("To visualize this area, it's necessary to provision the device",
                text(activity, R.id.tvNoteConfigurationId));
        select(activity, R.id.nav_about);
        assertTrue(screen(activity) instanceof AboutFragment);
    }

    /** Leaving during the splash ends quietly; About's texts stay whole after leaving and coming back. */
    @Test
    public void leavingAndComingBack() {
        // This activity is destroyed during its splash. idle(4) then lets time run past the splash
        // with no activity alive, and the test fails only if that throws.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().pause().stop().destroy();
        idle(4);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle(4);
        MainActivity activity = controller.get();
        select(activity, R.id.nav_about);
        String version = text(activity, R.id.tvVersionAboutId);
        // The same instance goes through a full stop and restart, and the version text read before
        // must be the same after.
        controller.pause().stop().restart().start().resume();
        idle(1);
        assertEquals(version, text(activity, R.id.tvVersionAboutId));
    }

    /** With the back stack asked for, the replaced screen is kept on it. */
    @Test
    public void replaceFragmentOntoBackStack() {
        MainActivity activity = startApp();
        FragmentUtils.replaceFragment(activity, new InfoFragment(), true);
        // Runs the pending transaction now so that the screen and back-stack checks see it.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof InfoFragment);
        // Exactly one entry is expected, so the screen startApp() leaves is not itself on the back
        // stack and this replace adds one.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
