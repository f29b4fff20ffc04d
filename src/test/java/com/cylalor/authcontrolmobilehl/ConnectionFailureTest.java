/*
 * Checks what the app does when the server cannot be reached after provisioning. The retry dialog
 * counts down, and the last retry wipes the configuration. Cancelling asks before closing. With no
 * stored counter, both the update path and the PIN path start at three retries.
 */
package com.cylalor.authcontrolmobilehl;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectionFailureTest extends AppTestBase {

    /** Each retry fails again and shows one retry less; the retry after the last resets the app. */
    @Test
    public void retriesUntilTheConfigurationIsReset() {
        MainActivity app = unreachable();
        // The update request is the first network call after the server stopped, so it opens the
        // connection dialog.
        select(app, R.id.nav_update);
        List<String> counters = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each OK click fails again and shows a new dialog, so the latest one is read on every
            // pass.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            counters.add(((TextView) dialog.findViewById(R.id.tvNumberAttempt002Id)).getText().toString());
            dialog.findViewById(R.id.bOkId).performClick();
            idle(1);
        }
        // Four dialogs run from "03" to "00", and the fourth OK is the one that resets and
        // finishes the app.
        assertEquals(Arrays.asList("03", "02", "01", "00"), counters);
        assertTrue(app.isFinishing());
        // A fresh start landing on the not-provisioned screen shows the reset was stored, not just
        // shown.
        assertTrue(screen(startApp()) instanceof NotProvisionedFragment);
    }

    /** Cancel asks first: OK keeps the app and the dialog, Close ends the app. */
    @Test
    public void cancelAsksForConfirmation() {
        MainActivity app = unreachable();
        select(app, R.id.nav_update);
        Dialog connection = ShadowDialog.getLatestDialog();
        connection.findViewById(R.id.bCancelId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(1);
        assertFalse(app.isFinishing());
        assertTrue(connection.isShowing());

        // The same connection dialog is still usable, so the second round starts from it without a
        // new request.
        connection.findViewById(R.id.bCancelId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(app.isFinishing());
    }

    /** With no counter stored yet, the main and the PIN screen's dialogs show 3 retries left, and OK retries. */
    @Test
    public void noStoredCounterLeavesThreeRetries() {
        server.addSite(SITE, false, false, true, true);
        // These policies make the provisioned app open the PIN screen, which gives the second path
        // its own request.
        server.setPolicy(USER, "promptForPinOTCExtraction", "YES");
        server.setPolicy(USER, "syncIndex", "YES");
        MainActivity app = provision(SITE, USER, CODE);
        server.stop();
        for (int button : new int[]{R.id.nav_update, R.id.buttonSubmitPin}) {
            // Clearing the app's shared preference file before each path removes any stored retry
            // counter, so both paths start from the default.
            app.getSharedPreferences("SwivelSharedPref", 0).edit().clear().commit();
            if (button == R.id.nav_update) select(app, button);
            else {
                // One digit is entered so the PIN submit has input to send.
                app.findViewById(R.id.buttonOne).performClick();
                app.findViewById(button).performClick();
                idle(1);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("03", ((TextView) dialog.findViewById(R.id.tvNumberAttempt002Id)).getText().toString());
            dialog.findViewById(R.id.bOkId).performClick();
            idle(1);
            assertFalse(app.isFinishing());
        }
    }

    private MainActivity unreachable() {
        // Provisioning needs the server up, and stopping it afterwards makes every later request
        // fail.
        server.addSite(SITE, false, false, true, true);
        MainActivity app = provision(SITE, USER, CODE);
        server.stop();
        return app;
    }
}
