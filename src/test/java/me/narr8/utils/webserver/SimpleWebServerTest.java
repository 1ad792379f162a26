/*
 * Checks how the local web server routes requests through a default plugin. The test writes a zip
 * with one HTML entry, starts SimpleWebServer on a free loopback port with the temporary folder as
 * its root, and installs a plugin that answers from the zip's entries. A request for the entry
 * must return 200, the type text/html and the entry's text. A path that is in neither the zip nor
 * the folder must return 404. The @After method stops the server whether or not the assertions
 * pass.
 */
package me.narr8.utils.webserver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fi.iki.elonen.NanoHTTPD.Response;

/** The local server the episode players start: a plugin serves a zip's entries over HTTP, the rest is 404. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleWebServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so that stopServer can reach it; it stays null if the test fails before
     * creating it.
     */
    private SimpleWebServer server;

    @After
    public void stopServer() {
        // The test can fail before the server is created, so there may be nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    /** Serves the entries of a zip, as the players' plugins do; the zip is opened in initialize. */
    private static class ZipPlugin implements WebServerPlugin {
        /**
         * The zip written by the test; it is not opened until initialize runs.
         */
        private final File zip;
        /**
         * Null until initialize runs; canServeUri and serveFile both read it, so initialize has to
         * be called first.
         */
        private ZipFile zipFile;

        ZipPlugin(File zip) {
            this.zip = zip;
        }

        public void initialize(Map<String, String> args) {
            try {
                zipFile = new ZipFile(zip);
            } catch (Exception e) {
                // initialize declares no checked exceptions, so a failure to open the zip is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        public boolean canServeUri(String uri, File rootDir) {
            // The substring drops the leading slash: "/pages/index.html" becomes the entry name
            // "pages/index.html". A path with no such entry gives false.
            return zipFile.getEntry(uri.substring(1)) != null;
        }

        public Response serveFile(String uri, Map<String, String> headers, File file, String mimeType) {
            try {
                // The MIME type comes from the server, and the test expects text/html for the
                // .html entry. The body is streamed straight from the zip entry.
                return new Response(Response.Status.OK, mimeType, zipFile.getInputStream(zipFile.getEntry(uri.substring(1))));
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Test
    public void pluginServesItsEntryAndOtherPathsAre404() throws Exception {
        File zip = tmp.newFile("episode.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("pages/index.html"));
        out.write("<p>scene 1</p>".getBytes("UTF-8"));
        out.closeEntry();
        // Closing the stream writes the zip's central directory, which ZipFile needs in order to
        // open the file.
        out.close();

        // Port 0 lets the system pick a free port, which getListeningPort reports. The temporary
        // folder is the root, so it holds only episode.zip.
        server = new SimpleWebServer("127.0.0.1", 0, tmp.getRoot(), false);
        server.setDefaultPlugin(new ZipPlugin(zip));
        server.start();
        String base = "http://127.0.0.1:" + server.getListeningPort();

        HttpURLConnection ok = (HttpURLConnection) new URL(base + "/pages/index.html").openConnection();
        assertEquals(200, ok.getResponseCode());
        assertEquals("text/html", ok.getContentType());
        InputStream in = ok.getInputStream();
        // With "\A" as the delimiter, the Scanner returns the whole stream as one token.
        assertEquals("<p>scene 1</p>", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();

        // This path is not an entry in the zip, so the plugin's canServeUri is false for it.
        HttpURLConnection missing = (HttpURLConnection) new URL(base + "/pages/other.js").openConnection();
        assertEquals(404, missing.getResponseCode());
    }
}
