/*
 * Drives the PIN entry screen that appears after provisioning when the promptForPinOTCExtraction
 * policy is YES. It presses digit buttons and submit, then compares the code on the following
 * one-time-code screen with one rebuilt by masked() from the server's security strings. It also
 * checks ValueMasker.maskValue directly.
 */
package com.cylalor.authcontrolmobilehl;

import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;
import com.cylalor.authcontrolmobilehl.fragment.SecurityCodeFragment;
import com.cylalor.authcontrolmobilehl.masking.ValueMasker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SecurityCodeTest extends AppTestBase {
    /**
     * Indexed by digit value, so KEYS[c - '0'] gives the button for character c. A non-digit in a
     * PIN passed to press() would index outside the array and throw.
     */
    private static final int[] KEYS = {R.id.buttonZero, R.id.buttonOne, R.id.buttonTwo, R.id.buttonThree,
            R.id.buttonFour, R.id.buttonFive, R.id.buttonSix, R.id.buttonSeven, R.id.buttonEight, R.id.buttonNine};

    private MainActivity provisionPinMode() {
        server.addSite(SITE, false, false, true, true);
        // The policy is set before provision() so that the app starts on the PIN screen, as the
        // assertion below checks.
        server.setPolicy(USER, "promptForPinOTCExtraction", "YES");
        MainActivity activity = provision(SITE, USER, CODE);
        assertTrue(screen(activity) instanceof SecurityCodeFragment);
        return activity;
    }

    private static void press(MainActivity activity, String pin) {
        for (char c : pin.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
    }

    private static void submit(MainActivity activity) {
        activity.findViewById(R.id.buttonSubmitPin).performClick();
        idle(1);
    }

    /** The code the user reads: each mapped character and the index, spaced as ValueMasker does. */
    private static String masked(String string, String pin, String index) {
        StringBuilder sb = new StringBuilder();
        // Digit 1 reads position 0 and digit 0 reads position 9. For string "0123456789", PIN
        // "5091" and index "12", the result is "4 9 8 0 12".
        for (char c : pin.toCharArray()) sb.append(string.charAt(c == '0' ? 9 : c - '1')).append(' ');
        return sb + index;
    }

    /** All but the last totalInputStrength characters are spaced out. */
    @Test
    public void maskKeepsItsStrength() {
        assertEquals("a b c d ef", ValueMasker.maskValue("abcdef", 2));
        assertEquals("a b c def", ValueMasker.maskValue("abcdef", 3));
    }

    @Test
    public void pinGivesOneTimeCode() {
        MainActivity activity = provisionPinMode();
        submit(activity);
        assertEquals(string(R.string.security_code_pin_empty), toast());
        press(activity, "12");
        activity.findViewById(R.id.buttonClear).performClick();
        assertEquals("", text(activity, R.id.textViewOTC));
        // Ten digits are pressed, but only nine stars show and the expected code uses "987654321",
        // so the tenth press is not taken.
        press(activity, "9876543210");
        assertEquals(string(R.string.security_code_pin_empty), toast());
        assertEquals("*********", text(activity, R.id.textViewOTC));
        submit(activity);
        assertTrue(screen(activity) instanceof OtcFragment);
        String first = server.getSecurityStrings(USER).get(0);
        assertEquals(masked(first, "987654321", "00"), text(activity, R.id.textViewOTC));
    }

    /** Digit d reads position d of the string at the current index, 0 reads position 10; the index follows. */
    @Test
    public void pinMapsThroughCurrentString() {
        server.setPolicy(USER, "syncIndex", "YES");
        MainActivity activity = provisionPinMode();
        server.setTokenIndex(USER, 12);
        press(activity, "5091");
        submit(activity);
        String current = server.getSecurityStrings(USER).get(12);
        assertEquals(masked(current, "5091", "12"), text(activity, R.id.textViewOTC));
    }
}
