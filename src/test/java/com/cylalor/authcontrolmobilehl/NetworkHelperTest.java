/*
 * Runs NetworkHelper against a local HttpServer to pin down its reply handling. Replies are cut to
 * a fixed number of characters, an error status gives null, and a refused connection surfaces as
 * ConnectException.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.Context;

import com.cylalor.authcontrolmobilehl.network.NetworkHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    /** GET keeps 500 characters and POST 2048 (characters, not bytes); a 500 gives null; a refused connection throws. */
    @Test
    public void repliesAreCutErrorsGiveNullRefusalThrows() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 3000) text.append('\u00e9').append(text.length());
        String body = text.toString();
        // Port 0 lets the system pick a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/long", ex -> reply(ex, 200, body));
        server.createContext("/fail", ex -> reply(ex, 500, "boom"));
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        NetworkHelper net = new NetworkHelper();
        String host = "localhost:" + server.getAddress().getPort();
        try {
            assertEquals(body.substring(0, 500), net.get(context, false, host + "/long"));
            assertEquals(body.substring(0, 2048), net.post(context, false, host + "/long", "x=1"));
            assertNull(net.get(context, false, host + "/fail"));
            assertNull(net.post(context, false, host + "/fail", "x=1"));
        } finally {
            server.stop(0);
        }
        // Runs after the server stopped, so the same port now refuses the connection.
        assertThrows(ConnectException.class, () -> net.get(context, false, host + "/long"));
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        // Drains the request body before answering, so the client's POST body is fully read.
        while (ex.getRequestBody().read() >= 0) { }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Announces the full byte length, although the client may stop reading earlier.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes); // fails once the app has read all it wants: no matter
        ex.close();
    }
}
