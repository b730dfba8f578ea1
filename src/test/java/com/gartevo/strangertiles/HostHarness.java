/*
 * Gives each test a fresh host whose output lines land in a queue, while one media server per test
 * class serves a temporary media folder. await() takes lines in arrival order, setting aside
 * non-matching ones in passed so that later awaits can still find them, and data() reads a line's
 * JSON. stall and whileStalled let a test hold a download in the middle of the /stalled response
 * and free it at a chosen moment. destroyHost always releases it, so no server thread stays
 * blocked.
 */
package com.gartevo.strangertiles;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaServer;

/**
 * Runs the plugin in the start's host, with the media-server stand-in serving files that the tests
 * write, and reads what the page would receive, line by line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostHarness {
    static File media;
    static HttpsServer server;
    /** Released by whileStalled or the test's end; holds /stalled after its first 100 bytes. */
    static CountDownLatch stall;

    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** Lines that await passed over, in order. */
    final List<String> passed = new ArrayList<>();
    YouTubeAudioHost host;

    @BeforeClass
    public static void serve() throws Exception {
        media = Files.createTempDirectory("media").toFile();
        // Port 0 picks a free port, which url() reads back from the server.
        server = MediaServer.start(media, 0);
        server.createContext("/stalled", exchange -> {
            // Announces 1000 bytes, sends 100 and flushes them, so the client sees progress while
            // the rest is held back.
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-999/1000");
            exchange.sendResponseHeaders(206, 1000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                // Blocks this server thread until stall is counted down; closing then ends the
                // response 900 bytes short.
                stall.await();
            } catch (InterruptedException ignored) {
                // Ends the response.
            }
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void startHost() {
        // A new latch for each test, since a latch that has been counted down stays open.
        stall = new CountDownLatch(1);
        // lines::add is called from whichever thread settles a call or sends an event;
        // LinkedBlockingQueue allows that.
        host = new YouTubeAudioHost(lines::add);
    }

    @After
    public void destroyHost() {
        // Releases /stalled first, so a download still reading from it can end before the plugin
        // is destroyed.
        stall.countDown();
        host.plugin.handleOnDestroy();
    }

    static String url(String name) {
        return "https://rr1---sn-stub.googlevideo.com:" + server.getAddress().getPort() + "/" + name;
    }

    void call(String method, String json) {
        host.call(method + " " + json);
    }

    /** The first line not yet taken that starts with prefix; fails after 10 s. */
    String await(String prefix) throws InterruptedException {
        // Lines set aside earlier are checked first, oldest first; the method returns right after
        // remove, so the list is never iterated after it changes.
        for (String line : passed) {
            if (line.startsWith(prefix) && passed.remove(line)) return line;
        }
        // Each poll waits up to 10 s for the next line, and the wait restarts with every
        // non-matching line, so a steady run of other lines extends the total.
        for (String line = lines.poll(10, TimeUnit.SECONDS); line != null; line = lines.poll(10, TimeUnit.SECONDS)) {
            if (line.startsWith(prefix)) return line;
            passed.add(line);
        }
        // fail throws AssertionError, so null is never returned.
        fail("No line starting with " + prefix);
        return null;
    }

    /** The JSON that a line carries. */
    static JSONObject data(String line) throws Exception {
        // Takes the text from the first brace, so downloadAudio d1 reject {...} yields the
        // reject's code and message.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    /** Starts download d1 of /stalled, and returns once its first bytes have arrived. */
    void startStalledDownload() throws InterruptedException {
        call("downloadAudio", "{\"requestId\":\"d1\",\"url\":\"" + url("stalled") + "\"}");
        // Matches a progress event whose bytes begin with 100, which is sent once /stalled has
        // delivered its first 100 bytes.
        await("event downloadProgress {\"requestId\":\"d1\",\"bytes\":100");
    }

    /**
     * Runs action on its own thread and, once that waits for the read that it cancels, lets
     * /stalled end its response: the desktop JDK's disconnect() waits for a read in progress,
     * where Android's ends it.
     */
    void whileStalled(Runnable action) throws InterruptedException {
        Thread thread = new Thread(action);
        thread.start();
        while (thread.getState() != Thread.State.WAITING && thread.isAlive()) Thread.sleep(10);
        stall.countDown();
        // Returns only after action has finished.
        thread.join();
    }

    /** The names in the plugin's temporary folder. */
    String[] temporaryFiles() {
        // list() gives null if the folder does not exist, which Arrays.toString prints as null.
        return new File(host.plugin.getContext().getCacheDir(), "youtube-audio").list();
    }
}
