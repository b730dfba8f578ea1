/*
 * Covers the plugin's housekeeping in its cache folder and its cancellation paths: removing
 * leftovers on load, the path checks in deleteTemporaryAudio, and cancelling a download held on
 * /stalled by cancelAudio or by destroy.
 */
package com.gartevo.strangertiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class YouTubeAudioPluginTest extends HostHarness {
    @Test
    public void loadRemovesLeftoverAudioAndKeepsOtherFiles() throws Exception {
        // The folder must already exist, from startHost's plugin, or createNewFile throws.
        File folder = new File(host.plugin.getContext().getCacheDir(), "youtube-audio");
        for (String name : new String[] {"yt-audio-a.m4a", "yt-audio-b.webm.part", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }

        // A second host loads a second plugin on the same cache folder; its load must delete the
        // yt-audio- files, the .part one included.
        new YouTubeAudioHost(lines::add);

        assertArrayEquals(new String[] {"notes.txt"}, temporaryFiles());
    }

    @Test
    public void deleteTemporaryAudioRemovesOnlyItsOwnFiles() throws Exception {
        File folder = new File(host.plugin.getContext().getCacheDir(), "youtube-audio");
        File own = new File(folder, "yt-audio-own.mp3");
        // Same name pattern but one folder up, to check that deletion stays inside the plugin's
        // folder.
        File outside = new File(folder.getParentFile(), "yt-audio-outside.mp3");
        assertTrue(own.createNewFile() && outside.createNewFile());

        call("deleteTemporaryAudio", "{\"uri\":\"file://" + own + "\"}");
        assertEquals("deleteTemporaryAudio resolve {}", await("deleteTemporaryAudio"));
        assertFalse(own.exists());

        // Each must be refused as invalid_path: a .. path leaving the folder, a file not named as
        // the plugin's own, and a non-file scheme.
        for (String uri : new String[] {
            "file://" + folder + "/../yt-audio-outside.mp3",
            "file://" + new File(folder, "notes.txt"),
            "content://" + own,
        }) {
            call("deleteTemporaryAudio", "{\"uri\":\"" + uri + "\"}");
            assertEquals(uri, "invalid_path", data(await("deleteTemporaryAudio")).getString("code"));
        }
        assertTrue(outside.exists());
    }

    @Test
    public void cancelAudioStopsARunningDownloadAndRemovesItsFiles() throws Exception {
        startStalledDownload();

        // cancelAudio runs on another thread, since on the desktop JDK it blocks until /stalled is
        // released.
        whileStalled(() -> call("cancelAudio", "{\"requestId\":\"d1\"}"));

        // The download rejects as cancelled, and its partial file is gone.
        assertEquals("cancelled", data(await("downloadAudio d1")).getString("code"));
        assertEquals("cancelAudio d1 resolve {}", await("cancelAudio"));
        assertEquals("[]", Arrays.toString(temporaryFiles()));
    }

    @Test
    public void destroyCancelsARunningDownload() throws Exception {
        startStalledDownload();

        // Destroying, like cancelAudio, waits on the stalled read, so it also runs under
        // whileStalled.
        whileStalled(host.plugin::handleOnDestroy);

        assertEquals("cancelled", data(await("downloadAudio d1")).getString("code"));
    }
}
