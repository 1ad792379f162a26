/*
 * Sends login requests through AsyncHttpRequest.run to the server that StubServer starts, then
 * checks the values the callback receives. The correct password must give success with a token and
 * the user's name. The wrong one must give failure with code 400, errorCode "8" and no token.
 */
package me.narr8.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.Charset;

import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's request path (AsyncHttpRequest over HttpRequest) against the local stand-in server:
 * a {"response":...} answer reaches the callback as success with the inner object, an
 * {"error":...} answer as failure with the error object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncHttpRequestTest {

    @Before
    public void setUp() throws Exception {
        Constants.HOST = StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void loginGivesParsedUserAndWrongPasswordGivesError() throws Exception {
        Object[] ok = login("secret");
        assertEquals(Boolean.TRUE, ok[0]);
        JSONObject response = (JSONObject) ok[1];
        assertTrue(response.getString("token").length() > 0);
        assertEquals("Demo Reader", response.getJSONObject("user").getString("name"));

        Object[] failed = login("wrong");
        assertEquals(Boolean.FALSE, failed[0]);
        JSONObject error = (JSONObject) failed[1];
        assertEquals(400, error.getInt("code"));
        assertEquals("8", error.getString("errorCode"));
        assertFalse(error.has("token"));
    }

    /**
     * Posts a multipart form with login "reader" and the given password, both UTF-8, and returns
     * {successful, response}.
     */
    private static Object[] login(String password) throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("login", new StringBody("reader", Charset.forName("UTF-8")));
        entity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
        final Object[] result = new Object[2];
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
            @Override
            public void onResponse(boolean successful, JSONObject response) {
                // The response is stored before the flag, because the loop below stops as soon as
                // result[0] is non-null.
                result[1] = response;
                result[0] = successful;
            }
        }, Constants.HOST + "user/login.json?lang=en", entity, false);
        // Polls for up to 10 s, running main-looper tasks every 20 ms so that a callback posted
        // there can run. On timeout both slots are null and the caller's assertEquals fails.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }
}
