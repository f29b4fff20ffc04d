/*
 * Checks the OATH screen and OathClient. The shown code equals the TOTP of the provision code and
 * can be copied with a long click, and the progress counts through a 60-second step. Pausing and
 * resuming starts no extra refresh thread, and hotp matches the known test vectors.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.lifecycle.Lifecycle;

import com.cylalor.authcontrolmobilehl.fragment.OathFragment;
import com.cylalor.authcontrolmobilehl.security.oath.OathClient;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OathTest extends AppTestBase {

    /** TOTP of the provision code, 6 digits, 60-second step. */
    private static String totp() {
        // Dividing milliseconds by 60000 gives the same minute counter as getStatus.
        return OathClient.hotp(CODE.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() / 60000, 6);
    }

    @Test
    public void showsAndCopiesOathCode() throws Exception {
        server.addSite(SITE, true, true, false, true);
        // Computed before provisioning, and the check below also accepts a fresh value, so
        // crossing a minute boundary meanwhile does not fail the test.
        String before = totp();
        MainActivity activity = provision(SITE, USER, CODE);
        assertTrue(screen(activity) instanceof OathFragment);
        String shown = text(activity, R.id.otcOath);
        assertTrue(shown + " not " + before, shown.equals(before) || shown.equals(totp()));
        ProgressBar progress = activity.findViewById(R.id.progressOath);
        assertEquals(60, progress.getMax());
        // The progress text is filled off the main thread. This waits up to 30 tries of 100 ms of
        // real time, running posted main-looper work after each.
        for (int i = 0; i < 30 && text(activity, R.id.textProgress).isEmpty(); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue(progress.getProgress() > 0);
        // The label shows the bar's own progress over its maximum of 60.
        assertEquals(progress.getProgress() + "/60", text(activity, R.id.textProgress));
        activity.findViewById(R.id.otcOath).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Paused and resumed, the screen keeps one refresh loop. */
    @Test
    public void resumeKeepsOneRefreshLoop() throws Exception {
        server.addSite(SITE, true, true, false, true);
        MainActivity activity = provision(SITE, USER, CODE);
        // A real sleep lets the background loop start and settle before threads are counted.
        Thread.sleep(2100);
        long before = refreshLoops();
        for (Lifecycle.State state : new Lifecycle.State[]{Lifecycle.State.STARTED, Lifecycle.State.RESUMED}) {
            // Lowering the fragment to STARTED pauses it, and raising it to RESUMED resumes it, in
            // that order.
            activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(screen(activity), state).commitNow();
        }
        Thread.sleep(2100);
        // The same thread count after resuming shows the old loop was not joined by a second one.
        assertEquals(before, refreshLoops());
    }

    private static long refreshLoops() {
        // Counts live threads with any frame in OathFragment or its nested classes, since
        // startsWith also matches names with a '$' suffix.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(OathFragment.class.getName()))).count();
    }

    /** RFC 4226 Appendix D, RFC 6238 (SHA1, 30 s step, 8 digits) and the 100 ten-digit security strings. */
    @Test
    public void oathClientFollowsRfcs() {
        byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        String[] hotp = new String[10];
        for (int i = 0; i < 10; i++) hotp[i] = OathClient.hotp(secret, i, 6);
        assertEquals(Arrays.asList("755224", "287082", "359152", "969429", "338314", "254676", "287922",
                "162583", "399871", "520489"), Arrays.asList(hotp));
        // 59 / 30 gives counter 1, so the 8-digit value shares its last six digits with the
        // 6-digit code 287082.
        assertEquals("94287082", OathClient.hotp(secret, 59 / 30, 8));
        // 1111111109 / 30 is counter 37037036.
        assertEquals("07081804", OathClient.hotp(secret, 1111111109L / 30, 8));
        String[] codes = new OathClient().getCode(CODE).split(";");
        assertEquals(100, codes.length);
        for (String code : codes) assertTrue(code, code.matches("\\d{10}"));
        // The last string is counter 99, so the codes run in counter order from 0.
        assertEquals(OathClient.hotp(CODE.getBytes(StandardCharsets.UTF_8), 99, 10), codes[99]);
    }
}
