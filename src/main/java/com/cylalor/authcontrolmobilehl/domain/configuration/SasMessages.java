/*
 * Builds the XML requests and URL-encoded form parameters sent to the SAS server, and turns its
 * XML responses into settings objects whose fields are then copied into the static
 * ProvisioningManager store. Request builders read ProvisioningManager at call time. Parsers walk
 * a response with an XmlPullParser and fill AuthSettings, ProfileSettings, DeviceSettings or
 * ExtendedSettings. The matching apply methods write those fields back to ProvisioningManager.
 * Applying the provision response stores the provision id that the security-strings request and
 * the approve and deny parameters later send. Security strings arrive as semicolon-separated text,
 * are stored as JSON of SecurityString objects and are read back as a list.
 */
package com.cylalor.authcontrolmobilehl.domain.configuration;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.AuthSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.DeviceSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ExtendedSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ProfileSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ServerSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.push.PushRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

// Builds the SAS XML requests (protocol version 3.6) and parses the server's responses.
public class SasMessages {

    /**
     * Produces a SASRequest holding only Version and the lowercase "ping" Action. The text starts
     * with an XML declaration that has UTF-8 encoding and standalone set to yes.
     */
    public String buildPingRequest() {
        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            // The writer must be attached before startDocument, because every later call writes
            // straight into it.
            s.setOutput(writer);
            s.startDocument("UTF-8", true);
            s.startTag("", "SASRequest");
            s.startTag("", "Version");
            s.text("3.6");
            s.endTag("", "Version");
            s.startTag("", "Action");
            s.text("ping");
            s.endTag("", "Action");
            s.endTag("", "SASRequest");
            // endDocument closes any still-open tags and flushes the serializer, so
            // writer.toString() is complete only after this call.
            s.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Serializer failures are wrapped unchecked, so callers need no throws clause; the
            // same pattern is used in every request builder here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Every value is read from ProvisioningManager at call time, so the user name, provision code
     * and push token must be set before this runs.
     */
    public String buildProvisionRequest() {
        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);
            s.startDocument("UTF-8", true);
            s.startTag("", "SASRequest");
            s.startTag("", "Version");
            s.text("3.6");
            s.endTag("", "Version");
            s.startTag("", "Action");
            // This Action is "Provision" with a capital P, while the ping Action is all lowercase;
            // the exact case is what gets sent.
            s.text("Provision");
            s.endTag("", "Action");
            s.startTag("", "Username");
            // XmlSerializer.text escapes markup characters such as < and &, so a user name
            // containing them stays text and does not open new elements.
            s.text(ProvisioningManager.getUserId());
            s.endTag("", "Username");
            s.startTag("", "ProvisionCode");
            s.text(ProvisioningManager.getProvisionCode());
            s.endTag("", "ProvisionCode");
            s.startTag("", "PushId");
            s.text(ProvisioningManager.getPushToken());
            s.endTag("", "PushId");
            s.startTag("", "DeviceOS");
            // The device OS is fixed to ANDROID and does not come from ProvisioningManager.
            s.text("ANDROID");
            s.endTag("", "DeviceOS");
            s.endTag("", "SASRequest");
            s.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: push token "a b", request token "t1", user "u@x" and provision id "7" give
     * "&answer=yes&pushId=a+b&code=t1&username=u%40x&userId=7", because URLEncoder turns a space
     * into + and @ into %40.
     */
    public String buildApproveParams() {
        // The leading & means the result is appended to an existing query string. Approve carries
        // the request's push token as code, which the deny parameters leave out. Each value is URL encoded.
        return "&answer=yes&pushId="
                + formValue(ProvisioningManager.getPushToken())
                + "&code="
                + formValue(PushRequest.getInstance().getToken())
                + "&username="
                + formValue(ProvisioningManager.getUserId())
                + "&userId="
                + formValue(ProvisioningManager.getProvisionId())
                ;
    }

    /**
     * Builds the same parameters as the approve case, with answer=no and no code parameter, in the
     * order pushId, username, userId, each value passed through formValue.
     */
    public String buildDenyParams() {
        return "&answer=no&pushId="
                + formValue(ProvisioningManager.getPushToken())
                + "&username="
                + formValue(ProvisioningManager.getUserId())
                + "&userId="
                + formValue(ProvisioningManager.getProvisionId())
                ;
    }

    /** URL encodes a form or query value; a null value is sent as "null", as before. */
    @SneakyThrows
    static String formValue(String value) {
        // URLEncoder.encode with a charset name declares UnsupportedEncodingException, and
        // @SneakyThrows lets it pass undeclared; UTF-8 is a charset every Java platform must
        // support. Example: "a&b=c" becomes "a%26b%3Dc".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * The Id sent is the stored provision id, which applyProvisionResponse sets from the Id in the
     * provision response.
     */
    public String buildSecurityStringsRequest() {
        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();


        try {
            s.setOutput(writer);
            s.startDocument("UTF-8", true);
            s.startTag("", "SASRequest");
            s.startTag("", "Version");
            s.text("3.6");
            s.endTag("", "Version");
            s.startTag("", "Action");
            // The Action name "SecurityStrings" is also the element name that
            // parseSecurityStringsResponse reads the answer from.
            s.text("SecurityStrings");
            s.endTag("", "Action");
            s.startTag("", "Id");
            // Whatever provision id is stored at call time is sent, so this request belongs after
            // applyProvisionResponse has stored the Id from a PASS response.
            s.text(ProvisioningManager.getProvisionId());
            s.endTag("", "Id");
            s.endTag("", "SASRequest");
            s.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds
     * SecurityString objects and not plain maps. Gson returns null for null or empty input, and
     * each JSON object's "a" key fills the value field.
     */
    public List<SecurityString> parseSecurityStringsJson(String securityStringsJson) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<SecurityString>>(){}.getType();

        return gson.fromJson(securityStringsJson, type);
    }

    /**
     * Expects the object from parseProvisionResponse and copies its fields as that parser filled
     * them: nickname (Version) to account label, username (RequestID) to contact email, password
     * (Result) to verify status, host (Error) to device info and port (Id) to provision id. Each
     * policy is written only when its element was present, so a missing policy leaves the stored
     * setting unchanged.
     */
    public void applyProvisionResponse(ProfileSettings profileSettings) {
        ProvisioningManager.setAccountLabel(profileSettings.getNickname());
        ProvisioningManager.setContactEmail(profileSettings.getUsername());
        ProvisioningManager.setVerifyStatus(profileSettings.getPassword());
        ProvisioningManager.setDeviceInfo(profileSettings.getHost());
        ProvisioningManager.setProvisionId(profileSettings.getPort());

        if (profileSettings.getServer().getName() != null) {
            // Only the exact, case-sensitive text "YES" maps to 0; any other text, such as "yes"
            // or "NO", maps to -1. The other yes/no policies below use the same mapping.
            ProvisioningManager.setPromptForPin(profileSettings.getServer().getName().equals("YES") ? 0 : -1);
        }

        if (profileSettings.getServer().getHost() != null) {
            ProvisioningManager.setAllowBrowseStrings(profileSettings.getServer().getHost().equals("YES") ? 0 : -1);
        }

        if (profileSettings.getServer().getPath() != null) {
            // The support email and phone policies are stored as received, with no YES mapping.
            ProvisioningManager.setSupportEmailAddress(profileSettings.getServer().getPath());
        }

        if (profileSettings.getServer().getProtocol() != null) {
            ProvisioningManager.setSupportPhoneNumber(profileSettings.getServer().getProtocol());
        }

        if (profileSettings.getServer().getPort() != null) {
            ProvisioningManager.setShowSettings(profileSettings.getServer().getPort().equals("YES") ? 0 : -1);
        }

        if (profileSettings.getServer().getTimeout() != null) {
            ProvisioningManager.setSyncIndex(profileSettings.getServer().getTimeout().equals("YES") ? 0 : -1);
        }
    }

    /**
     * The header fields are copied every time, but the security strings and policies are applied
     * only when the stored Result is "PASS". On-or-off policies in this response compare against
     * "ON", not "YES".
     */
    public void applySecurityStringsResponse(DeviceSettings deviceSettings) {
        ProvisioningManager.setAccountLabel(deviceSettings.getNickname());
        ProvisioningManager.setContactEmail(deviceSettings.getUsername());
        ProvisioningManager.setVerifyStatus(deviceSettings.getPassword());
        ProvisioningManager.setDeviceInfo(deviceSettings.getHost());

        // This reads back the Result that was just stored through setVerifyStatus above, so it
        // tests this response's Result.
        if (ProvisioningManager.getVerifyStatus().equals("PASS")) {
            // The strings are stored as JSON first and the token list is then parsed from that
            // stored JSON, so both always describe the same strings. Example: "abc;def" is stored
            // as [{"a":"abc"},{"a":"def"}] and becomes two SecurityString tokens.
            ProvisioningManager.setSecurityStringsJson(splitToJson(deviceSettings.getPort()));
            ProvisioningManager.setTokens(parseSecurityStringsJson(ProvisioningManager.getSecurityStringsJson()));

            if (deviceSettings.getServer().getName() != null) {
                // Exactly "ON" maps to 0 and anything else to -1, so a value of "YES" here would
                // turn the setting off.
                ProvisioningManager.setPromptForPin(deviceSettings.getServer().getName().equals("ON") ? 0 : -1);
            }

            if (deviceSettings.getServer().getHost() != null) {
                ProvisioningManager.setAllowBrowseStrings(deviceSettings.getServer().getHost().equals("ON") ? 0 : -1);
            }

            if (deviceSettings.getServer().getPath() != null) {
                ProvisioningManager.setSupportEmailAddress(deviceSettings.getServer().getPath());
            }

            if (deviceSettings.getServer().getProtocol() != null) {
                ProvisioningManager.setSupportPhoneNumber(deviceSettings.getServer().getProtocol());
            }

            if (deviceSettings.getServer().getPort() != null) {
                ProvisioningManager.setShowSettings(deviceSettings.getServer().getPort().equals("ON") ? 0 : -1);
            }

            if (deviceSettings.getServer().getTimeout() != null) {
                ProvisioningManager.setSyncIndex(deviceSettings.getServer().getTimeout().equals("ON") ? 0 : -1);
            }
        }
    }

    /**
     * Copies parsed server details into ProvisioningManager in order. The responseCode, held in
     * nickname, must parse as an integer. Any exception is logged and rethrown as
     * ProvisioningException with its message. This includes a NumberFormatException, or a
     * NullPointerException when a flag element was absent. Setters that ran before the failing
     * step keep their new values.
     */
    public void applyServerDetails(ExtendedSettings extendedSettings) throws ProvisioningException {
        try {
            ProvisioningManager.setProvisionMode(Integer.parseInt(extendedSettings.getNickname()));
            ProvisioningManager.setDomainLabel(extendedSettings.getUsername());
            ProvisioningManager.setHost(extendedSettings.getPassword());
            ProvisioningManager.setAppPath(extendedSettings.getLabel());
            ProvisioningManager.setPort(extendedSettings.getRetries());
            // The field mapping follows parseServerDetails: host is usingSSL, path is local,
            // timeout is oath, protocol is pin and port is pushSupport. Each gives 0 for exactly
            // "YES" and -1 otherwise.
            ProvisioningManager.setUseSsl(extendedSettings.getHost().equals("YES") ? 0 : -1);
            ProvisioningManager.setUseLocal(extendedSettings.getPath().equals("YES") ? 0 : -1);
            ProvisioningManager.setUseOath(extendedSettings.getTimeout().equals("YES") ? 0 : -1);
            ProvisioningManager.setUsePin(extendedSettings.getProtocol().equals("YES") ? 0 : -1);
            ProvisioningManager.setTokenType(extendedSettings.getPort().equals("YES") ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ProvisioningException.fromMessage(ex.getMessage());
        }
    }

    /**
     * String.split drops trailing empty parts but keeps inner ones. So "a;b;" gives two entries,
     * "a;;b" gives three with an empty middle value, and "" gives one entry with an empty value.
     * The output is the JSON array read by parseSecurityStringsJson.
     */
    public String splitToJson(String securityStrings) {
        Gson gson = new Gson();
        String[] strings = securityStrings.split(";");
        List<SecurityString> securityStringList = new ArrayList<>();
        for (String s : strings) {
            SecurityString securityString = new SecurityString();
            securityString.setValue(s);
            securityStringList.add(securityString);
        }

        return gson.toJson(securityStringList);
    }

    /**
     * This is the inverse of parseSecurityStringsJson. Each element is written as {"a":value}, and
     * with Gson's defaults an element whose value is null is written as {} with no "a" key.
     */
    public String toJson(List<SecurityString> securityStrings) {
        Gson gson = new Gson();

        return gson.toJson(securityStrings);
    }

    /**
     * Reads SASResponse's Version into port, RequestID into password and Result into address;
     * Error is kept only after a FAIL Result. Elements outside SASResponse are ignored because
     * authSettings is still null there.
     */
    @SneakyThrows
    public AuthSettings parseBasicResponse(String authResponse) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            // The factory is not namespace aware by default, so element names are compared exactly
            // as written, including any prefix.
            parser.setInput(new StringReader(authResponse));
            int eventType = parser.getEventType();
            Boolean loop = true;
            String resultName = "";
            AuthSettings authSettings = null;
            // Each pass handles the current event and then advances with next(); the loop ends
            // only at END_DOCUMENT.
            while (loop) {
                String name = parser.getName();

                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName().toString();

                        if (name.equals("SASResponse")) {
                            authSettings = new AuthSettings();
                        } else if (authSettings != null) {
                            if (name.equals("Version")) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, which the next() call at the bottom of the loop then
                                // steps past. An element with child elements makes nextText throw
                                // XmlPullParserException.
                                authSettings.setPort(parser.nextText());
                            }
                            if (name.equals("RequestID")) {
                                authSettings.setPassword(parser.nextText());
                            }
                            if (name.equals("Result")) {
                                authSettings.setAddress(parser.nextText());
                                resultName = authSettings.getAddress();
                            }
                            // resultName starts empty, so an Error element that comes before
                            // Result is skipped. For example, Result FAIL followed by Error "bad
                            // code" stores "bad code" as username.
                            if (resultName.equals("FAIL") && name.equals("Error")) {
                                authSettings.setUsername(parser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName().toString();
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        loop = false;
                        break;
                }

                eventType = parser.next();
            }
            // The result is null when no SASResponse start tag was seen.
            return authSettings;
        } catch (XmlPullParserException | IOException ex) {
            // XML and read failures are logged and reported as ProvisioningException carrying the
            // parser's message.
            ex.printStackTrace();
            throw ProvisioningException.fromMessage(ex.getMessage());
        }
    }

    /**
     * Reads SASResponse into ProfileSettings: Version goes to nickname, RequestID to username and
     * Result to password. Once Result is PASS, Id goes to port and Policy elements fill a
     * ServerSettings that is attached at the end. While the Result is not yet PASS, which includes
     * elements that come before Result, an Error element is stored in host.
     */
    @SneakyThrows
    public ProfileSettings parseProvisionResponse(String provisionResponse) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(provisionResponse));
            int eventType = parser.getEventType();
            Boolean loop = true;
            String resultName = "";
            ProfileSettings profileSettings = null;
            ServerSettings serverSettings = null;
            while (loop) {
                String name = parser.getName();

                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName().toString();
                        if (name.equals("SASResponse")) {
                            profileSettings = new ProfileSettings();
                            serverSettings = new ServerSettings();
                        }
                        else if (profileSettings != null) {
                            if (name.equals("Version")) {
                                profileSettings.setNickname(parser.nextText());
                            }
                            if (name.equals("RequestID")) {
                                profileSettings.setUsername(parser.nextText());
                            }
                            if (name.equals("Result")) {
                                profileSettings.setPassword(parser.nextText());
                                resultName = profileSettings.getPassword();
                            }
                            // resultName starts empty, so until a PASS Result has been read, Id
                            // and Policy elements are ignored and only Error is recognised.
                            if (resultName.equals("PASS")) {
                                if (name.equals("Id")) {
                                    profileSettings.setPort(parser.nextText());
                                }
                                // Only the first attribute is checked, so a Policy is read only
                                // when "id" is its first attribute; unknown ids are skipped. The
                                // mapping is promptForPinOTCExtraction to name,
                                // allowUserToBrowseStrings to host, supportEmailAddress to path,
                                // supportPhoneNumber to protocol, showSettings to port and
                                // syncIndex to timeout.
                                if (name.equals("Policy") && parser.getAttributeName(0).equals("id")) {
                                    if (parser.getAttributeValue(0).equals("promptForPinOTCExtraction")) {
                                        // Example: <Policy
                                        // id="promptForPinOTCExtraction">YES</Policy> stores "YES"
                                        // as the name, which applyProvisionResponse then turns
                                        // into promptForPin 0.
                                        serverSettings.setName(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("allowUserToBrowseStrings")) {
                                        serverSettings.setHost(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("supportEmailAddress")) {
                                        serverSettings.setPath(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("supportPhoneNumber")) {
                                        serverSettings.setProtocol(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("showSettings")) {
                                        serverSettings.setPort(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("syncIndex")) {
                                        serverSettings.setTimeout(parser.nextText());
                                    }
                                }
                            }
                            else if (name.equals("Error")) {
                                // The Error text goes into host, which applyProvisionResponse
                                // copies into the stored device info.
                                profileSettings.setHost(parser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName().toString();
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        loop = false;
                        break;
                }

                eventType = parser.next();
            }

            // Without a SASResponse element, for example on an error page, null is returned.
            if (profileSettings != null) profileSettings.setServer(serverSettings);
            return profileSettings;
        } catch (XmlPullParserException | IOException ex) {
            ex.printStackTrace();
            throw ProvisioningException.fromMessage(ex.getMessage());
        }
    }

    /**
     * Works like parseProvisionResponse, but after a PASS Result it reads the SecurityStrings
     * element into port instead of an Id. The Policy elements fill ServerSettings with the same
     * id-to-field mapping.
     */
    @SneakyThrows
    public DeviceSettings parseSecurityStringsResponse(String securityResponse) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(securityResponse));
            int eventType = parser.getEventType();
            Boolean loop = true;
            String resultName = "";
            DeviceSettings deviceSettings = null;
            ServerSettings serverSettings = null;
            while (loop) {
                String name = parser.getName();

                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName().toString();
                        if (name.equals("SASResponse")) {
                            deviceSettings = new DeviceSettings();
                            serverSettings = new ServerSettings();
                        } else if (deviceSettings != null) {
                            if (name.equals("Version")) {
                                deviceSettings.setNickname(parser.nextText());
                            }
                            if (name.equals("RequestID")) {
                                deviceSettings.setUsername(parser.nextText());
                            }
                            if (name.equals("Result")) {
                                deviceSettings.setPassword(parser.nextText());
                                resultName = deviceSettings.getPassword();
                            }
                            if (resultName.equals("PASS")) {
                                if (name.equals("SecurityStrings")) {
                                    // The raw semicolon-separated text is kept as it is;
                                    // applySecurityStringsResponse splits it through splitToJson.
                                    deviceSettings.setPort(parser.nextText());
                                }
                                if (name.equals("Policy") && parser.getAttributeName(0).equals("id")) {
                                    if (parser.getAttributeValue(0).equals("promptForPinOTCExtraction")) {
                                        serverSettings.setName(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("allowUserToBrowseStrings")) {
                                        serverSettings.setHost(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("supportEmailAddress")) {
                                        serverSettings.setPath(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("supportPhoneNumber")) {
                                        serverSettings.setProtocol(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("showSettings")) {
                                        serverSettings.setPort(parser.nextText());
                                    }
                                    else if (parser.getAttributeValue(0).equals("syncIndex")) {
                                        serverSettings.setTimeout(parser.nextText());
                                    }
                                }
                            }
                            else if (name.equals("Error")) {
                                deviceSettings.setHost(parser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName().toString();
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        loop = false;
                        break;
                }

                eventType = parser.next();
            }

            // Without a SASResponse element null is returned, which callers treat as no answer.
            if (deviceSettings != null) deviceSettings.setServer(serverSettings);
            return deviceSettings;
        } catch (XmlPullParserException | IOException ex) {
            ex.printStackTrace();
            throw ProvisioningException.fromMessage(ex.getMessage());
        }
    }

    /**
     * Reads a getServerDetailsResponse element into ExtendedSettings. There is no Result gate:
     * responseCode goes to nickname, hostname to password, usingSSL to host, pushSupport to port,
     * local to path, pin to protocol, oath to timeout, port to retries and connectionType to
     * label.
     */
    @SneakyThrows
    public ExtendedSettings parseServerDetails(String serverDetailsResponse) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(serverDetailsResponse));
            int eventType = parser.getEventType();
            Boolean loop = true;
            ExtendedSettings extendedSettings = null;
            while (loop) {
                String name = parser.getName();

                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName().toString();
                        if (name.equals("getServerDetailsResponse")) {
                            extendedSettings = new ExtendedSettings();
                        } else if (extendedSettings != null) {
                            if (name.equals("responseCode")) {
                                extendedSettings.setNickname(parser.nextText());
                            }
                            if (name.equals("errorDescription")) {
                                extendedSettings.setUsername(parser.nextText());
                                // Clearing loop stops the walk after the errorDescription element,
                                // so only fields from elements before it are set. The remaining
                                // flags stay null, and applyServerDetails then reports a
                                // ProvisioningException.
                                loop = false;
                            } else {
                                if (name.equals("hostname")) {
                                    extendedSettings.setPassword(parser.nextText());
                                }
                                if (name.equals("usingSSL")) {
                                    extendedSettings.setHost(parser.nextText());
                                }
                                if (name.equals("pushSupport")) {
                                    extendedSettings.setPort(parser.nextText());
                                }
                                if (name.equals("local")) {
                                    extendedSettings.setPath(parser.nextText());
                                }
                                if (name.equals("pin")) {
                                    extendedSettings.setProtocol(parser.nextText());
                                }
                                if (name.equals("oath")) {
                                    extendedSettings.setTimeout(parser.nextText());
                                }
                                if (name.equals("port")) {
                                    // Integer.parseInt throws NumberFormatException on text that
                                    // is not numeric. The catch below only handles parser and I/O
                                    // exceptions, so this one leaves the method unchanged.
                                    extendedSettings.setRetries(Integer.parseInt(parser.nextText()));
                                }
                                if (name.equals("connectionType")) {
                                    extendedSettings.setLabel(parser.nextText());
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName().toString();
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        loop = false;
                        break;
                }

                eventType = parser.next();
            }

            // The result is null when no getServerDetailsResponse element was found.
            return extendedSettings;
        } catch (XmlPullParserException | IOException ex) {
            ex.printStackTrace();
            throw ProvisioningException.fromMessage(ex.getMessage());
        }
    }

}
