/*
 * Checks OnlineZipFile, which reads a zip archive over HTTP, against a local HttpServer that
 * serves a built archive. serve records every Range header in ranges, so a test can check
 * afterwards that each request asked for only part of the archive. The archive holds one deflated
 * and one stored entry, so both are read back and compared byte for byte. A server that ignores
 * Range must make the constructor throw IOException. stop shuts the server down after each test.
 */
package me.narr8.engines.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

public class OnlineZipFileTest {

    /**
     * Set by serve and shut down in stop; it stays null if a test never serves.
     */
    private HttpServer server;
    /**
     * Synchronized because the handler adds entries on the server's thread while the test reads
     * them on its own thread.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    /** Serves bytes at http://127.0.0.1:port/episode.zip, answering Range requests when asked to. */
    private String serve(final byte[] zip, final boolean rangeSupport) throws IOException {
        // Port 0 lets the system pick a free port; the actual port is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // String.valueOf records a missing header as the text "null", which then fails the
                // pattern check in the test.
                ranges.add(String.valueOf(range));
                int from = 0, to = zip.length - 1, code = 200;
                // Accepts bytes=from-to, bytes=from- and the suffix form bytes=-n. Any other
                // header, or no header, gets the whole archive with status 200.
                Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                if (rangeSupport && m != null && m.matches()) {
                    code = 206;
                    if (m.group(1).isEmpty()) {
                        // A suffix range means the last n bytes: with n = 1000 of a 5000-byte
                        // archive, from is 4000 and to is 4999; an n larger than the archive
                        // starts at 0.
                        from = Math.max(0, zip.length - Integer.parseInt(m.group(2)));
                    } else {
                        from = Integer.parseInt(m.group(1));
                        // An open end, or an end past the archive, is clamped to the last byte.
                        to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
                    }
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
                }
                // The body length is sent up front as to - from + 1; for example, 0-99 sends 100
                // bytes.
                exchange.sendResponseHeaders(code, to - from + 1);
                OutputStream out = exchange.getResponseBody();
                out.write(zip, from, to - from + 1);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.zip";
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Each copy of the text gets its index appended, so every line differs and a read from the
     * wrong offset shows up as a mismatch.
     */
    private static byte[] text(String s, int times) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < times; i++)
            b.append(s).append(i).append('\n');
        return b.toString().getBytes();
    }

    private static byte[] zip(byte[] deflated, byte[] stored) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("scenes/scene1.html"));
        zip.write(deflated);
        zip.closeEntry();
        ZipEntry entry = new ZipEntry("img/cover.png");
        // ZipOutputStream accepts a STORED entry only if its size and CRC are set before the entry
        // is put, hence the CRC32.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(stored.length);
        CRC32 crc = new CRC32();
        crc.update(stored);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(stored);
        zip.closeEntry();
        // The archive comment comes after the end-of-central-directory record, so the archive does
        // not end at that record's fixed size.
        zip.setComment("episode");
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Reads until end of stream, then closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void entriesAreReadThroughRangeRequests() throws Exception {
        byte[] html = text("<p>scene line ", 5000);
        byte[] png = text("pixels", 300);
        byte[] zip = zip(html, png);
        String url = serve(zip, true);

        OnlineZipFile archive = new OnlineZipFile(url);
        assertEquals(url, archive.getArchiveName());
        // An unknown name gives null, not an exception.
        assertNull(archive.getEntry("missing.html"));
        assertEquals("scenes/scene1.html", archive.getEntry("scenes/scene1.html").getName());

        assertArrayEquals(html, readAll(archive.getInputStream("scenes/scene1.html")));
        assertArrayEquals(png, readAll(archive.getInputStream("img/cover.png")));

        // Every request asked for a part of the archive, and none for more than a part.
        for (String range : ranges) {
            // Requests sent without Range were recorded as "null" and fail this match.
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
            assertTrue(range, m.matches());
            // Suffix ranges have no start and are not size-checked here; a range with a start must
            // cover less than the whole archive.
            if (!m.group(1).isEmpty())
                assertTrue(range, Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 < zip.length);
        }
        archive.close();
    }

    @Test
    public void aServerWithoutRangeSupportIsRefused() throws Exception {
        String url = serve(zip(text("a", 10), text("b", 10)), false);
        try {
            // The failure comes at opening, before any entry is read.
            new OnlineZipFile(url);
            fail("opened without Range support");
        } catch (IOException expected) {
        }
    }
}
