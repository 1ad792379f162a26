/*
 * Checks the cookie handling of the shared HttpClient against a local HttpServer that logs each
 * request's Cookie header and always answers with a session cookie. Two requests show the cookie
 * being stored and then sent back. Binding FzService and calling resetCookies through the
 * interface its onBind returns then clears the cookie for the third request. The client singleton
 * keeps cookies across tests, so it is reset before the first request.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.http.HttpResponseHandler;
import com.elravo.fzmobile.http.NameValuePair;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The session cookie the SDK server sets is sent back until a bound client resets the cookies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FzServiceCookiesTest {

    @Test
    public void sessionCookieIsKeptUntilReset() throws Exception {
        final List<String> cookies = new ArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // getFirst gives null when no Cookie header was sent.
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
                // Path=/ makes the cookie apply to every path on this server, /v2/init included.
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                // Length -1 sends a response without a body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/init";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            HttpClient.getInstance().resetCookies();
            HttpClient.getInstance().execute(url, params, new HttpResponseHandler());
            // The asserts read the list right after these calls, so execute is expected to finish
            // its request before returning.
            HttpClient.getInstance().execute(url, params, new HttpResponseHandler());

            FzService service = Robolectric.buildService(FzService.class).create().get();
            // The reset goes through the service's binder and acts on the same singleton client.
            FzServiceInterface.Stub.asInterface(service.onBind(new Intent())).resetCookies();
            HttpClient.getInstance().execute(url, params, new HttpResponseHandler());

            // Requests one to three: no cookie yet, then the stored session cookie without its
            // attributes, then none after the reset.
            assertNull(cookies.get(0));
            assertEquals("session=abc", cookies.get(1));
            assertNull(cookies.get(2));
        } finally {
            server.stop(0);
        }
    }
}
