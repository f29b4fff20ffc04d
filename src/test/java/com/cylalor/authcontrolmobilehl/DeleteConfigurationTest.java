/*
 * Checks deleting the configuration. When confirmed, the app returns to the not-provisioned screen
 * and drawer and stays there after a restart. On a device that is not provisioned, it only shows
 * an error.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeleteConfigurationTest extends AppTestBase {

    @Test
    public void confirmedDeleteGoesBackToNotProvisioned() throws Exception {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = provision(SITE, USER, CODE);
        select(activity, R.id.nav_delete_conf);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(screen(activity) instanceof NotProvisionedFragment);
        // The drawer shrinks to the items an unprovisioned device shows, in this order.
        assertEquals(Arrays.asList("Not provisioned", "Manual provisioning", "Configuration", "Info", "About"),
                drawerItems(activity));

        // Static state is cleared before the restart, so the check reads what was stored rather
        // than what stayed in memory.
        newProcess();
        assertTrue(screen(startApp()) instanceof NotProvisionedFragment);
    }

    @Test
    public void notProvisionedGivesError() {
        MainActivity activity = startApp();
        select(activity, R.id.nav_delete_conf);
        // No confirmation dialog is expected here: the toast and the unchanged screen are the
        // whole reaction.
        assertEquals(string(R.string.error_provision_5042), toast());
        assertTrue(screen(activity) instanceof NotProvisionedFragment);
    }
}
