/*
 * Feeds events to Narr8Stat and checks two things: the lines in its queue file, and the events
 * StubServer received. The file is named from the MD5 of the send URL. The test runs in phases
 * that build on each other: nine events stay queued, the tenth sends a batch of ten, a batch with
 * the server down stays in the file, a restart on the same port sends the waiting batch plus one
 * more, and two leftovers go only when the sender's waiting thread is interrupted.
 */
package me.narr8.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.devtodev.core.DevToDev;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.narr8.stubserver.StubServer;

/** The stats queue: kept in its file, sent to event/add.json ten at a time or when the timer ends, cleared only on the server's yes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Narr8StatTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * The number of events the server has received. The expected counts show this tally starting
     * again after the restart: the ten queued events plus the 21st make 11, and 22 and 23 then
     * make 13.
     */
    private static int received() {
        return ((List<?>) StubServer.received("events")).size();
    }

    private static void waitFor(File dump, int queued, int sent) throws Exception {
        // Polls for up to 100 × 50 ms = 5 s until both counts match. It then waits another 300 ms
        // and asserts exactly, so a late extra send or an extra queued line is still caught.
        for (int i = 0; i < 100 && (Narr8StatUtils.readLinesFromFile(dump).size() != queued || received() != sent); i++)
            Thread.sleep(50);
        Thread.sleep(300);
        assertEquals("queued", queued, Narr8StatUtils.readLinesFromFile(dump).size());
        assertEquals("sent", sent, received());
    }

    @Test
    public void eventsGoInBatchesStayOnFailureAndClearOnSuccess() throws Exception {
        String base = StubServer.start();
        // Takes the digits between the last colon and the trailing slash of the base URL. The
        // server is restarted on the same port so the URL Narr8Stat holds still reaches it.
        int port = Integer.parseInt(base.replaceAll(".*:(\\d+)/$", "$1"));
        String url = base + "event/add.json";
        Context app = RuntimeEnvironment.getApplication();
        // The queue file is named from the MD5 of the URL and sits in the app's private "stat"
        // folder.
        File dump = new File(app.getDir("stat", Context.MODE_PRIVATE), Narr8StatUtils.md5(url));
        Narr8Stat.init(url, app);
        // Gives init time to start before the first event is added.
        Thread.sleep(300);
        int id = StatActions.POPUP_SUPPORT.intValue();

        for (int i = 1; i <= 9; i++)
            Narr8Stat.addEvent(id, "n", i, false);
        waitFor(dump, 9, 0);
        Narr8Stat.addEvent(id, "n", 10, false);
        // The tenth event triggers a send of all ten, and the file is emptied only after that
        // send.
        waitFor(dump, 0, 10);

        // With the server gone the batch stays in the file.
        StubServer.stop();
        for (int i = 11; i <= 20; i++)
            Narr8Stat.addEvent(id, "n", i, false);
        Thread.sleep(1500);
        // After 1.5 s the ten new events are all still in the file, because a failed send does not
        // clear it.
        assertEquals(10, Narr8StatUtils.readLinesFromFile(dump).size());

        StubServer.start(port);
        Narr8Stat.addEvent(id, "n", 21, true);
        waitFor(dump, 0, 11);
        // The received data must contain "n" followed by 21 as a whole number, so event 21 went
        // out in this batch.
        assertTrue(String.valueOf(StubServer.received("events")).matches("(?s).*n\\W+21\\b.*"));
        // Every event is mirrored to Dev2Dev as well.
        List<String> mirrored = DevToDev.getRecordedEvents();
        // DevToDev has recorded all 21 events so far, including the one sent while the server was
        // down.
        assertEquals(mirrored.toString(), 21, mirrored.size());
        assertTrue(mirrored.get(20), mirrored.get(20).contains("21"));

        // Fewer than ten wait for the sender's 10-minute timer (a plain Object.wait, which no test
        // clock drives): they stay queued until the wait ends, then go.
        Narr8Stat.addEvent(id, "n", 22, false);
        Narr8Stat.addEvent(id, "n", 23, false);
        waitFor(dump, 2, 11);
        // Interrupts only the sender thread that is currently in a timed wait, which ends its wait
        // and makes it send the two queued events.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("Narr8Stat$StatisticsSender") && t.getState() == Thread.State.TIMED_WAITING)
                t.interrupt();
        waitFor(dump, 0, 13);
    }
}
