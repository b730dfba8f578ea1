/*
 * Checks streamAudio's flow control and PCM conversion with WAV files that WavMediaExtractor
 * exposes as raw 16-bit tracks. A stream first resolves with its duration and then sends
 * audioChunk events one at a time. Each chunk waits for acknowledgeAudioChunk of the one before,
 * and the stream ends with audioStreamComplete. streamToTheEnd drives that loop and rebuilds the
 * PCM for a byte-by-byte comparison. Other tests cover cancelAudio, a float decoder installed
 * through ShadowMediaCodec, and the error and busy paths.
 */
package com.gartevo.strangertiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;

public class StreamAudioTest extends HostHarness {
    /**
     * The 16-bit little-endian samples of stereo.wav, which the plugin should hand back unchanged.
     */
    static byte[] stereo;

    @BeforeClass
    public static void writeMedia() throws Exception {
        // 44,100 frames at 44,100 Hz is one second, hence the durationMs of 1000 below.
        stereo = wav("stereo.wav", 2, 44_100);
        // Three channels and 4,410 frames: 100 ms, enough for the call to resolve before the
        // unsupported format is reported.
        wav("three.wav", 3, 4_410);
        // 4096 zero bytes are not a WAV file, so the extractor reports no track.
        Files.write(new File(media, "noise.webm").toPath(), new byte[4096]);
    }

    /** Writes a WAV file of random 16-bit samples (never -32768) and returns the samples. */
    static byte[] wav(String name, int channels, int frames) throws Exception {
        // frames × channels × 2 bytes; stereo gives 44,100 × 2 × 2 = 176,400.
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Seeded by the channel count, so each file is the same on every run.
        Random random = new Random(channels);
        while (pcm.hasRemaining()) pcm.putShort((short) (random.nextInt(65_535) - 32_767));
        // Signed and little-endian, as the extractor requires; the frame count alone sets each
        // file's duration.
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(44_100, 16, channels, true, false);
        AudioSystem.write(
            new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames),
            AudioFileFormat.Type.WAVE,
            new File(media, name)
        );
        return pcm.array();
    }

    void stream(String id, String name) {
        call("streamAudio", "{\"requestId\":\"" + id + "\",\"url\":\"" + url(name) + "\"}");
    }

    void acknowledge(String id, long sequence) {
        call("acknowledgeAudioChunk", "{\"requestId\":\"" + id + "\",\"sequence\":" + sequence + "}");
    }

    /** Streams stereo.wav to its end, acknowledging each chunk, and returns the joined PCM. */
    byte[] streamToTheEnd() throws Exception {
        stream("s1", "stereo.wav");
        // The call resolves before any chunk and carries only the duration.
        assertEquals("streamAudio s1 resolve {\"durationMs\":1000}", await("streamAudio s1"));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Loops until the collected bytes reach the 176,400 written; sequence must count up from 0
        // with no gap.
        for (int sequence = 0; pcm.size() < stereo.length; sequence++) {
            JSONObject chunk = data(await("event audioChunk"));
            assertEquals(sequence, chunk.getInt("sequence"));
            assertEquals(44_100, chunk.getInt("sampleRate"));
            assertEquals(2, chunk.getInt("channels"));
            // pcm is Base64 without line breaks; each frame is 2 channels × 2 bytes, hence frames
            // × 4.
            byte[] bytes = Base64.decode(chunk.getString("pcm"), Base64.NO_WRAP);
            assertEquals(chunk.getInt("frames") * 4, bytes.length);
            pcm.write(bytes);
            if (pcm.size() < stereo.length) {
                // Every chunk but the last holds at least 11,025 frames, a quarter second at
                // 44,100 Hz, and fewer than 128 more.
                assertTrue(chunk.getInt("frames") >= 11_025 && chunk.getInt("frames") < 11_025 + 128);
                // No line may arrive within 300 ms, because the next chunk waits for this one's
                // acknowledgement.
                assertNull(lines.poll(300, TimeUnit.MILLISECONDS));
            }
            acknowledge("s1", sequence);
            // Waits for the acknowledgement's own resolve before expecting the next chunk.
            await("acknowledgeAudioChunk");
        }
        // The completion may arrive before or after the last acknowledgement's resolve; await
        // finds it either way.
        assertEquals(
            "event audioStreamComplete {\"requestId\":\"s1\",\"durationMs\":1000}",
            await("event audioStreamComplete")
        );
        return pcm.toByteArray();
    }

    @Test
    public void streamAudioSendsEachChunkAfterTheLastIsAcknowledged() throws Exception {
        assertArrayEquals(stereo, streamToTheEnd());
    }

    @Test
    public void streamAudioTurnsFloatPcmInto16Bit() throws Exception {
        // The 1024-byte output buffers are twice the 512-byte input ones, since each 2-byte sample
        // becomes a 4-byte float.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(
            512,
            1024,
            new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    while (in.remaining() >= 2) out.putFloat(in.getShort() / 32_767f);
                }

                @Override
                public void onConfigured(MediaFormat format, android.view.Surface surface,
                                         android.media.MediaCrypto crypto, int flags) {
                    // Announces float output in the format, so the plugin has to turn it back into
                    // 16-bit; the test expects the original bytes.
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
                }
            }
        ));

        assertArrayEquals(stereo, streamToTheEnd());
    }

    @Test
    public void cancelAudioStopsAStream() throws Exception {
        stream("s1", "stereo.wav");
        // Waits only for chunk 0, so when it is cancelled the stream is paused, waiting for that
        // chunk's acknowledgement.
        await("event audioChunk {\"requestId\":\"s1\",\"sequence\":0");

        call("cancelAudio", "{\"requestId\":\"s1\"}");
        // An acknowledgement after the cancel still resolves, as asserted below.
        acknowledge("s1", 0);

        assertEquals("cancelAudio s1 resolve {}", await("cancelAudio"));
        assertEquals("acknowledgeAudioChunk s1 resolve {}", await("acknowledgeAudioChunk"));
        // Nothing more for a second: no chunk 1 and no completion event.
        assertNull(lines.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void streamAudioFailsOnUnsupportedMediaAndARunningId() throws Exception {
        stream("s1", "three.wav");
        // The call resolves with the duration before decoding finds three channels unsupported;
        // that failure arrives as an event, not a reject.
        assertEquals("streamAudio s1 resolve {\"durationMs\":100}", await("streamAudio s1"));
        assertEquals(
            "event audioStreamError {\"requestId\":\"s1\",\"message\":\"The audio decoder returned an unsupported PCM format\"}",
            await("event audioStreamError")
        );

        stream("s2", "noise.webm");
        JSONObject error = data(await("streamAudio s2"));
        assertEquals("stream_failed", error.getString("code"));
        // With no track, the call itself is rejected as stream_failed.
        assertEquals("The media stream contains no audio track", error.getString("message"));

        stream("s3", "stereo.wav");
        // s3 stays running while its first chunk is unacknowledged, so a second s3 must be
        // refused.
        await("event audioChunk {\"requestId\":\"s3\"");
        stream("s3", "stereo.wav");
        // Awaits the reject label explicitly, because the first s3's resolve, still held in
        // passed, also starts with streamAudio s3.
        assertEquals("busy", data(await("streamAudio s3 reject")).getString("code"));
    }
}
