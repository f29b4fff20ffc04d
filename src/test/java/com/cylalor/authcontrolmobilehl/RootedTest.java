/*
 * Checks root detection and what the app does about it. The app starts on the rooted screen with a
 * reduced drawer, switches to that screen when root turns up during a code update, and
 * FirstRunChecker reports either of two signals. Build.TAGS is a static field changed through
 * reflection, so its value is saved when the test object is created and restored after each test.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.cylalor.authcontrolmobilehl.domain.configuration.FirstRunChecker;
import com.cylalor.authcontrolmobilehl.fragment.RootedFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RootedTest extends AppTestBase {
    /**
     * Captured before any test changes it.
     */
    private final String tags = Build.TAGS;

    @After
    public void restoreTags() {
        ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
    }

    @Test
    public void rootedDeviceStartsOnRootedScreenAndIgnoresLinks() {
        // "test-keys" in the build tags marks the device as rooted.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        // A provisioning link is supplied; on a rooted device it must open no dialog.
        MainActivity activity = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("swivel://complete/" + SITE + "/" + USER + "/" + CODE)));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(screen(activity) instanceof RootedFragment);
        assertEquals(string(R.string.rooted_title), activity.getTitle().toString());
        // On a rooted device the drawer is reduced to these items, in this order.
        assertEquals(Arrays.asList("Configuration", "Call support", "E-mail support", "Rooted device", "Info", "About"),
                drawerItems(activity));
    }

    /** Root found when the codes are updated: the rooted screen, where back leaves the app. */
    @Test
    public void rootFoundOnUpdate() {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = provision(SITE, USER, CODE);
        // Root appears only after provisioning has succeeded.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        select(activity, R.id.nav_update);
        // The update is refused with an error toast.
        assertEquals(string(R.string.app_errorupdatecodes), toast());
        assertTrue(screen(activity) instanceof RootedFragment);
        activity.onBackPressed();
        // On the rooted screen, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** test-keys build, or a root manager installed (the su paths cannot be made on a JVM). */
    @Test
    public void rootCheck() {
        FirstRunChecker checker = new FirstRunChecker(RuntimeEnvironment.getApplication());
        assertFalse(checker.isRootedOnLaunch());

        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        // Matches when test-keys is one of several comma-separated tags.
        assertTrue(checker.isRootedOnLaunch());
        // Restored so the next check depends only on the installed package.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);

        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(superuser);
        // An installed root-manager package is enough on its own.
        assertTrue(checker.isRootedOnLaunch());
    }
}
