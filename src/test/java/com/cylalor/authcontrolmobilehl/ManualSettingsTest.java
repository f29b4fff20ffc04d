/*
 * Checks the server settings screen that the showSettings policy adds to the drawer. Its fields
 * start from the stored configuration. Bad or unreachable settings are refused with one toast, and
 * settings that pass the ping are saved and read back after a restart.
 */
package com.cylalor.authcontrolmobilehl;

import android.widget.EditText;
import android.widget.Switch;

import com.cylalor.authcontrolmobilehl.fragment.ManualSettingsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ManualSettingsTest extends AppTestBase {

    @Test
    public void filledFromStoredConfigurationPingedAndSaved() throws Exception {
        server.addSite(SITE, false, false, true, true);
        server.setPolicy(USER, "showSettings", "YES");
        MainActivity activity = provision(SITE, USER, CODE);
        assertTrue(drawerItems(activity).contains("Server settings"));
        select(activity, R.id.nav_manual_configuration);
        assertTrue(screen(activity) instanceof ManualSettingsFragment);
        // Host, path and port come from what provisioning stored, with SSL off.
        assertEquals("localhost", text(activity, R.id.editServer));
        assertEquals("sas", text(activity, R.id.editApplication));
        assertEquals(String.valueOf(server.getSasPort()), text(activity, R.id.editPort));
        assertFalse(switchSsl(activity).isChecked());

        // An empty path is refused.
        submit(activity, "localhost", "", "" + server.getSasPort(), false);
        assertEquals(string(R.string.settings_confbadinfo), toast());
        // A port containing letters is refused.
        submit(activity, "localhost", "sas", "80a", false);
        assertEquals(string(R.string.settings_confbadinfo), toast());
        submit(activity, "localhost", "nosuch", "" + server.getSasPort(), false);   // the ping fails
        assertEquals(string(R.string.settings_confbadinfo), toast());

        // The SSL port with the switch on passes the ping, so this is the only submit that saves.
        submit(activity, "localhost", "sas", "" + server.getSasSslPort(), true);
        assertEquals(string(R.string.settings_confsave), toast());

        // Clearing statics and starting again shows the SSL port and switch were stored, not just
        // kept on the open screen.
        newProcess();
        activity = startApp();
        select(activity, R.id.nav_manual_configuration);
        assertEquals(String.valueOf(server.getSasSslPort()), text(activity, R.id.editPort));
        assertTrue(switchSsl(activity).isChecked());
    }

    private static Switch switchSsl(MainActivity activity) {
        return activity.findViewById(R.id.switchControlSSL);
    }

    private static void submit(MainActivity activity, String host, String path, String port, boolean ssl) {
        ((EditText) activity.findViewById(R.id.editServer)).setText(host);
        ((EditText) activity.findViewById(R.id.editApplication)).setText(path);
        ((EditText) activity.findViewById(R.id.editPort)).setText(port);
        switchSsl(activity).setChecked(ssl);
        // The same submit button id as the provisioning form, here inside the settings screen.
        activity.findViewById(R.id.buttonConfigSubmit).performClick();
        idle(1);
    }
}
