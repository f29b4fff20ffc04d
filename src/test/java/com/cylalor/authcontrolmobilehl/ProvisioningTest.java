package com.cylalor.authcontrolmobilehl;

import com.cylalor.authcontrolmobilehl.fragment.OathFragment;
import com.cylalor.authcontrolmobilehl.fragment.SecurityCodeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProvisioningTest extends AppTestBase {

    @Test
    public void serverStringsMode() {
        server.addSite(SITE, false, false, true, true);
        server.setPolicy(USER, "promptForPinOTCExtraction", "YES");
        MainActivity activity = provision(SITE, USER, CODE);
        assertEquals(string(R.string.provisioning_success), toast());
        assertTrue(screen(activity) instanceof SecurityCodeFragment);
        assertEquals(PUSH_TOKEN, server.getLastProvisionPushId());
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
}
