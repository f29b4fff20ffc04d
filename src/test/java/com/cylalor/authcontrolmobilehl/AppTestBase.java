/*
 * Shared setup for the Robolectric app tests. Before each test it resets static state, starts
 * AuthServerStub with one user and stores a push token, and after each test it stops the server.
 * Helpers then drive MainActivity as a user would: starting it with an intent, picking drawer
 * items and filling the provisioning form. Each action is followed by advancing the main looper,
 * so posted work runs before the assertions.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.DatabaseOpenHelper;
import com.cylalor.authcontrolmobilehl.network.NavItem;
import com.cylalor.authcontrolmobilehl.service.FirebaseMsgService;
import com.cylalor.authcontrolmobilehl.stub.AuthServerStub;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in, gives the app a push token as FCM would, and starts the app the way
 * the host does. ProvisioningManager keeps its state in static fields, which live across tests in
 * one JVM: each test starts as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SITE = "1234567890";
    protected static final String USER = "alice";
    protected static final String CODE = "ABCDEFGHIJ";
    protected static final String PUSH_TOKEN = "push-token-1";

    protected AuthServerStub server;

    @Before
    public void startServer() throws Exception {
        // Reset first, so neither the server setup nor the token delivery meets state left by an
        // earlier test.
        newProcess();
        server = new AuthServerStub().start();
        server.addUser(USER, CODE);
        // Going through the service's own callback puts PUSH_TOKEN in the push preferences, which
        // LinkProvisioningTest later expects the server to receive as the push id.
        Robolectric.buildService(FirebaseMsgService.class).create().get().onNewToken(PUSH_TOKEN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Clears ProvisioningManager's and the database helper's static state, as a new process has it. */
    protected static void newProcess() throws Exception {
        // Every non-final static field is set to null first. The steps below then give the named
        // fields non-null values, so they must come after this loop or it would clear them again.
        for (Field field : ProvisioningManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // Counters go back to 0 rather than the null the loop left.
        for (String counter : new String[]{"currentIndex", "tokenIdx", "sequenceNumber", "remainingTokens"}) {
            ReflectionHelpers.setStaticField(ProvisioningManager.class, counter, 0);
        }
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "stateCode", NavItem.NOT_PROVISIONED.getResId());
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "savedStateCode", NavItem.NOT_PROVISIONED.getResId());
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "menuVisibility", new HashMap());
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "deviceRooted", false);
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "provisioned", false);
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "ready", true);
        ReflectionHelpers.setStaticField(ProvisioningManager.class, "active", true);
        // Drops the helper instance kept in a static field, so the next test cannot reuse one
        // bound to an earlier test's app.
        ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "instance", null);
    }

    /** Starts MainActivity and lets the splash pass. */
    protected MainActivity startApp(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Four seconds of looper time, not real time: idleFor moves the main looper's clock
        // forward and runs everything due by then.
        idle(4);
        return activity;
    }

    protected MainActivity startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN));
    }

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Fills and submits the manual provisioning form, as the user does from the drawer. */
    protected MainActivity provision(String site, String user, String code) {
        MainActivity activity = startApp();
        select(activity, R.id.nav_manual_provisioning);
        ((EditText) activity.findViewById(R.id.editSiteId)).setText(site);
        ((EditText) activity.findViewById(R.id.editUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editProvisionCode)).setText(code);
        activity.findViewById(R.id.buttonConfigSubmit).performClick();
        idle(1);
        return activity;
    }

    protected static void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's listener directly instead of opening the drawer. The item must
        // exist in the menu, or findItem gives null.
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle(1);
    }

    protected static List<String> drawerItems(MainActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            // Only visible items count, in menu order, so tests can compare the whole list with an
            // expected one.
            if (item.isVisible()) titles.add(item.getTitle().toString());
        }
        return titles;
    }

    protected static Fragment screen(MainActivity activity) {
        // The current screen is whichever fragment sits in content_frame, or null if none was
        // added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static boolean shown(View view) {
        // Null-safe: a view missing from the layout counts as not shown.
        return view != null && view.isShown();
    }
}
