/*
 * Checks that Update in the drawer refetches the security strings and resets the shown index, or
 * takes the server's index when syncIndex is YES.
 */
package com.cylalor.authcontrolmobilehl;

import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateCodesTest extends AppTestBase {

    private static String shown(String string, int index) {
        // Puts a space after every character but the last, then adds the index as two digits:
        // shown("0123456789", 2) gives "0 1 2 3 4 5 6 7 8 9 02".
        return string.replaceAll(".(?!$)", "$0 ") + String.format(" %02d", index);
    }

    /** Update fetches the strings and their policies; with syncIndex the index is the server's. */
    @Test
    public void updateFetchesStringsAndIndex() {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = provision(SITE, USER, CODE);
        List<String> strings = server.getSecurityStrings(USER);
        activity.findViewById(R.id.nextOTC).performClick();
        activity.findViewById(R.id.nextOTC).performClick();
        idle(1);
        assertEquals(shown(strings.get(2), 2), text(activity, R.id.textViewOTC));
        select(activity, R.id.nav_update);
        assertEquals(string(R.string.app_successupdatecodes), toast());
        assertTrue(screen(activity) instanceof OtcFragment);
        // Without syncIndex, the update goes back to string 0 even though two strings had been
        // stepped past.
        assertEquals(shown(strings.get(0), 0), text(activity, R.id.textViewOTC));
        server.setPolicy(USER, "syncIndex", "YES");
        server.setTokenIndex(USER, 40);
        select(activity, R.id.nav_update);
        assertEquals(shown(strings.get(40), 40), text(activity, R.id.textViewOTC));
        assertEquals("60", text(activity, R.id.textViewIndexRemains));
    }
}
