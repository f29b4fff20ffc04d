/*
 * Provisions in each mode, simulates the app being killed and started again, and checks that the
 * screen and codes shown match what was stored before. restart() pauses the old activity, starts a
 * new process through AppTestBase, and checks the greeting to show that the stored user came back.
 * Expected codes are recomputed independently: server strings come from the test server, and local
 * strings and time-based codes come from OathClient.hotp. One test also round-trips the
 * Configuration model and checks the DAO's failure path.
 */
package com.cylalor.authcontrolmobilehl;

import com.cylalor.authcontrolmobilehl.fragment.OathFragment;
import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;
import com.cylalor.authcontrolmobilehl.fragment.SecurityCodeFragment;
import com.cylalor.authcontrolmobilehl.security.oath.OathClient;

import android.content.Context;
import android.os.Parcel;

import com.cylalor.authcontrolmobilehl.database.ConfigurationDao;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.model.Configuration;
import com.cylalor.authcontrolmobilehl.network.DatabaseOpenHelper;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** After the user leaves the app and it starts again as a new process, the same screen and codes. */
public class PersistenceTest extends AppTestBase {

    private MainActivity restart(MainActivity old) throws Exception {
        // Pausing first lets the activity write whatever it saves on pause before the process is
        // replaced.
        getInstrumentation().callActivityOnPause(old);
        newProcess();
        MainActivity activity = startApp();
        assertEquals("Hello " + USER, text(activity, R.id.textViewUserName));
        return activity;
    }

    private static String totp() {
        // Time-based code: the counter is whole minutes since the epoch, 6 digits, keyed by the
        // provisioning code.
        return OathClient.hotp(CODE.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() / 60000, 6);
    }

    @Test
    public void serverStringsComeBack() throws Exception {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = restart(provision(SITE, USER, CODE));
        assertTrue(screen(activity) instanceof OtcFragment);
        String shown = text(activity, R.id.textViewOTC);
        // The last two characters are the zero-padded index, so "07" gives 7.
        int index = Integer.parseInt(shown.substring(shown.length() - 2));
        // Rebuilds the display format that OtcTest uses, from the server's string at that index.
        assertEquals(server.getSecurityStrings(USER).get(index).replaceAll(".(?!$)", "$0 ") + " " + shown.substring(shown.length() - 2), shown);
    }

    @Test
    public void localStringsComeBack() throws Exception {
        server.addSite(SITE, false, true, true, true);
        MainActivity activity = restart(provision(SITE, USER, CODE));
        // Local mode comes back on the PIN screen; in this setup, one key press and submit get
        // past it.
        assertTrue(screen(activity) instanceof SecurityCodeFragment);
        activity.findViewById(R.id.buttonOne).performClick();
        activity.findViewById(R.id.buttonSubmitPin).performClick();
        idle(1);
        String shown = text(activity, R.id.textViewOTC);
        String index = shown.substring(shown.length() - 2);
        String string = OathClient.hotp(CODE.getBytes(StandardCharsets.UTF_8), Integer.parseInt(index), 10);
        // Only the first character of the locally derived string is shown, followed by a space and
        // the index.
        assertEquals(string.charAt(0) + " " + index, shown);
    }

    /** A read that fails is reported as a ProvisioningException; the stored record parcels, and a new one hashes. */
    @Test
    public void failedReadAndModel() throws Exception {
        server.addSite(SITE, true, true, false, true);
        Context app = provision(SITE, USER, CODE).getApplicationContext();
        Configuration stored = new ConfigurationDao(app).getConfiguration();
        // A row id is set on the stored record before it is parcelled; the round trip must keep
        // the username.
        stored.setRowId(1);
        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(USER, Configuration.CREATOR.createFromParcel(parcel).getUsername());
        // Two empty Configurations are equal and hash alike, so the set keeps only one.
        assertEquals(1, new HashSet<>(Arrays.asList(new Configuration(), new Configuration())).size());

        // Opens the database with the client id as its passphrase and drops the table, so the next
        // read fails inside the DAO.
        DatabaseOpenHelper.getInstance(app).getWritableDatabase(ProvisioningManager.getClientId().toCharArray())
                .execSQL("DROP TABLE tbl_configuration");
        try {
            new ConfigurationDao(app).getConfiguration();
            // Reaching this line means no exception was thrown; the failed read must surface as
            // ProvisioningException.
            fail();
        } catch (ProvisioningException expected) {
        }
    }

    @Test
    public void oathComesBack() throws Exception {
        server.addSite(SITE, true, true, false, true);
        MainActivity old = provision(SITE, USER, CODE);
        // Taken before the restart; the minute may roll over during the restart, so either code is
        // accepted below.
        String before = totp();
        MainActivity activity = restart(old);
        assertTrue(screen(activity) instanceof OathFragment);
        String shown = text(activity, R.id.otcOath);
        assertTrue(shown, shown.equals(before) || shown.equals(totp()));
    }
}
