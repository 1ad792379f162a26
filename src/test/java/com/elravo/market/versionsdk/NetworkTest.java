/*
 * Checks Network.executeGet against a local HttpServer: a request with the known query gets a 200
 * and its JSON body, any other query gets a 404 and must yield null, and once the server is
 * stopped the same URL finds nothing listening and must also yield null. The server is stopped in
 * a finally block so a failed assertion does not leave it bound.
 */
package com.elravo.market.versionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update check's GET: the body of a 200 reply, null for any other reply or no server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTest {

    @Test
    public void bodyOnOkElseNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // getQuery is only the part after '?', so the /checkVersion path is never checked;
                // a request without a query would make getQuery null and the handler throw.
                boolean known = exchange.getRequestURI().getQuery().equals("app=me.narr8.android.dev");
                byte[] body = (known ? "{\"id\":\"2\"}" : "missing").getBytes("UTF-8");
                // The length passed is the body's byte count, so the reply is sent with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(known ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/checkVersion?app=";
        try {
            assertEquals("{\"id\":\"2\"}", Network.executeGet(base + "me.narr8.android.dev"));
            assertNull(Network.executeGet(base + "other"));
        } finally {
            server.stop(0);
        }
        // Runs after stop(0), so the connection is refused and executeGet has to return null
        // instead of throwing.
        assertNull(Network.executeGet(base + "me.narr8.android.dev"));
    }
}
