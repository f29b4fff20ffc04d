/*
 * Checks that the Call and Mail drawer items use the user's supportPhoneNumber and
 * supportEmailAddress policies to start a dial or send intent. It also checks that empty policies
 * give toasts and start nothing.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SupportContactTest extends AppTestBase {

    @Test
    public void callAndMailUseThePolicies() {
        server.addSite(SITE, false, false, true, true);
        server.setPolicy(USER, "supportPhoneNumber", "555-0199");
        server.setPolicy(USER, "supportEmailAddress", "help@example.com");
        MainActivity activity = provision(SITE, USER, CODE);

        select(activity, R.id.nav_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number as a tel: URI; no call is placed.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-0199", call.getData().toString());

        select(activity, R.id.nav_mail);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL is a string array, so the one address arrives as a one-element array.
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void emptyPoliciesGiveToasts() {
        server.addSite(SITE, false, false, true, true);
        server.setPolicy(USER, "supportPhoneNumber", "");
        server.setPolicy(USER, "supportEmailAddress", "");
        MainActivity activity = provision(SITE, USER, CODE);

        select(activity, R.id.nav_call);
        assertEquals(string(R.string.app_nocallnumber), toast());
        select(activity, R.id.nav_mail);
        assertEquals(string(R.string.app_noemailaddress), toast());
        // Checked once after both selections, so neither the call item nor the mail item started
        // an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
