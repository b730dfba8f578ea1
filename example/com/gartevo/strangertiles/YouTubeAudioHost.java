/*
 * Turns text lines into Capacitor plugin calls and turns every outcome back into text lines passed
 * to one Consumer. The constructor adds listeners for the four events before load. call() finds
 * the target method by reflection and counts it as running until its PluginCall settles. close()
 * blocks on that count, so outcomes settled on other threads are still printed before
 * handleOnDestroy. main() does not drive the host itself: it runs Session through JUnitCore,
 * because the Robolectric Activity and WebView need the sandbox that its test runner sets up.
 */
package com.gartevo.strangertiles;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaServer;

/**
 * The start: does Capacitor's part for YouTubeAudioPlugin on Robolectric. It makes an Activity, a
 * WebView, the bridge stand-in and the plugin, and loads it. Each call, "METHOD JSON", goes to the
 * plugin's @PluginMethod of that name; every resolve, reject and event goes out as one line.
 * main() serves the folder that it is given through the media-server stand-in on port 8443, reads
 * the calls from standard input, and at its end destroys the plugin.
 */
public class YouTubeAudioHost {
    /**
     * Every event that reaches output; an event the plugin sends under any other name has no
     * listener and is never printed.
     */
    static final String[] EVENTS = {
        "downloadProgress", "audioChunk", "audioStreamComplete", "audioStreamError"
    };

    /**
     * Package-visible so the tests can reach the plugin's context and call handleOnDestroy
     * directly.
     */
    final YouTubeAudioPlugin plugin = new YouTubeAudioPlugin();
    private final Consumer<String> out;
    /**
     * Calls invoked but not yet settled; guarded by this and read by close().
     */
    private int running;

    YouTubeAudioHost(Consumer<String> out) {
        this.out = out;
        // setup() takes the Activity through create, start and resume, so the plugin gets a live
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.setBridge(new Bridge(activity, new WebView(activity)));
        for (String event : EVENTS) {
            // Each event becomes one line, such as event downloadProgress followed by the
            // JSObject's JSON text.
            plugin.addListener(event, data -> out.accept("event " + event + " " + data));
        }
        // load() comes after the listeners are added, so any event sent during load already has
        // one.
        plugin.load();
    }

    /** Passes one "METHOD JSON" line to the plugin's @PluginMethod of that name. */
    void call(String line) {
        // Splits only at the first run of whitespace, so the JSON may hold spaces: downloadAudio
        // {"a": 1} gives the name and the whole object.
        String[] parts = line.trim().split("\\s+", 2);
        try {
            // getMethod sees only public methods that take exactly one PluginCall; anything else
            // ends in the unknown-method line.
            Method method = YouTubeAudioPlugin.class.getMethod(parts[0], PluginCall.class);
            // A public method that takes a PluginCall but lacks @PluginMethod is refused as if it
            // were absent.
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(parts[0]);
            // A missing body counts as an empty object; malformed JSON throws JSONException,
            // reported below before anything is counted as running.
            JSObject data = new JSObject(parts.length > 1 ? parts[1] : "{}");
            // The label, e.g. downloadAudio d1, starts every outcome line and is what the tests
            // await; with no requestId it is the bare method name.
            String label = parts[0] + (data.has("requestId") ? " " + data.opt("requestId") : "");
            // Counted before invoke, since the plugin may settle the call on another thread before
            // invoke returns.
            synchronized (this) {
                running++;
            }
            method.invoke(plugin, new PluginCall(data, (result, message, code) -> {
                // A null result marks a reject, whose code and message are printed together as one
                // JSON object after the word reject.
                out.accept(label + (result != null
                    ? " resolve " + result
                    : " reject " + new JSObject().put("code", code).put("message", message)));
                // notifyAll wakes close(), which checks the count again.
                synchronized (this) {
                    running--;
                    notifyAll();
                }
            }));
        } catch (NoSuchMethodException error) {
            // Unknown names end here without touching the running count.
            out.accept("error unknown method " + parts[0]);
        } catch (JSONException | ReflectiveOperationException error) {
            // InvocationTargetException, raised when the plugin method itself throws, lands here
            // as well.
            out.accept("error " + line + ": " + error.getMessage());
        }
    }

    /** Waits for the calls still running to resolve or reject, then destroys the plugin. */
    void close() throws InterruptedException {
        // Loops on wait() because each settle wakes it, even while other calls are still running.
        synchronized (this) {
            while (running > 0) wait();
        }
        plugin.handleOnDestroy();
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the folder whose files are served; port 8443 is fixed here, while the tests
        // take a free port.
        HttpsServer server = MediaServer.start(new File(args[0]), 8443);
        // Running Session as a JUnit test lets RobolectricTestRunner set up the Android sandbox;
        // its failures are the only error report.
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop(0);
        // The exit code is 0 only when Session passed; the server is stopped first, with no delay.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session on standard input, run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            YouTubeAudioHost host = new YouTubeAudioHost(System.out::println);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Reads until end of input; calls are dispatched in input order, but their outcomes
            // print whenever they settle.
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (!line.isBlank()) host.call(line);
            }
            host.close();
        }
    }
}
