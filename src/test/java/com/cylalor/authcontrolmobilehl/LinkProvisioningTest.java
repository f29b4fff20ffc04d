/*
 * Checks provisioning from a view link whose path carries the site, user and code. The app asks
 * the user first and, on yes, provisions with the stored push token. It does nothing on no, or
 * when the code segment is absent.
 */
package com.cylalor.authcontrolmobilehl;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylalor.authcontrolmobilehl.fragment.SecurityCodeFragment;

import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LinkProvisioningTest extends AppTestBase {

    @Test
    public void linkAsksThenProvisions() {
        server.addSite(SITE, false, false, true, true);
        server.setPolicy(USER, "promptForPinOTCExtraction", "YES");
        MainActivity activity = startApp(new Intent(Intent.ACTION_VIEW,
                Uri.parse("swivel://complete/" + SITE + "/" + USER + "/" + CODE)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Provision this device for user \"alice\"?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(string(R.string.provisioning_success), toast());
        assertTrue(screen(activity) instanceof SecurityCodeFragment);
        // The push id the server received is the token stored in the base setup, so provisioning
        // read it from the push preferences.
        assertEquals(PUSH_TOKEN, server.getLastProvisionPushId());
    }

    /** No keeps the device unprovisioned; a link without its code asks nothing. */
    @Test
    public void refusedOrIncompleteLinkDoesNotProvision() {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("swivel://complete/" + SITE + "/" + USER + "/" + CODE)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(screen(activity) instanceof NotProvisionedFragment);
        // A null push id shows that no provisioning request reached the server at all.
        assertNull(server.getLastProvisionPushId());

        // Counting every dialog shown so far, rather than reading the latest, proves the
        // incomplete link opened none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The same link without its third segment.
        activity = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("swivel://complete/" + SITE + "/" + USER)));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(screen(activity) instanceof NotProvisionedFragment);
    }
}
