/*
 * Checks that DownloadThread resumes a partial download instead of starting over. A local
 * HttpServer serves 150 bytes whose values are 0 to 149, and answers a Range header with only the
 * tail from the requested offset. The destination file is seeded with the first 50 of those bytes
 * before the download runs. The test then checks that the file is whole, that one successful
 * completion was reported, and that progress ended at exactly 100 without ever going past it.
 */
package me.narr8.utils.episodeManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.narr8.utils.Utils;

/** A small file resumed from its partial copy: the rest is asked by Range, and progress ends at 100%. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resumedSmallFileEndsAtOneHundredPercent() throws Exception {
        final byte[] body = new byte[150];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort();
        // a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/e.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Stripping every non-digit turns "bytes=50-" into "50", so the response starts at
            // byte 50; with no header it starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // With from = 50 this sends 206 with a length of 100; without a Range header it sends
            // 200 with all 150 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        try {
            File dest = tmp.newFile("e.zip");
            // The partial copy is the body's first 50 bytes, so a correct resume only needs bytes
            // 50 to 149.
            Files.write(dest.toPath(), Arrays.copyOf(body, 50));
            final List<Integer> progress = new ArrayList<Integer>();
            final List<Boolean> done = new ArrayList<Boolean>();
            // run() is called directly rather than start(), so the download and both callbacks
            // finish on this thread before the assertions read the plain lists.
            new DownloadThread("http://127.0.0.1:" + server.getAddress().getPort() + "/e.zip", dest,
                    new Utils.IProgressState() {
                        public void onProgress(int percent) {
                            progress.add(percent);
                        }

                        public void onStateComplete(boolean state, Exception e) {
                            done.add(state);
                        }
                    }).run();
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
            // Exactly one completion report, and it must be true.
            assertEquals(Arrays.asList(true), done);
            assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
            // The list itself is the failure message, so a report above 100 shows the whole
            // sequence.
            for (int p : progress)
                assertTrue(progress.toString(), p <= 100);
        } finally {
            // A delay of 0 stops the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }
}
