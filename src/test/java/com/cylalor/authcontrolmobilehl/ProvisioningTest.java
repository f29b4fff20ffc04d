/*
 * Checks manual provisioning against the test server: which screen each server mode leads to, the
 * toast on success or failure, the push token that is sent, and the form's input checks.
 * provision() from AppTestBase fills in and submits the form. formValidationAndClear uses its own
 * submit() so it can feed invalid values and read each resulting toast.
 */
package com.cylalor.authcontrolmobilehl;

import android.widget.EditText;

import com.cylalor.authcontrolmobilehl.fragment.ManualProvisioningFragment;
import com.cylalor.authcontrolmobilehl.fragment.OathFragment;
import com.cylalor.authcontrolmobilehl.fragment.SecurityCodeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProvisioningTest extends AppTestBase {

    @Test
    public void serverStringsMode() {
        server.addSite(SITE, false, false, true, true);
        // With PIN prompting on, server-string mode opens on the PIN screen instead of the codes.
        server.setPolicy(USER, "promptForPinOTCExtraction", "YES");
        MainActivity activity = provision(SITE, USER, CODE);
        assertEquals(string(R.string.provisioning_success), toast());
        assertTrue(screen(activity) instanceof SecurityCodeFragment);
        // The app's push token is sent with the provisioning request.
        assertEquals(PUSH_TOKEN, server.getLastProvisionPushId());
        assertEquals("Hello " + USER, text(activity, R.id.textViewUserName));
    }

    @Test
    public void oathMode() {
        server.addSite(SITE, true, true, false, true);
        MainActivity activity = provision(SITE, USER, CODE);
        assertEquals(string(R.string.provisioning_success), toast());
        assertTrue(screen(activity) instanceof OathFragment);
    }

    @Test
    public void localMode() {
        server.addSite(SITE, false, true, true, true);
        MainActivity activity = provision(SITE, USER, CODE);
        assertEquals(string(R.string.provisioning_success), toast());
        assertTrue(screen(activity) instanceof SecurityCodeFragment);
    }

    @Test
    public void wrongCodeFails() {
        server.addSite(SITE, false, false, true, true);
        // Ten characters, so this code passes the form check and is then refused by the server.
        MainActivity activity = provision(SITE, USER, "WRONGCODE0");
        assertEquals(string(R.string.provisioning_error), toast());
        assertTrue(screen(activity) instanceof ManualProvisioningFragment);
        // The refused request still reached the server, carrying the push token.
        assertEquals(PUSH_TOKEN, server.getLastProvisionPushId());
    }

    /** Site id: 10 characters that parse as a number; user not empty; code: 10 characters. Clear empties the form. */
    @Test
    public void formValidationAndClear() {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = startApp();
        select(activity, R.id.nav_manual_provisioning);
        // Each row breaks one rule: 9 or 11 site characters, a non-numeric site, an empty site or
        // user, or 9 or 11 code characters.
        String[][] bad = {{"123456789", USER, CODE}, {"12345678901", USER, CODE}, {"12345abcde", USER, CODE},
                {"", USER, CODE}, {SITE, "", CODE}, {SITE, USER, "ABCDEFGHI"}, {SITE, USER, "ABCDEFGHIJK"}};
        for (String[] input : bad) {
            submit(activity, input[0], input[1], input[2]);
            assertEquals(String.join("/", input), string(R.string.settings_confbadinfo), toast());
        }
        // None of the invalid rows sent a request.
        assertNull(server.getLastProvisionPushId());

        // a sign is accepted: the form passes and the server is asked (it knows no such site)
        submit(activity, "+123456789", USER, CODE);
        assertEquals(string(R.string.provisioning_error), toast());

        activity.findViewById(R.id.buttonConfigClear).performClick();
        for (int id : new int[]{R.id.editSiteId, R.id.editUsername, R.id.editProvisionCode}) {
            assertEquals("", text(activity, id));
        }
    }

    private static void submit(MainActivity activity, String site, String user, String code) {
        ((EditText) activity.findViewById(R.id.editSiteId)).setText(site);
        ((EditText) activity.findViewById(R.id.editUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editProvisionCode)).setText(code);
        activity.findViewById(R.id.buttonConfigSubmit).performClick();
        // Idles so that the toast from validation or from the server reply is posted before
        // toast() reads it.
        idle(1);
    }
}
