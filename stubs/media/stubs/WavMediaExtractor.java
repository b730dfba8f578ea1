// Stand-in for a device's media extractor: a Robolectric shadow of android.media.MediaExtractor,
// named in robolectric.properties. It reads the media through the MediaDataSource and takes a WAV
// file of 16-bit PCM as one "audio/raw" track, handing out its samples in order with their times.
// Other content has no track. The JDK's javax.sound.sampled reads the WAV header.
package stubs;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class WavMediaExtractor {
    private MediaDataSource source;
    private AudioInputStream audio;
    private MediaFormat format;
    private int sampleRate;
    /** The current sample, read by readSampleData and dropped by advance. */
    private byte[] sample;
    private long framesBefore;

    @Implementation
    protected void setDataSource(MediaDataSource dataSource) throws IOException {
        source = dataSource;
        InputStream input = new InputStream() {
            private long position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = dataSource.readAt(position, buffer, offset, length);
                if (count > 0) position += count;
                return count;
            }
        };
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(input));
            AudioFormat pcm = stream.getFormat();
            if (pcm.getEncoding() != AudioFormat.Encoding.PCM_SIGNED ||
                pcm.getSampleSizeInBits() != 16 || pcm.isBigEndian()) {
                return;
            }
            audio = stream;
            sampleRate = Math.round(pcm.getSampleRate());
            format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_RAW,
                sampleRate,
                pcm.getChannels()
            );
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT);
            format.setLong(MediaFormat.KEY_DURATION, stream.getFrameLength() * 1_000_000L / sampleRate);
        } catch (UnsupportedAudioFileException notWav) {
            // Not a WAV file: no track.
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        // The only track is the one that is read.
    }

    /** Whole frames, as many as fit the buffer after offset; -1 after the last. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample == null) {
            int frameBytes = audio.getFormat().getFrameSize();
            byte[] bytes = new byte[(buffer.capacity() - offset) / frameBytes * frameBytes];
            try {
                sample = Arrays.copyOf(bytes, audio.readNBytes(bytes, 0, bytes.length));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        if (sample.length == 0) return -1;
        buffer.position(offset);
        buffer.put(sample);
        return sample.length;
    }

    @Implementation
    protected long getSampleTime() {
        // Never -1 here, while Android's getSampleTime gives -1 when no sample is available.
        return framesBefore * 1_000_000L / sampleRate;
    }

    @Implementation
    protected boolean advance() {
        // Returns false when no sample has been read since the last advance, and true even at the
        // end, where Android's advance returns false only at the end of the stream.
        if (sample == null) return false;
        framesBefore += sample.length / audio.getFormat().getFrameSize();
        sample = null;
        return true;
    }

    @Implementation
    protected void release() {
        try {
            if (source != null) source.close();
        } catch (IOException ignored) {
            // Released either way.
        }
    }
}
