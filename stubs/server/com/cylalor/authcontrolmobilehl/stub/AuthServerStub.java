/*
 * Stand-in for the two servers the app talks to, for tests and hand runs on a JVM (no real
 * servers are reachable there). It keeps its own state and answers from it:
 *  - the site directory at https://ssd.example/ssdserver/getServerDetails?id=SITE (HTTPS, port 443
 *    by default, certificate stubs/server/ssd-example.p12 with SAN ssd.example and localhost);
 *  - the authentication (SAS) server at http(s)://localhost:PORT/CONNECTIONTYPE/{AgentXML,
 *    TokenIndex, inboundclient}: ping, Provision, SecurityStrings, the token index per user and the
 *    push approve / deny answers (kept for tests to read).
 * Everything listens on the loopback address only. The test JVM resolves ssd.example to loopback
 * through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate through
 * -Djavax.net.ssl.trustStore (see the surefire argLine in pom.xml).
 */
package com.cylalor.authcontrolmobilehl.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AuthServerStub {

    public static final String KEYSTORE_PASSWORD = "ssdexample";
    /** How many security strings each provisioning issues (the app shows indexes 00 to 99). */
    public static final int STRINGS_PER_PROVISION = 100;
    /** Policy ids, in the order they are sent. */
    public static final List<String> POLICY_IDS = Arrays.asList("promptForPinOTCExtraction",
            "allowUserToBrowseStrings", "supportEmailAddress", "supportPhoneNumber", "showSettings", "syncIndex");

    /** A site as getServerDetails describes it. Fields may be changed after addSite. */
    public static final class Site {
        public int responseCode = 0;
        public String hostname = "localhost";
        public boolean usingSsl = false;
        public boolean pushSupport = true;
        public boolean local, pin, oath;
        /** null: the stub's own SAS port (the HTTPS one when usingSsl). */
        public Integer port = null;
        public String connectionType = "sas";
        public String errorDescription = "";
    }

    /** A user: provision code, policies (flags "YES"/"NO", texts for email and phone), token index. */
    public static final class User {
        public final String name;
        public String provisionCode;
        public final Map<String, String> policies = new LinkedHashMap<>();
        public int tokenIndex;

        User(String name, String provisionCode) {
            this.name = name;
            this.provisionCode = provisionCode;
            for (String id : POLICY_IDS) policies.put(id, "NO");
            policies.put("allowUserToBrowseStrings", "YES");
            policies.put("supportEmailAddress", "support@example.com");
            policies.put("supportPhoneNumber", "555-0100");
        }
    }

    /** A provisioned device: the Id issued to it, its user, push id and security strings. */
    private static final class Device {
        final String user, pushId;
        final List<String> strings;

        Device(String user, String pushId, List<String> strings) {
            this.user = user;
            this.pushId = pushId;
            this.strings = strings;
        }
    }

    /** One POST to inboundclient, as received. */
    public static final class PushAnswer {
        public final String rawBody;
        public final Map<String, String> params;
        /** "yes" (approve) or "no" (deny). */
        public final String answer;
        public final String username, pushId, userId, code;
        /** True when userId names an Id this server issued; the reply was then "0", else "1". */
        public final boolean accepted;

        PushAnswer(String rawBody, Map<String, String> params, boolean accepted) {
            this.rawBody = rawBody;
            this.params = params;
            this.answer = params.get("answer");
            this.username = params.get("username");
            this.pushId = params.get("pushId");
            this.userId = params.get("userId");
            this.code = params.get("code");
            this.accepted = accepted;
        }
    }

    private final Map<String, Site> sites = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> lastIdByUser = new HashMap<>();
    private final List<PushAnswer> pushAnswers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String lastProvisionPushId;
    private int requestCounter;

    private HttpsServer ssd, sasTls;
    private HttpServer sas;
    private ExecutorService executor;

    /** Starts the site directory on port 443 (needs root) and the SAS server on free ports. */
    public AuthServerStub start() throws IOException {
        return start(443);
    }

    /** As start(), with the site directory on ssdPort (0: any free port; the app itself uses 443). */
    public synchronized AuthServerStub start(int ssdPort) throws IOException {
        SSLContext tls = loadTls();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "auth-server-stub");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ssd = HttpsServer.create(new InetSocketAddress(loopback, ssdPort), 0);
        ssd.setHttpsConfigurator(new HttpsConfigurator(tls));
        ssd.createContext("/ssdserver/getServerDetails", ex -> serve(ex, this::serverDetails));
        sas = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        sasTls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        sasTls.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {ssd, sas, sasTls}) s.setExecutor(executor);
        sas.createContext("/", ex -> serve(ex, this::sasRequest));
        sasTls.createContext("/", ex -> serve(ex, this::sasRequest));
        ssd.start();
        sas.start();
        sasTls.start();
        return this;
    }

    public void stop() {
        HttpServer[] servers;
        ExecutorService ex;
        synchronized (this) {
            servers = new HttpServer[] {ssd, sas, sasTls};
            ex = executor;
            ssd = sasTls = null;
            sas = null;
            executor = null;
        }
        for (HttpServer s : servers) if (s != null) s.stop(0);
        if (ex != null) ex.shutdownNow();
    }

    public int getSsdPort() { return ssd.getAddress().getPort(); }

    /** Plain-HTTP SAS port, named by sites with usingSsl false. */
    public int getSasPort() { return sas.getAddress().getPort(); }

    /** HTTPS SAS port, named by sites with usingSsl true. */
    public int getSasSslPort() { return sasTls.getAddress().getPort(); }

    /** Adds (or replaces) a site; the returned object can be changed further. */
    public synchronized Site addSite(String siteId, boolean oath, boolean local, boolean pin, boolean pushSupport) {
        Site s = new Site();
        s.oath = oath;
        s.local = local;
        s.pin = pin;
        s.pushSupport = pushSupport;
        sites.put(siteId, s);
        return s;
    }

    /** Adds (or replaces) a user with default policies; the returned object can be changed further. */
    public synchronized User addUser(String name, String provisionCode) {
        User u = new User(name, provisionCode);
        users.put(name, u);
        return u;
    }

    /** Sets one of POLICY_IDS for a user: "YES"/"NO" for flags, any text for email and phone. */
    public synchronized void setPolicy(String user, String policyId, String value) {
        if (!POLICY_IDS.contains(policyId)) throw new IllegalArgumentException("unknown policy " + policyId);
        users.get(user).policies.put(policyId, value);
    }

    public synchronized void setTokenIndex(String user, int index) { users.get(user).tokenIndex = index; }

    public synchronized int getTokenIndex(String user) { return users.get(user).tokenIndex; }

    /** The Id issued by the user's latest successful provisioning, or null. */
    public synchronized String getIssuedId(String user) { return lastIdByUser.get(user); }

    /** The security strings issued by the user's latest successful provisioning, or null. */
    public synchronized List<String> getSecurityStrings(String user) {
        String id = lastIdByUser.get(user);
        return id == null ? null : new ArrayList<>(devices.get(id).strings);
    }

    /** PushId of the last Provision request received (successful or not), or null. */
    public synchronized String getLastProvisionPushId() { return lastProvisionPushId; }

    public synchronized List<PushAnswer> getPushAnswers() { return new ArrayList<>(pushAnswers); }

    // ---- request handling ----

    private interface Handler {
        /** Returns the reply body, or null for 404. */
        String handle(String method, String path, String query, String body) throws Exception;
    }

    private void serve(HttpExchange ex, Handler h) throws IOException {
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String reply;
            synchronized (this) {
                reply = h.handle(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                        ex.getRequestURI().getRawQuery(), body);
            }
            send(ex, reply == null ? 404 : 200, reply == null ? "not found" : reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String serverDetails(String method, String path, String query, String body) throws Exception {
        if (!"GET".equals(method)) return null;
        Site s = sites.get(params(query).get("id"));
        String reply = s == null
                ? details(1, "", false, false, false, false, false, 0, "", "Unknown site id")
                : details(s.responseCode, s.hostname, s.usingSsl, s.pushSupport, s.local, s.pin, s.oath,
                        s.port != null ? s.port : s.usingSsl ? getSasSslPort() : getSasPort(),
                        s.connectionType, s.errorDescription);
        return checkLength(reply, 500);
    }

    private static String details(int code, String host, boolean ssl, boolean push, boolean local, boolean pin,
            boolean oath, int port, String type, String error) {
        // errorDescription must come last: the app stops reading there.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getServerDetailsResponse>"
                + el("responseCode", String.valueOf(code)) + el("hostname", host) + el("usingSSL", yesNo(ssl))
                + el("pushSupport", yesNo(push)) + el("local", yesNo(local)) + el("pin", yesNo(pin))
                + el("oath", yesNo(oath)) + el("port", String.valueOf(port)) + el("connectionType", type)
                + el("errorDescription", error) + "</getServerDetailsResponse>";
    }

    private String sasRequest(String method, String path, String query, String body) throws Exception {
        // path is /CONNECTIONTYPE/ENDPOINT, CONNECTIONTYPE being one a site names
        String[] parts = path.split("/");
        if (parts.length != 3 || sites.values().stream().noneMatch(s -> s.connectionType.equals(parts[1]))) return null;
        String endpoint = parts[2];
        if (endpoint.equals("AgentXML") && method.equals("POST")) return checkLength(agentXml(body), 2048);
        if (endpoint.equals("TokenIndex") && method.equals("GET")) {
            User u = users.get(params(query).get("username"));
            return u == null ? null : String.valueOf(u.tokenIndex);
        }
        if (endpoint.equals("inboundclient") && method.equals("POST")) {
            Map<String, String> p = params(body);
            boolean accepted = p.get("userId") != null && devices.containsKey(p.get("userId"));
            pushAnswers.add(new PushAnswer(body, p, accepted));
            return accepted ? "0" : "1";
        }
        return null;
    }

    private String agentXml(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element req = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        if (!req.getTagName().equals("SASRequest")) return fail("Not a SASRequest");
        String action = text(req, "Action");
        if ("ping".equals(action)) return pass("");
        if ("Provision".equals(action)) {
            lastProvisionPushId = text(req, "PushId");
            User u = users.get(text(req, "Username"));
            if (u == null || !u.provisionCode.equals(text(req, "ProvisionCode"))) {
                return fail("Invalid username or provision code");
            }
            String id;
            do {
                id = (char) ('1' + random.nextInt(9)) + digits(9);
            } while (devices.containsKey(id) || id.equals("1234567890")); // the app's own local-mode Id
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < STRINGS_PER_PROVISION; i++) strings.add(digits(10));
            devices.put(id, new Device(u.name, lastProvisionPushId, strings));
            lastIdByUser.put(u.name, id);
            u.tokenIndex = 0;
            return pass(el("Id", id) + policies(u, "YES", "NO"));
        }
        if ("SecurityStrings".equals(action)) {
            Device d = devices.get(text(req, "Id"));
            if (d == null) return fail("Unknown Id");
            return pass(policies(users.get(d.user), "ON", "OFF") + el("SecurityStrings", String.join(";", d.strings)));
        }
        return fail("Unsupported action " + action);
    }

    /** Flags go out as on/off ("YES"/"NO" in Provision, "ON"/"OFF" in SecurityStrings), texts as they are. */
    private static String policies(User u, String on, String off) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : u.policies.entrySet()) {
            String v = p.getValue();
            boolean flag = !p.getKey().startsWith("support");
            if (flag) v = (v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("ON")) ? on : off;
            sb.append("<Policy id=\"").append(p.getKey()).append("\">").append(esc(v)).append("</Policy>");
        }
        return sb.toString();
    }

    // Result must precede Id / Policy / SecurityStrings / Error: the app reads them only after it.
    private String pass(String rest) { return response("PASS", rest); }

    private String fail(String error) { return response("FAIL", el("Error", error)); }

    private String response(String result, String rest) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SASResponse>" + el("Version", "3.6")
                + el("RequestID", String.valueOf(++requestCounter)) + el("Result", result) + rest + "</SASResponse>";
    }

    private static String checkLength(String reply, int appLimit) {
        if (reply.length() > appLimit) {
            throw new IllegalStateException("reply of " + reply.length() + " chars; the app reads only " + appLimit);
        }
        return reply;
    }

    // ---- helpers ----

    private static String el(String tag, String text) { return "<" + tag + ">" + esc(text) + "</" + tag + ">"; }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    private static String yesNo(boolean b) { return b ? "YES" : "NO"; }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    /** Parses a&b=c form text (the app sends a leading &), decoding %XX and + as form data does. */
    private static Map<String, String> params(String s) throws java.io.UnsupportedEncodingException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(pct(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : pct(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String pct(String s) throws java.io.UnsupportedEncodingException {
        return java.net.URLDecoder.decode(s, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Key and certificate: -Dauthstub.keystore if set, else the JVM's trust store (the surefire
     * argLine points it at the same file), else stubs/server/ssd-example.p12 from the working dir.
     */
    private static SSLContext loadTls() throws IOException {
        String path = System.getProperty("authstub.keystore",
                System.getProperty("javax.net.ssl.trustStore", "stubs/server/ssd-example.p12"));
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** By hand: java ... AuthServerStub [SITE_ID USER CODE [oath local pin push as true/false]]. */
    public static void main(String[] args) throws Exception {
        AuthServerStub s = new AuthServerStub().start();
        if (args.length >= 3) {
            boolean[] f = new boolean[] {false, false, false, true};
            for (int i = 3; i < args.length && i < 7; i++) f[i - 3] = Boolean.parseBoolean(args[i]);
            s.addSite(args[0], f[0], f[1], f[2], f[3]);
            s.addUser(args[1], args[2]);
        }
        System.out.println("ssd.example on " + s.getSsdPort() + ", SAS http " + s.getSasPort() + ", https " + s.getSasSslPort());
        Thread.currentThread().join();
    }
}
