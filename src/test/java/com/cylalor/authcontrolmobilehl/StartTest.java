package com.cylalor.authcontrolmobilehl;

import android.content.Intent;

import com.cylalor.authcontrolmobilehl.fragment.AboutFragment;
import com.cylalor.authcontrolmobilehl.fragment.ConfigurationFragment;
import com.cylalor.authcontrolmobilehl.fragment.InfoFragment;
import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;
import com.cylalor.authcontrolmobilehl.fragment.SplashFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashThenNotProvisionedScreenAndItsMenus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle(2);
        assertTrue(screen(activity) instanceof SplashFragment);
        idle(2);
        assertTrue(screen(activity) instanceof NotProvisionedFragment);
        assertEquals(string(R.string.not_provisionedtitle), activity.getTitle().toString());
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
}
