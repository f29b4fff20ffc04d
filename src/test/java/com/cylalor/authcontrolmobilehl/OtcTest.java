/*
 * Drives the one-time-code screen after provisioning and checks what it shows: the spaced-out
 * string with its index, the remaining count and its colour, copying on long press, and a new set
 * after the last string. Each test registers a site on the test server and provisions through
 * AppTestBase. The expected strings come from the server's list or from HOTP values computed
 * locally. Clicks go through click(), which idles once so the handler's result is visible before
 * the next assertion.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;
import com.cylalor.authcontrolmobilehl.security.oath.OathClient;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OtcTest extends AppTestBase {
    /**
     * ARGB colours of textViewIndexRemains: green at 31 and above, orange from 30 down to 15, red
     * at 14 and below, as asserted at the end of the file.
     */
    private static final int GREEN = 0xff669900, ORANGE = 0xffff8800, RED = 0xffcc0000;

    /** What textViewOTC shows: the string spaced out, then its two-digit index. */
    private static String shown(String string, int index) {
        // The regex adds a space after every character except the last, so shown("1234", 3) gives
        // "1 2 3 4 03".
        return string.replaceAll(".(?!$)", "$0 ") + String.format(" %02d", index);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets posted work such as toasts, fragment changes and network results run before the
        // caller asserts.
        idle(1);
    }

    private static String remaining(MainActivity activity) {
        return text(activity, R.id.textViewIndexRemains);
    }

    private static int colour(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewIndexRemains)).getCurrentTextColor();
    }

    @Test
    public void browsesServerStrings() {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = provision(SITE, USER, CODE);
        assertTrue(screen(activity) instanceof OtcFragment);
        // Read after provisioning, so this is the list the app downloaded for USER.
        List<String> strings = server.getSecurityStrings(USER);
        assertEquals(shown(strings.get(0), 0), text(activity, R.id.textViewOTC));
        // There are 100 strings and index 0 is shown, so 99 remain.
        assertEquals("99", remaining(activity));
        assertEquals(GREEN, colour(activity));
        click(activity, R.id.nextOTC);
        assertEquals(shown(strings.get(1), 1), text(activity, R.id.textViewOTC));
        assertEquals("98", remaining(activity));
        // A long press copies the raw string, without the spaces and index that are added for
        // display.
        activity.findViewById(R.id.textViewOTC).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(strings.get(1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(activity, R.id.previousOTC);
        assertEquals(shown(strings.get(0), 0), text(activity, R.id.textViewOTC));
        // At index 0 there is no earlier string, so only a toast appears.
        click(activity, R.id.previousOTC);
        assertEquals(string(R.string.otc_no_previous_otc), toast());
        // Ninety-nine steps from index 0 reach the last string, index 99.
        for (int i = 0; i < 99; i++) click(activity, R.id.nextOTC);
        assertEquals(shown(strings.get(99), 99), text(activity, R.id.textViewOTC));
        // Passing the end fetches a new set, which is shown from index 0 with 99 remaining again.
        click(activity, R.id.nextOTC);
        assertEquals(string(R.string.app_successupdatecodes), toast());
        assertEquals(shown(strings.get(0), 0), text(activity, R.id.textViewOTC));
        assertEquals("99", remaining(activity));
    }

    /** In local mode the last string is the key of the next set. */
    @Test
    public void localModeRegeneratesAtLastString() {
        server.addSite(SITE, false, true, false, true);
        MainActivity activity = provision(SITE, USER, CODE);
        // The expected last string is the HOTP of the provisioning code at counter 99, with 10
        // digits.
        String last = OathClient.hotp(CODE.getBytes(StandardCharsets.UTF_8), 99, 10);
        for (int i = 0; i < 99; i++) click(activity, R.id.nextOTC);
        assertEquals(shown(last, 99), text(activity, R.id.textViewOTC));
        click(activity, R.id.nextOTC);
        assertEquals(string(R.string.app_successupdatecodes), toast());
        // The next set is keyed by the previous set's last string, starting at counter 0.
        assertEquals(shown(OathClient.hotp(last.getBytes(StandardCharsets.UTF_8), 0, 10), 0), text(activity, R.id.textViewOTC));
        assertEquals("99", remaining(activity));
    }

    /** Max tokens drops only when the index passes the sequence number; count colours at 31/30 and 15/14. */
    @Test
    public void stepRulesAndCountColours() {
        server.addSite(SITE, false, false, true, true);
        MainActivity activity = provision(SITE, USER, CODE);
        List<String> strings = server.getSecurityStrings(USER);
        click(activity, R.id.nextOTC);
        click(activity, R.id.nextOTC);
        // Forward to 2 and back to 1 leaves 97, the lowest count reached; it is not recomputed
        // from the current index.
        click(activity, R.id.previousOTC);
        assertEquals(shown(strings.get(1), 1), text(activity, R.id.textViewOTC));
        assertEquals("97", remaining(activity));
        // Index 2 was already reached, so the count stays at 97.
        click(activity, R.id.nextOTC);
        assertEquals("97", remaining(activity));
        // Index 3 is new, so the count drops to 96.
        click(activity, R.id.nextOTC);
        assertEquals(shown(strings.get(3), 3), text(activity, R.id.textViewOTC));
        assertEquals("96", remaining(activity));
        // Pairs of remaining count and expected colour, on either side of each band edge.
        int[][] boundaries = {{31, GREEN}, {30, ORANGE}, {15, ORANGE}, {14, RED}};
        for (int[] b : boundaries) {
            while (Integer.parseInt(remaining(activity)) > b[0]) click(activity, R.id.nextOTC);
            assertEquals(b[0] + "", remaining(activity));
            assertEquals(b[1], colour(activity));
        }
    }
}
