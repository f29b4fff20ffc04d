/*
 * Feeds SasMessages hand-written server replies and checks how each parser maps XML elements onto
 * the settings objects it returns. The mapping reuses general-purpose getters, so each assertion
 * joins several of them into one string to show which element lands where. sas() wraps a body in
 * the SASResponse envelope with a version and request id. Replies without that root come back as
 * null.
 */
package com.cylalor.authcontrolmobilehl;

import com.cylalor.authcontrolmobilehl.domain.configuration.SasMessages;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.DeviceSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ExtendedSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ProfileSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The server's replies as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class SasMessagesTest {
    /**
     * Shared by both tests; each call parses one complete reply string.
     */
    private final SasMessages sas = new SasMessages();

    private static String sas(String body) {
        // Version 3.6 and RequestID 7 reappear in the provisioning result as nickname and
        // username.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SASResponse><Version>3.6</Version><RequestID>7</RequestID>"
                + body + "</SASResponse>";
    }

    /** Id, policies and strings count only after a PASS Result; a FAIL keeps only its Error. */
    @Test
    public void provisionAndSecurityStringsReplies() {
        // The syncIndex policy comes before Result, while the policies after PASS are the ones
        // read.
        ProfileSettings pass = sas.parseProvisionResponse(sas("<Policy id=\"syncIndex\">YES</Policy><Result>PASS</Result>"
                + "<Id>42</Id><Policy id=\"promptForPinOTCExtraction\">YES</Policy><Policy id=\"supportPhoneNumber\">555</Policy>"));
        // Version, request id, result and Id map to nickname, username, password and port; host
        // stays null on PASS.
        assertEquals("3.6|7|PASS|42|null", pass.getNickname() + "|" + pass.getUsername() + "|" + pass.getPassword()
                + "|" + pass.getPort() + "|" + pass.getHost());
        // The PIN-prompt and support-phone policies map to the server's name and protocol; timeout
        // is never set.
        assertEquals("YES|555|null", pass.getServer().getName() + "|" + pass.getServer().getProtocol() + "|" + pass.getServer().getTimeout());

        ProfileSettings fail = sas.parseProvisionResponse(sas("<Result>FAIL</Result><Error>Bad code</Error><Id>42</Id>"
                + "<Policy id=\"promptForPinOTCExtraction\">YES</Policy>"));
        // On FAIL the Error lands in host, and the Id and policy that follow it are dropped.
        assertEquals("FAIL|Bad code|null|null", fail.getPassword() + "|" + fail.getHost() + "|" + fail.getPort() + "|" + fail.getServer().getName());

        DeviceSettings strings = sas.parseSecurityStringsResponse(sas("<Result>PASS</Result>"
                + "<Policy id=\"allowUserToBrowseStrings\">ON</Policy><SecurityStrings>0123;4567</SecurityStrings>"));
        // The strings stay as one semicolon-separated text in port, and the browse policy goes to
        // the server's host.
        assertEquals("PASS|0123;4567|ON", strings.getPassword() + "|" + strings.getPort() + "|" + strings.getServer().getHost());

        String errorPage = "<html><body><Result>PASS</Result></body></html>";
        // With the wrong root element, both parsers return null even though a Result is present.
        assertNull(sas.parseProvisionResponse(errorPage));
        assertNull(sas.parseSecurityStringsResponse(errorPage));
    }

    /** Ping result, and server details read up to errorDescription only. */
    @Test
    public void pingAndServerDetailsReplies() {
        // The ping result is carried in address.
        assertEquals("PASS", sas.parseBasicResponse(sas("<Result>PASS</Result>")).getAddress());
        assertNull(sas.parseBasicResponse("<other><Result>PASS</Result></other>"));

        ExtendedSettings details = sas.parseServerDetails("<getServerDetailsResponse><responseCode>0</responseCode>"
                + "<hostname>sas.example</hostname><usingSSL>YES</usingSSL><pushSupport>NO</pushSupport><local>NO</local>"
                + "<pin>YES</pin><oath>NO</oath><port>8443</port><errorDescription></errorDescription>"
                + "<connectionType>late</connectionType></getServerDetailsResponse>");
        // The elements map in order to nickname through username; the empty errorDescription gives
        // an empty string, and connectionType after it is not read, so label stays null.
        assertEquals("0|sas.example|YES|NO|NO|YES|NO|8443||null", details.getNickname() + "|" + details.getPassword()
                + "|" + details.getHost() + "|" + details.getPort() + "|" + details.getPath() + "|" + details.getProtocol()
                + "|" + details.getTimeout() + "|" + details.getRetries() + "|" + details.getUsername() + "|" + details.getLabel());
        // The wrong root element again gives null.
        assertNull(sas.parseServerDetails("<html><responseCode>0</responseCode></html>"));
    }
}
