/*
 * Runs the session start against a local HTTP server on /v2/init. The server decodes each
 * form-encoded request into a map, queues it, and answers with the status and body held in
 * replyCode and replyBody. The first test starts FzService with a Settings extra built from
 * TestValues, waits for the request, checks its fields, and recomputes its sig with Signer. It
 * then waits until the fzudid from the reply is in use and stored. The second test calls
 * SessionInitializer.init directly and expects a server error to throw and to store nothing. The
 * server is started and stopped around each test, so every test gets its own port.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.SdkException;
import com.elravo.fzmobile.fzsecurity.SignatureParam;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzudidManager;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.utils.DeviceInfo;
import com.elravo.fzmobile.utils.SettingsStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A GI center session as the app starts it: FzService gets the settings extra and posts a
 * signed init to the SDK host (here a local server), then keeps the fzudid the server returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionInitializerTest {

    /**
     * Fixed game values, where only the host changes, pointing at this test's server.
     */
    static class TestValues implements GameValuesProvider {
        final URI host;

        TestValues(URI host) {
            this.host = host;
        }

        public String getConsumerKey() { return "test-key"; }
        public String getConsumerSecret() { return "test-secret"; }
        public String getGameVersion() { return "1.0"; }
        public String getPlayerLevel() { return "3"; }
        public URI getHost() { return host; }
        public boolean isDebugMode() { return true; }
        public boolean isGcmEnabled() { return false; }
        public String getCustomGcmSenderID() { return null; }
    }

    private HttpServer server;
    private URI host;
    /**
     * Filled on the server thread and polled by the test. When it is full, add throws, and the
     * handler's catch turns that into a closed exchange.
     */
    private final BlockingQueue<Map<String, String>> requests = new ArrayBlockingQueue<Map<String, String>>(4);
    /**
     * volatile because the handler thread reads what the test thread sets.
     */
    private volatile int replyCode = 200;
    private volatile String replyBody = "";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/init", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
                    Map<String, String> form = new LinkedHashMap<String, String>();
                    for (String pair : body.toString("UTF-8").split("&")) {
                        // Splits on & and on the first = only, so a value may itself contain =. A
                        // pair without = throws, and the catch then closes the exchange without a
                        // reply.
                        String[] kv = pair.split("=", 2);
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                    }
                    // Queued before replying, so a request counts as received even when the reply
                    // is an error.
                    requests.add(form);
                    byte[] reply = replyBody.getBytes("UTF-8");
                    // Length -1 sends no body when the reply is empty, as in the error test.
                    exchange.sendResponseHeaders(replyCode, reply.length == 0 ? -1 : reply.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        server.start();
        // The port is known only after binding, so the host URI is built here.
        host = new URI("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void serviceStartPostsSignedInitAndKeepsServerFzudid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The support id is set through a view's controller before the service starts, and it must
        // appear in the init form.
        new FzView(context).getController().setSupportId("user-42");
        replyBody = "{\"fzudid\":\"server-fzudid\"}";

        Intent intent = new Intent(context, FzService.class);
        // FzService reads its settings from this extra key.
        intent.putExtra("KEY_SETTINGS", new Settings(new TestValues(host)));
        // startCommand is called with flags 0 and start id 1. The init runs off this thread, hence
        // the timed poll below.
        Robolectric.buildService(FzService.class, intent).create().startCommand(0, 1);

        Map<String, String> form = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no init request", form);
        assertEquals("test-key", form.get("consumerKey"));
        assertEquals("user-42", form.get("supportId"));
        assertEquals("3", form.get("playerLevel"));
        // No fzudid is known yet, so the client sends one it generated itself.
        assertNotNull("a generated fzudid is sent", form.get("fzudid"));

        // sig is removed before recomputing, since it is not part of the signed text.
        String sig = form.remove("sig");
        ArrayList<SignatureParam> signed = new ArrayList<SignatureParam>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            signed.add(new SignatureParam(e.getKey(), e.getValue()));
        }
        // The remaining fields are signed again in received order. Signer sorts by name and value
        // itself, so that order does not matter.
        assertEquals(new Signer().sign(signed, "test-secret"), sig);

        // The server's fzudid is taken up after the reply, on another thread, so this waits up to
        // 10 s, checking every 20 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!"server-fzudid".equals(DeviceInfo.getFzudid()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // If the wait timed out, this assert reports the mismatch.
        assertEquals("server-fzudid", FzudidManager.getFzudid());
        // kept for this host: the next session loads it from the store
        assertEquals("server-fzudid", SettingsStore.getString(context, "fzudid_" + host, null));
    }

    @Test
    public void httpErrorFailsTheInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        replyCode = 500;
        try {
            // Called directly, so the failure surfaces as an exception on this thread.
            new SessionInitializer(context, new TestValues(host)).init(host);
            fail("init must fail on a server error");
        } catch (SdkException expected) {
            // The status code is part of the exception message.
            assertTrue(expected.getMessage().contains("500"));
        }
        // The request still reached the server even though the init failed.
        assertNotNull(requests.poll(1, TimeUnit.SECONDS));
        // After a failed init, no fzudid is stored under this host's key.
        assertNull(SettingsStore.getString(context, "fzudid_" + host, null));
    }
}
