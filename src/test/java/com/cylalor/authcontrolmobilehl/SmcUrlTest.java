/*
 * Checks that SmcUrl.isKnownUrl accepts only exact completion URLs on the two vendor hosts, over
 * http or https, with one trailing slash allowed on vendor-b.
 */
package com.cylalor.authcontrolmobilehl;

import com.cylalor.authcontrolmobilehl.endpoints.SmcUrl;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmcUrlTest {

    @Test
    public void knownUrls() {
        assertTrue(SmcUrl.isKnownUrl("https://smc.vendor-a.example/smc/complete"));
        assertTrue(SmcUrl.isKnownUrl("http://smc.vendor-a.example/smc/complete"));
        assertTrue(SmcUrl.isKnownUrl("https://smc.vendor-b.example/smc/complete/"));
        assertTrue(SmcUrl.isKnownUrl("http://smc.vendor-b.example/smc/complete"));
        assertFalse(SmcUrl.isKnownUrl("https://smc.vendor-b.example/smc/complete//"));
        assertFalse(SmcUrl.isKnownUrl("https://smc.vendor-c.example/smc/complete"));
        // The scheme is matched case-sensitively, and empty or null input gives false rather than
        // an exception.
        assertFalse(SmcUrl.isKnownUrl("HTTPS://smc.vendor-a.example/smc/complete"));
        assertFalse(SmcUrl.isKnownUrl(""));
        assertFalse(SmcUrl.isKnownUrl(null));
    }
}
