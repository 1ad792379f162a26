/*
 * Parses sample update-server replies with no Android runtime: VersionObject reads the version
 * code from the id field plus the name and APK URI, and ErrorObject tells an error reply from a
 * version reply and formats it.
 */
package com.elravo.market.versionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The update server's replies as GIMarketVersion reads them: a version, or an error. */
public class UpdateReplyTest {

    @Test
    public void versionReplyGivesCodeNameAndApk() throws Exception {
        VersionObject v = new VersionObject("{\"id\":\"42\",\"name\":\"2.1\",\"apk\":\"http://h/app.apk\"}");
        assertEquals(42, v.getVersionCode());
        assertEquals("2.1", v.getVersionName());
        assertEquals("http://h/app.apk", v.getInstallURI());

        // A non-numeric id gives version code 0 and a missing apk gives a null install URI, with
        // no exception.
        VersionObject bad = new VersionObject("{\"id\":\"x\"}");
        assertEquals(0, bad.getVersionCode());
        assertNull(bad.getInstallURI());
    }

    @Test
    public void errorReplyIsRecognisedWithStringOrNumberCode() throws Exception {
        assertTrue(ErrorObject.hasError("{\"code\":\"7\",\"message\":\"no app\"}"));
        // A version reply has no code field, so it is not taken for an error.
        assertFalse(ErrorObject.hasError("{\"id\":\"1\",\"name\":\"1.0\"}"));
        // The text is '#', the code, a colon and the message.
        assertEquals("#7: no app", new ErrorObject("{\"code\":\"7\",\"message\":\"no app\"}").toString());
        // A numeric code is read as well as one given as a string.
        assertEquals(9, new ErrorObject("{\"code\":9,\"message\":\"m\"}").getErrorCode());
    }
}
