/*
 * Checks the plugin's downloadAudio through the host harness. Files written to the media folder,
 * and fixed-answer contexts on the shared server, stand in for remote audio, and each test awaits
 * the labelled outcome line. Success is judged by the cache file's bytes and name and by the first
 * and last progress events. Failures are judged by the rejection code and message and by an empty
 * temporary folder. writeMedia runs after HostHarness.serve, since JUnit runs a superclass's
 * @BeforeClass first.
 */
package com.gartevo.strangertiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadAudioTest extends HostHarness {
    /**
     * 16,777,216 bytes; one more than this pushes a track over the plugin's limit, both by file
     * size and by declared byteLength.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    static byte[] track;

    @BeforeClass
    public static void writeMedia() throws Exception {
        track = new byte[2_500_000];
        // A fixed seed gives the same 2,500,000 bytes on every run.
        new Random(7).nextBytes(track);
        Files.write(new File(media, "track.webm").toPath(), track);
        // A served file of 16,777,217 bytes, answered by range like any other file, for the
        // size-limit case.
        Files.write(new File(media, "big.m4a").toPath(), new byte[MAX_BYTES + 1]);
        // The JDK server picks the context with the longest matching path, so these paths get
        // fixed answers instead of MediaServer's files.
        respond("/whole.webm", 200, "Content-Type", "audio/webm", track);
        respond("/whole-big.m4a", 200, "Content-Type", "audio/mp4", new byte[MAX_BYTES + 1]);
        // Location points elsewhere; the test expects the plugin's unsupported-redirect rejection.
        respond("/moved.webm", 302, "Location", "https://example.com/track.webm", new byte[0]);
        // Claims bytes 0-99 of 100 but sends 50, the incomplete-range case.
        respond("/short.webm", 206, "Content-Range", "bytes 0-99/100", new byte[50]);
    }

    /** Answers every request on path alike, whatever its Range. */
    static void respond(String path, int status, String header, String value, byte[] body) {
        // Each context ignores the request's Range and method and always sends the same status,
        // header and body.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set(header, value);
            // For the redirect the length is 0, which the JDK server reads as a chunked body of
            // unknown size rather than no body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    JSONObject download(String id, String name, String extra) throws Exception {
        call("downloadAudio", "{\"requestId\":\"" + id + "\",\"url\":\"" + url(name) + "\"" + extra + "}");
        return data(await("downloadAudio " + id));
    }

    @Test
    public void downloadAudioWritesTheTrackFetchedInRanges() throws Exception {
        JSONObject result = download("d1", "track.webm", ",\"mimeType\":\"audio/webm\"");

        // The result's uri is a file URI into the plugin's cache folder.
        File file = new File(URI.create(result.getString("uri")));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // 36 characters of hex and dashes, the length of a UUID's text form, then the extension
        // taken from the mime type.
        assertTrue(file.getName(), file.getName().matches("yt-audio-[0-9a-f-]{36}\\.webm"));
        assertEquals(file.getName(), result.getString("name"));
        assertEquals(track.length, result.getLong("byteLength"));
        assertEquals("audio/webm", result.getString("mimeType"));
        // No other file, such as a partial one, remains beside the result.
        assertEquals("[" + file.getName() + "]", Arrays.toString(temporaryFiles()));
        // passed holds the lines that await skipped on its way to the resolve, so its first and
        // last are the first and last events: 0 bytes of unknown length (-1), then 2,500,000 of
        // 2,500,000.
        assertEquals(
            "event downloadProgress {\"requestId\":\"d1\",\"bytes\":0,\"contentLength\":-1}",
            passed.get(0)
        );
        assertEquals(
            "event downloadProgress {\"requestId\":\"d1\",\"bytes\":2500000,\"contentLength\":2500000}",
            passed.get(passed.size() - 1)
        );
    }

    @Test
    public void downloadAudioNamesTheFileByMimeType() throws Exception {
        // With audio/mpeg the name ends in .mp3 whatever the bytes are; with no mimeType the test
        // expects .m4a.
        assertTrue(download("d1", "track.webm", ",\"mimeType\":\"audio/mpeg\"").getString("name").endsWith(".mp3"));
        assertTrue(download("d2", "track.webm", "").getString("name").endsWith(".m4a"));
    }

    @Test
    public void downloadAudioRejectsBadInputAndARunningId() throws Exception {
        // Each must be refused as invalid_stream: plain http, a host ending in googlevideo.com
        // with no dot before it, user info, no requestId, a video type, a byteLength over the
        // limit, and one of zero.
        for (String json : new String[] {
            "{\"requestId\":\"d1\",\"url\":\"http://rr1---sn-stub.googlevideo.com/track.webm\"}",
            "{\"requestId\":\"d1\",\"url\":\"https://xgooglevideo.com/track.webm\"}",
            "{\"requestId\":\"d1\",\"url\":\"https://user@rr1---sn-stub.googlevideo.com/track.webm\"}",
            "{\"url\":\"" + url("track.webm") + "\"}",
            "{\"requestId\":\"d1\",\"url\":\"" + url("track.webm") + "\",\"mimeType\":\"video/webm\"}",
            "{\"requestId\":\"d1\",\"url\":\"" + url("track.webm") + "\",\"byteLength\":" + (MAX_BYTES + 1) + "}",
            "{\"requestId\":\"d1\",\"url\":\"" + url("track.webm") + "\",\"byteLength\":0}",
        }) {
            call("downloadAudio", json);
            // The json is the assertion message, so a failure names its case; the bare prefix
            // matches with or without a requestId.
            assertEquals(json, "invalid_stream", data(await("downloadAudio")).getString("code"));
        }

        // Leaves d1 running on /stalled; destroyHost releases it after the test.
        startStalledDownload();
        call("downloadAudio", "{\"requestId\":\"d1\",\"url\":\"" + url("track.webm") + "\"}");
        assertEquals("busy", data(await("downloadAudio d1")).getString("code"));
    }

    @Test
    public void downloadAudioFailsOnABadAnswerAndLeavesNoFile() throws Exception {
        // Each file name is also the requestId, so labels read e.g. downloadAudio missing.webm;
        // missing.webm is never written, so the server answers 404.
        String[][] cases = {
            {"missing.webm", "The media server returned HTTP 404"},
            {"moved.webm", "The media server returned an unsupported redirect"},
            {"short.webm", "The audio stream returned an incomplete byte range"},
            {"big.m4a", "This track exceeds the 16 MiB preparation limit"},
            {"whole-big.m4a", "This track exceeds the 16 MiB preparation limit"},
        };
        for (String[] answer : cases) {
            JSONObject error = download(answer[0], answer[0], "");
            assertEquals(answer[0], "download_failed", error.getString("code"));
            assertEquals(answer[0], answer[1], error.getString("message"));
        }
        // After all five failures the folder is empty.
        assertEquals("[]", Arrays.toString(temporaryFiles()));
    }

    @Test
    public void downloadAudioTakesTheWholeBodyWhenTheServerIgnoresRange() throws Exception {
        // /whole.webm answers 200 with the full body even to a Range request, and the result must
        // still equal the track.
        JSONObject result = download("d1", "whole.webm", "");

        assertArrayEquals(track, Files.readAllBytes(new File(URI.create(result.getString("uri"))).toPath()));
        assertEquals(track.length, result.getLong("byteLength"));
    }
}
