/*
 * Fetches audio from HTTPS googlevideo.com hosts for the Capacitor web layer in one of two ways:
 * streamed, with decoding to 16-bit PCM, or downloaded whole. For streaming, streamAudio resolves
 * once a decoder is running, then sends audioChunk events one at a time; each must be acknowledged
 * through acknowledgeAudioChunk before the next is sent, and the stream ends with
 * audioStreamComplete or audioStreamError. For downloading, downloadAudio fetches 1 MiB ranges
 * into a cache file of at most 16 MiB and resolves with its file URI, which deleteTemporaryAudio
 * can later remove. Both kinds of work run on a shared three-thread executor and are tracked in
 * maps keyed by requestId. cancelAudio and handleOnDestroy stop that work by setting flags,
 * disconnecting sockets and interrupting the worker threads.
 */
package com.gartevo.strangertiles;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the plugin under the name "YouTubeAudio", the name the web side uses to call these
 * methods and listen for their events.
 */
@CapacitorPlugin(name = "YouTubeAudio")
public class YouTubeAudioPlugin extends Plugin {
    /**
     * 16 MiB is 16,777,216 bytes. The limit applies only to downloads, both to a declared
     * byteLength and to the bytes actually received; streaming has no size limit.
     */
    private static final long MAX_BYTES = 16L * 1024L * 1024L;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Each download request asks for this many bytes. For example, the first request is
     * "bytes=0-1048575".
     */
    private static final int DOWNLOAD_CHUNK_BYTES = 1024 * 1024;
    /**
     * Size of the window that RangeMediaDataSource fetches each time a read falls outside its
     * cache.
     */
    private static final int RANGE_BUFFER_BYTES = 128 * 1024;
    /**
     * Target duration of each audioChunk event. At 44,100 Hz this is 11,025 frames, and at 48,000
     * Hz it is 12,000 frames.
     */
    private static final int PCM_EVENT_CHUNK_MS = 250;

    /**
     * Matches a whole header such as "bytes 0-1048575/5000000". Group 1 is the first byte, group 2
     * is the last byte, and group 3 is the total size or "*" when the total is unknown.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile(
        "bytes (\\d+)-(\\d+)/(\\d+|\\*)",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Downloads and streams share these three threads. A stream keeps its thread for the whole
     * decode, including the time it waits for acknowledgements, so a fourth long task waits in the
     * queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Keyed by requestId. putIfAbsent rejects a duplicate id, and removal always uses remove(key,
     * task) so a finishing task cannot remove another task's entry.
     */
    private final Map<String, DownloadTask> downloads = new ConcurrentHashMap<>();
    private final Map<String, StreamTask> streams = new ConcurrentHashMap<>();

    /**
     * At plugin start, removes leftover yt-audio- files from the cache directory, including
     * unfinished .part files.
     */
    @Override
    public void load() {
        super.load();
        File directory = getTemporaryDirectory();
        File[] entries = directory.listFiles();
        // listFiles returns null when the path is not a readable directory; in that case there is
        // nothing to clean up.
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.getName().startsWith("yt-audio-")) {
                entry.delete();
            }
        }
    }

    @PluginMethod
    public void streamAudio(PluginCall call) {
        String requestId = call.getString("requestId");
        String url = call.getString("url");
        Integer knownBytes = call.getInt("byteLength");
        // A missing byteLength becomes -1, which means the size is unknown. A zero or any other
        // negative value fails the check below.
        long contentLength = knownBytes == null ? -1 : knownBytes;

        if (
            requestId == null || requestId.isEmpty() || requestId.length() > 100 ||
            url == null || !isAllowedMediaUrl(url) || contentLength == 0 ||
            contentLength < -1
        ) {
            call.reject("A supported YouTube audio stream is required", "invalid_stream");
            return;
        }

        StreamTask task = new StreamTask(requestId, call);
        // putIfAbsent is atomic, so two calls with the same requestId cannot both start a stream.
        if (streams.putIfAbsent(requestId, task) != null) {
            call.reject("This audio stream is already running", "busy");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            streams.remove(requestId, task);
            call.reject("The app is no longer active", "stream_failed");
            return;
        }

        // The WebView settings are read on the UI thread, as Android requires for WebView access;
        // the decoding work itself then goes to the executor.
        activity.runOnUiThread(() -> {
            try {
                // Catches a cancelAudio call that arrived after the task was registered but before
                // this runnable ran, so no decoder work is queued for a stream that was already
                // cancelled.
                if (task.cancelled) {
                    streams.remove(requestId, task);
                    call.reject("Audio stream was cancelled", "cancelled");
                    return;
                }
                String userAgent = getBridge().getWebView().getSettings().getUserAgentString();
                executor.execute(() -> runStream(task, url, userAgent, contentLength));
            } catch (Exception error) {
                streams.remove(requestId, task);
                call.reject("Could not start the audio stream", "stream_failed", error);
            }
        });
    }

    /**
     * Releases the stream thread that is blocked in emitAudioChunk, but only when the sequence
     * matches the chunk it is waiting on. Stale or unknown sequences and unknown ids are ignored,
     * and the call resolves in every case.
     */
    @PluginMethod
    public void acknowledgeAudioChunk(PluginCall call) {
        String requestId = call.getString("requestId");
        Integer sequence = call.getInt("sequence");
        StreamTask task = requestId == null ? null : streams.get(requestId);

        if (task != null && sequence != null) {
            synchronized (task.acknowledgementLock) {
                // The Integer sequence is unboxed and widened to long for this comparison. Setting
                // awaitingSequence to -1 ends the wait loop in emitAudioChunk.
                if (task.awaitingSequence == sequence) {
                    task.awaitingSequence = -1;
                    task.acknowledgementLock.notifyAll();
                }
            }
        }

        call.resolve();
    }

    /**
     * Runs on an executor thread. It opens a range-backed data source, selects the first audio
     * track, starts a decoder and resolves the original call with durationMs. It then feeds and
     * drains the decoder until end of stream, batching PCM into roughly 250 ms chunks. After
     * resolve, the call cannot be settled again, so later failures are reported as
     * audioStreamError events.
     */
    private void runStream(StreamTask task, String url, String userAgent, long contentLength) {
        // Recorded so that cancelAudio and handleOnDestroy can interrupt this thread.
        task.thread = Thread.currentThread();
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        int sampleRate = 0;
        int channels = 0;
        // Used when the decoder's output format does not state a PCM encoding.
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        long emittedFrames = 0;
        long nextSequence = 0;
        boolean inputEnded = false;
        boolean outputEnded = false;
        // Collects decoded PCM until it reaches the chunk target; outputFrames counts what is
        // buffered, and emittedFrames counts everything decoded.
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        long outputFrames = 0;

        try {
            if (task.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", userAgent == null ? "" : userAgent);
            headers.put("Referer", "https://www.youtube.com/");

            // The data source is stored on the task before setDataSource so that a cancel can
            // disconnect the network read the extractor makes while it probes the container.
            RangeMediaDataSource dataSource = new RangeMediaDataSource(url, headers, contentLength);
            task.dataSource = dataSource;
            extractor = new MediaExtractor();
            task.extractor = extractor;
            // The extractor reads through readAt to parse the container, so network reads begin
            // here, on this thread.
            extractor.setDataSource(dataSource);

            if (task.cancelled) throw new InterruptedException();

            int trackIndex = -1;
            MediaFormat format = null;
            // Uses only the first track whose MIME type starts with "audio/"; any other tracks are
            // ignored.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat candidate = extractor.getTrackFormat(index);
                String mimeType = candidate.getString(MediaFormat.KEY_MIME);
                if (mimeType != null && mimeType.startsWith("audio/")) {
                    trackIndex = index;
                    format = candidate;
                    break;
                }
            }
            if (trackIndex < 0 || format == null) {
                throw new IOException("The media stream contains no audio track");
            }

            String mimeType = format.getString(MediaFormat.KEY_MIME);
            extractor.selectTrack(trackIndex);
            decoder = MediaCodec.createDecoderByType(mimeType);
            task.decoder = decoder;
            try {
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            } catch (Exception ignored) {
                // Unsupported on this decoder; the output format is still validated below.
            }
            decoder.configure(format, null, null, 0);
            decoder.start();

            JSObject ready = new JSObject();
            // The container reports duration in microseconds; for example, 183,500,000 µs becomes
            // 183,500 ms. A missing or non-positive duration is reported as 0.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION)
                : 0;
            ready.put("durationMs", durationUs > 0 ? durationUs / 1000 : 0);
            // Set before resolve. The catch blocks use this flag to choose between rejecting the
            // call and sending an error event.
            task.initialized = true;
            task.call.resolve(ready);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Each pass offers at most one input sample and takes at most one output buffer, each
            // with a 10,000 µs (10 ms) timeout, so cancellation is checked often.
            while (!outputEnded) {
                if (task.cancelled || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                if (!inputEnded) {
                    int inputIndex = decoder.dequeueInputBuffer(10_000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                        if (inputBuffer == null) throw new IOException("The audio decoder returned no input buffer");
                        inputBuffer.clear();
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the track has no more samples, so an empty buffer
                        // carrying the end-of-stream flag is queued instead.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            long sampleTime = extractor.getSampleTime();
                            // getSampleTime returns -1 when no sample is available; the timestamp
                            // is clamped to 0 in that case.
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, Math.max(0, sampleTime), 0);
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = decoder.dequeueOutputBuffer(info, 10_000);
                // Format changes are where the real sample rate, channel count and encoding are
                // learned. Until one arrives, sampleRate is 0, so the guard below drops any data
                // buffers.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = decoder.getOutputFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    encoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        : AudioFormat.ENCODING_PCM_16BIT;
                    // Accepted output is 8 to 192 kHz, mono or stereo, and 16-bit or float PCM;
                    // anything else ends the stream with an error.
                    if (
                        sampleRate < 8_000 || sampleRate > 192_000 ||
                        channels < 1 || channels > 2 ||
                        (encoding != AudioFormat.ENCODING_PCM_16BIT &&
                            encoding != AudioFormat.ENCODING_PCM_FLOAT)
                    ) {
                        throw new IOException("The audio decoder returned an unsupported PCM format");
                    }
                } else if (outputIndex >= 0) {
                    // Empty buffers and codec-config buffers are skipped, but they still reach the
                    // end-of-stream check and are released below.
                    if (info.size > 0 && sampleRate > 0 && channels > 0 &&
                        (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = decoder.getOutputBuffer(outputIndex);
                        if (buffer == null) throw new IOException("The audio decoder returned no output buffer");
                        // The position and limit narrow the buffer to the bytes the decoder marked
                        // as valid, so that get copies exactly info.size bytes.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] decoded = new byte[info.size];
                        buffer.get(decoded);
                        // Float samples take 4 bytes each and become 2-byte shorts, so the buffer
                        // shrinks to half its size.
                        byte[] pcm = encoding == AudioFormat.ENCODING_PCM_FLOAT
                            ? convertFloatPcmTo16(decoded)
                            : decoded;
                        // A frame holds one 16-bit sample per channel. In stereo a frame is 4
                        // bytes, so 4,096 bytes make 1,024 frames.
                        int frameBytes = channels * Short.BYTES;
                        if (pcm.length % frameBytes != 0) {
                            throw new IOException("The audio decoder returned an incomplete PCM frame");
                        }
                        int frames = pcm.length / frameBytes;
                        outputBuffer.write(pcm);
                        outputFrames += frames;
                        emittedFrames += frames;
                        // For example, 44,100 × 250 / 1,000 gives 11,025 frames. Whole decoder
                        // buffers are appended before this check, so a chunk can go somewhat over
                        // the target.
                        int targetFrames = Math.max(1, (sampleRate * PCM_EVENT_CHUNK_MS) / 1_000);
                        if (outputFrames >= targetFrames) {
                            // Blocks until the web side acknowledges this sequence, then returns
                            // the next sequence number.
                            nextSequence = emitAudioChunk(
                                task,
                                nextSequence,
                                sampleRate,
                                channels,
                                outputBuffer.toByteArray(),
                                outputFrames
                            );
                            outputBuffer.reset();
                            outputFrames = 0;
                        }
                    }
                    // The end-of-stream flag can arrive on a buffer that also holds data; that
                    // data has already been handled above.
                    outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Returns the buffer to the codec; without this the decoder runs out of output
                    // buffers and stalls.
                    decoder.releaseOutputBuffer(outputIndex, false);
                }
            }

            if (task.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Sends the remainder that stayed below the target; nothing reads the sequence number
            // after this.
            if (outputFrames > 0) {
                emitAudioChunk(
                    task,
                    nextSequence,
                    sampleRate,
                    channels,
                    outputBuffer.toByteArray(),
                    outputFrames
                );
            }

            JSObject complete = new JSObject();
            complete.put("requestId", task.id);
            // Duration is computed from the frames actually decoded. For example, 8,092,350 frames
            // at 44,100 Hz gives 183,500 ms.
            complete.put("durationMs", sampleRate > 0 ? emittedFrames * 1_000 / sampleRate : 0);
            notifyListeners("audioStreamComplete", complete);
        } catch (InterruptedException cancelled) {
            // Restores the interrupt flag that the exception consumed. If the call was already
            // resolved, no event is sent for a cancellation.
            Thread.currentThread().interrupt();
            if (!task.initialized) task.call.reject("Audio stream was cancelled", "cancelled");
        } catch (Exception error) {
            // After a cancel, the disconnected data source raises IOExceptions. These are treated
            // as cancellation, not as decode errors.
            if (task.cancelled) {
                if (!task.initialized) task.call.reject("Audio stream was cancelled", "cancelled");
            } else {
                String message = error.getMessage() == null
                    ? "Could not decode this audio stream"
                    : error.getMessage();
                if (task.initialized) {
                    JSObject errorEvent = new JSObject();
                    errorEvent.put("requestId", task.id);
                    errorEvent.put("message", message);
                    notifyListeners("audioStreamError", errorEvent);
                } else {
                    task.call.reject(message, "stream_failed", error);
                }
            }
        } finally {
            // Each release step is in its own try so that one failure does not skip the steps
            // after it.
            if (decoder != null) {
                try { decoder.stop(); } catch (Exception ignored) {}
                try { decoder.release(); } catch (Exception ignored) {}
            }
            if (extractor != null) {
                try { extractor.release(); } catch (Exception ignored) {}
            }
            task.decoder = null;
            task.extractor = null;
            task.dataSource = null;
            // Clears any pending sequence so that late acknowledgements find nothing to match, and
            // wakes any thread waiting on the lock.
            synchronized (task.acknowledgementLock) {
                task.awaitingSequence = -1;
                task.acknowledgementLock.notifyAll();
            }
            streams.remove(task.id, task);
            task.thread = null;
        }
    }

    /**
     * Sends one base64 PCM chunk as an audioChunk event, then waits until acknowledgeAudioChunk
     * confirms this sequence or the task is cancelled, so at most one chunk is unacknowledged at a
     * time.
     */
    private long emitAudioChunk(
        StreamTask task,
        long sequence,
        int sampleRate,
        int channels,
        byte[] pcm,
        long frames
    ) throws Exception {
        if (task.cancelled) throw new InterruptedException();
        JSObject event = new JSObject();
        event.put("requestId", task.id);
        event.put("sequence", sequence);
        event.put("sampleRate", sampleRate);
        event.put("channels", channels);
        event.put("frames", frames);
        event.put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP));

        // awaitingSequence is set before the event goes out, so an acknowledgement that arrives
        // straight after notifyListeners is not lost.
        synchronized (task.acknowledgementLock) {
            task.awaitingSequence = sequence;
        }
        notifyListeners("audioChunk", event);
        synchronized (task.acknowledgementLock) {
            // The loop rechecks its condition after every wakeup. cancelAudio notifies this lock,
            // and an interrupt makes wait throw InterruptedException.
            while (task.awaitingSequence == sequence && !task.cancelled) {
                task.acknowledgementLock.wait();
            }
        }
        if (task.cancelled) throw new InterruptedException();
        return sequence + 1;
    }

    /**
     * Clamps each little-endian float to [-1, 1], scales it by 32,767 and rounds it. For example,
     * 0.5 becomes 16,384 and -1.0 becomes -32,767; the output is half the input length.
     */
    private static byte[] convertFloatPcmTo16(byte[] input) throws IOException {
        if (input.length % Float.BYTES != 0) {
            throw new IOException("The audio decoder returned incomplete float PCM");
        }
        ByteBuffer floatBuffer = ByteBuffer.wrap(input)
            .order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer shortBuffer = ByteBuffer.allocate(input.length / 2)
            .order(ByteOrder.LITTLE_ENDIAN);
        while (floatBuffer.remaining() >= Float.BYTES) {
            float sample = Math.max(-1f, Math.min(1f, floatBuffer.getFloat()));
            int value = Math.round(sample * Short.MAX_VALUE);
            shortBuffer.putShort((short) value);
        }
        return shortBuffer.array();
    }

    @PluginMethod
    public void downloadAudio(PluginCall call) {
        String requestId = call.getString("requestId");
        String url = call.getString("url");
        String mimeType = call.getString("mimeType", "audio/mp4");
        Integer knownBytes = call.getInt("byteLength");
        long contentLength = knownBytes == null ? -1 : knownBytes;

        if (
            requestId == null || requestId.isEmpty() || requestId.length() > 100 ||
            url == null || !isAllowedMediaUrl(url) || mimeType == null ||
            !mimeType.toLowerCase(Locale.ROOT).startsWith("audio/") ||
            contentLength == 0 || contentLength < -1 || contentLength > MAX_BYTES
        ) {
            call.reject("A supported YouTube audio stream is required", "invalid_stream");
            return;
        }

        DownloadTask task = new DownloadTask(requestId, call);
        if (downloads.putIfAbsent(requestId, task) != null) {
            call.reject("This audio preparation is already running", "busy");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            downloads.remove(requestId, task);
            call.reject("The app is no longer active", "download_failed");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                String userAgent = getBridge().getWebView().getSettings().getUserAgentString();
                executor.execute(() -> runDownload(task, url, mimeType, userAgent, contentLength));
            } catch (Exception error) {
                downloads.remove(requestId, task);
                call.reject("Could not start the audio download", "download_failed", error);
            }
        });
    }

    /**
     * Applies to both downloads and streams that have the given requestId, and always resolves,
     * even when no task is found.
     */
    @PluginMethod
    public void cancelAudio(PluginCall call) {
        String requestId = call.getString("requestId");
        DownloadTask task = requestId == null ? null : downloads.get(requestId);
        if (task != null) {
            task.cancelled = true;
            HttpURLConnection connection = task.connection;
            // Disconnecting makes a network read blocked on the worker thread fail, so the worker
            // sees the cancel without waiting for its read timeout.
            if (connection != null) connection.disconnect();
            Thread thread = task.thread;
            if (thread != null) thread.interrupt();
        }

        StreamTask stream = requestId == null ? null : streams.get(requestId);
        if (stream != null) {
            stream.cancelled = true;
            synchronized (stream.acknowledgementLock) {
                stream.acknowledgementLock.notifyAll();
            }
            RangeMediaDataSource dataSource = stream.dataSource;
            if (dataSource != null) {
                dataSource.cancel();
            }
            Thread thread = stream.thread;
            if (thread != null) {
                thread.interrupt();
            } else if (streams.remove(stream.id, stream)) {
                stream.call.reject("Audio stream was cancelled", "cancelled");
            }
        }

        call.resolve();
    }

    /**
     * Deletes only a file: URI whose canonical file lies directly inside the temporary directory
     * and whose name starts with yt-audio-. Canonicalisation resolves ".." and symbolic links, so
     * a path such as .../youtube-audio/../x/yt-audio-a fails the parent check. A file that no
     * longer exists still resolves.
     */
    @PluginMethod
    public void deleteTemporaryAudio(PluginCall call) {
        String value = call.getString("uri");
        if (value == null) {
            call.reject("Temporary audio URI is required", "invalid_path");
            return;
        }

        try {
            Uri uri = Uri.parse(value);
            if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
                call.reject("Only app temporary audio files can be removed", "invalid_path");
                return;
            }

            File directory = getTemporaryDirectory().getCanonicalFile();
            File file = new File(uri.getPath()).getCanonicalFile();
            if (!directory.equals(file.getParentFile()) || !file.getName().startsWith("yt-audio-")) {
                call.reject("Only app temporary audio files can be removed", "invalid_path");
                return;
            }

            if (file.exists() && !file.delete()) {
                call.reject("Could not remove temporary audio", "delete_failed");
                return;
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not remove temporary audio", "delete_failed", error);
        }
    }

    /**
     * Writes to name.part while fetching successive 1 MiB ranges until the known total is reached.
     * It then renames the file to its final name and resolves with uri, name, byteLength and
     * mimeType, sending throttled downloadProgress events along the way.
     */
    private void runDownload(
        DownloadTask task,
        String url,
        String mimeType,
        String userAgent,
        long contentLength
    ) {
        task.thread = Thread.currentThread();
        File directory = getTemporaryDirectory();
        // A MIME type containing "webm" gives .webm, one containing "mpeg" gives .mp3, and every
        // other type gives .m4a.
        String extension = mimeType.toLowerCase(Locale.ROOT).contains("webm")
            ? ".webm"
            : mimeType.toLowerCase(Locale.ROOT).contains("mpeg")
                ? ".mp3"
                : ".m4a";
        // The random UUID keeps concurrent downloads from colliding. The yt-audio- prefix is what
        // load and deleteTemporaryAudio rely on.
        String name = "yt-audio-" + UUID.randomUUID() + extension;
        File temporary = new File(directory, name + ".part");
        File destination = new File(directory, name);

        // The value stays -1 until a response reveals the total size.
        long totalBytes = contentLength;
        long downloadedBytes = 0;
        long lastProgress = 0;

        try {
            publishProgress(task, downloadedBytes, totalBytes);

            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                byte[] buffer = new byte[64 * 1024];
                while (totalBytes < 0 || downloadedBytes < totalBytes) {
                    if (task.cancelled || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    long rangeStart = downloadedBytes;
                    // For a 2,500,000-byte track the requests are 0-1048575, then 1048576-2097151,
                    // then 2097152-2499999. With an unknown size, every request asks for a full 1
                    // MiB.
                    long rangeEnd = totalBytes >= 0
                        ? Math.min(totalBytes - 1, rangeStart + DOWNLOAD_CHUNK_BYTES - 1)
                        : rangeStart + DOWNLOAD_CHUNK_BYTES - 1;
                    HttpURLConnection connection = openConnection(
                        task,
                        new URL(url),
                        userAgent,
                        "bytes=" + rangeStart + "-" + rangeEnd
                    );

                    try {
                        int status = connection.getResponseCode();
                        long chunkBytes = 0;
                        long chunkExpectedBytes;
                        // A 200 response means the server ignored Range and sent the whole body.
                        // That is acceptable only for the first request; the whole body is written
                        // and the loop ends.
                        if (status == HttpURLConnection.HTTP_OK) {
                            if (rangeStart > 0) {
                                throw new IOException(
                                    "The audio server did not honor the requested byte range"
                                );
                            }
                            long reportedLength = connection.getContentLengthLong();
                            if (reportedLength >= 0) totalBytes = reportedLength;
                            if (totalBytes > MAX_BYTES) {
                                throw new IOException("This track exceeds the 16 MiB preparation limit");
                            }
                            try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
                                int read;
                                while ((read = stream.read(buffer)) != -1) {
                                    if (task.cancelled || Thread.currentThread().isInterrupted()) {
                                        throw new InterruptedException();
                                    }
                                    downloadedBytes += read;
                                    if (downloadedBytes > MAX_BYTES) {
                                        throw new IOException("This track exceeds the 16 MiB preparation limit");
                                    }
                                    output.write(buffer, 0, read);
                                    long now = System.currentTimeMillis();
                                    // Progress events are sent at most once every 100 ms.
                                    if (now - lastProgress >= 100) {
                                        publishProgress(task, downloadedBytes, totalBytes);
                                        lastProgress = now;
                                    }
                                }
                            }
                            connection.disconnect();
                            task.connection = null;
                            break;
                        } else if (status == HttpURLConnection.HTTP_PARTIAL) {
                            String contentRange = connection.getHeaderField("Content-Range");
                            Matcher range = contentRange == null
                                ? null
                                : CONTENT_RANGE.matcher(contentRange);
                            // The returned range must start exactly where the file currently ends,
                            // or the bytes would be appended in the wrong place.
                            if (range == null || !range.matches() ||
                                Long.parseLong(range.group(1)) != rangeStart) {
                                throw new IOException("The audio server returned an invalid byte range");
                            }
                            long responseEnd = Long.parseLong(range.group(2));
                            // The number of bytes expected comes from the server's stated end,
                            // which can be below the requested end.
                            chunkExpectedBytes = responseEnd - rangeStart + 1;
                            if (!"*".equals(range.group(3))) {
                                totalBytes = Long.parseLong(range.group(3));
                            }
                            if (totalBytes > MAX_BYTES) {
                                throw new IOException("This track exceeds the 16 MiB preparation limit");
                            }
                            try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
                                int read;
                                while ((read = stream.read(buffer)) != -1) {
                                    if (task.cancelled || Thread.currentThread().isInterrupted()) {
                                        throw new InterruptedException();
                                    }
                                    chunkBytes += read;
                                    downloadedBytes += read;
                                    if (downloadedBytes > MAX_BYTES) {
                                        throw new IOException("This track exceeds the 16 MiB preparation limit");
                                    }
                                    output.write(buffer, 0, read);
                                    long now = System.currentTimeMillis();
                                    if (now - lastProgress >= 100) {
                                        publishProgress(task, downloadedBytes, totalBytes);
                                        lastProgress = now;
                                    }
                                }
                            }
                            // The bytes received must match the stated range exactly, and an empty
                            // 206 body is rejected.
                            if (chunkBytes <= 0 || chunkBytes != chunkExpectedBytes) {
                                throw new IOException("The audio stream returned an incomplete byte range");
                            }
                        } else {
                            throw new IOException("The media server returned HTTP " + status);
                        }
                        // With the total still unknown (a "*" in Content-Range), a chunk shorter
                        // than 1 MiB is taken to be the end of the media.
                        if (totalBytes < 0 && chunkBytes < DOWNLOAD_CHUNK_BYTES) break;
                    } finally {
                        // Each range has its own connection, and it is closed whichever way the
                        // chunk ends.
                        connection.disconnect();
                        task.connection = null;
                    }
                }
            }

            if (task.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // The download fails if nothing arrived or if the byte count differs from a known
            // total.
            if (downloadedBytes == 0 || (totalBytes >= 0 && downloadedBytes != totalBytes)) {
                throw new IOException("The audio stream ended before the full track arrived");
            }
            // The final name appears only after every check has passed, so a file under that name
            // is always a complete download.
            if (!temporary.renameTo(destination)) {
                throw new IOException("Could not finalize temporary audio");
            }
            // A cancel that lands during the rename still wins: the finished file is removed and
            // the call is rejected.
            if (task.cancelled) {
                destination.delete();
                throw new InterruptedException();
            }

            JSObject result = new JSObject();
            result.put("uri", Uri.fromFile(destination).toString());
            result.put("name", name);
            result.put("byteLength", downloadedBytes);
            result.put("mimeType", mimeType);
            // When the total was never learned, the final event reports the downloaded count as
            // the total.
            publishProgress(task, downloadedBytes, totalBytes >= 0 ? totalBytes : downloadedBytes);
            task.call.resolve(result);
        } catch (InterruptedException cancelled) {
            // Both paths are deleted because the failure may have happened before or after the
            // rename.
            temporary.delete();
            destination.delete();
            task.call.reject("Audio preparation was cancelled", "cancelled");
        } catch (Exception error) {
            temporary.delete();
            destination.delete();
            // A cancel that disconnects a blocked read surfaces here as an IOException.
            if (task.cancelled) {
                task.call.reject("Audio preparation was cancelled", "cancelled");
                return;
            }
            String message = error.getMessage();
            task.call.reject(
                message == null ? "Could not fetch this audio stream" : message,
                "download_failed",
                error
            );
        } finally {
            HttpURLConnection connection = task.connection;
            if (connection != null) connection.disconnect();
            // The entry is removed only if it still belongs to this task, so the same requestId
            // can be started again afterwards.
            downloads.remove(task.id, task);
            task.thread = null;
        }
    }

    /**
     * Follows redirects by hand and checks every hop against isAllowedMediaUrl. It stores each
     * connection on the task before getResponseCode so that a cancel can disconnect the blocking
     * request. It returns a connection with status 200, or 206 when a range was sent.
     */
    private HttpURLConnection openConnection(
        DownloadTask task,
        URL url,
        String userAgent,
        String range
    ) throws Exception {
        URL current = url;
        // At most five redirects are followed; a 3xx answer on the sixth request fails.
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (task.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (!isAllowedMediaUrl(current.toString())) {
                throw new IOException("The media server returned an unsupported redirect");
            }

            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty(
                "Accept",
                "audio/*, application/octet-stream;q=0.9, */*;q=0.5"
            );
            // Asking for uncompressed bodies keeps the bytes received in step with Content-Length
            // and Content-Range.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null && !range.isEmpty()) {
                connection.setRequestProperty("Range", range);
            }
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setRequestProperty("Referer", "https://www.youtube.com/");

            task.connection = connection;
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                task.connection = null;
                if (location == null || redirects == 5) {
                    throw new IOException("The media server returned an invalid redirect");
                }
                // A relative Location value is resolved against the URL that returned it.
                current = new URL(current, location);
                continue;
            }

            if (status != HttpURLConnection.HTTP_OK &&
                (range == null || status != HttpURLConnection.HTTP_PARTIAL)) {
                connection.disconnect();
                task.connection = null;
                throw new IOException("The media server returned HTTP " + status);
            }
            return connection;
        }
        throw new IOException("Too many media redirects");
    }

    /**
     * contentLength is -1 while the total size is still unknown.
     */
    private void publishProgress(DownloadTask task, long bytesReceived, long contentLength) {
        JSObject progress = new JSObject();
        progress.put("requestId", task.id);
        progress.put("bytes", bytesReceived);
        progress.put("contentLength", contentLength);
        notifyListeners("downloadProgress", progress);
    }

    /**
     * The directory is created on demand inside the app cache; the result of mkdirs is not
     * checked.
     */
    private File getTemporaryDirectory() {
        File directory = new File(getContext().getCacheDir(), "youtube-audio");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * Accepts only HTTPS URLs without user info whose host is googlevideo.com or ends in
     * ".googlevideo.com". For example, "notgooglevideo.com" fails, and any string that does not
     * parse as a URL returns false.
     */
    private static boolean isAllowedMediaUrl(String value) {
        try {
            URL url = new URL(value);
            String host = url.getHost().toLowerCase(Locale.ROOT);
            return "https".equalsIgnoreCase(url.getProtocol()) &&
                (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com")) &&
                url.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Cancels every task in the same way cancelAudio does. shutdownNow then interrupts running
     * workers and drops queued ones.
     */
    @Override
    protected void handleOnDestroy() {
        for (DownloadTask task : downloads.values()) {
            task.cancelled = true;
            if (task.connection != null) task.connection.disconnect();
            if (task.thread != null) task.thread.interrupt();
        }
        for (StreamTask task : streams.values()) {
            task.cancelled = true;
            synchronized (task.acknowledgementLock) {
                task.acknowledgementLock.notifyAll();
            }
            RangeMediaDataSource dataSource = task.dataSource;
            if (dataSource != null) {
                dataSource.cancel();
            }
            if (task.thread != null) task.thread.interrupt();
            else task.call.reject("Audio stream was cancelled", "cancelled");
        }
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Serves MediaExtractor reads from one cached window of up to 128 KiB, fetching a new window
     * by HTTP range request whenever a read falls outside it. readAt and fetchRange hold the lock,
     * while cancel and close only set volatile flags and disconnect activeConnection, so they do
     * not wait behind a blocked fetch.
     */
    private static final class RangeMediaDataSource extends MediaDataSource {
        private final String mediaUrl;
        private final Map<String, String> headers;
        private final Object lock = new Object();
        private volatile HttpURLConnection activeConnection;
        private volatile boolean cancelled;
        private volatile boolean closed;
        /**
         * -1 means the size is unknown. The value is updated from the total in each Content-Range
         * response.
         */
        private long mediaSize;
        /**
         * -1 marks an empty cache; cachedBytes holds the window that begins at this offset.
         */
        private long cachedStart = -1;
        private byte[] cachedBytes = new byte[0];

        RangeMediaDataSource(String mediaUrl, Map<String, String> headers, long mediaSize) {
            this.mediaUrl = mediaUrl;
            this.headers = headers;
            this.mediaSize = mediaSize;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            if (position < 0 || offset < 0 || size < 0 || offset + size > buffer.length) {
                throw new IndexOutOfBoundsException("Invalid media range");
            }
            if (size == 0) return 0;

            synchronized (lock) {
                ensureOpen();
                // Reads at or past a known size return -1, which signals end of stream.
                if (mediaSize >= 0 && position >= mediaSize) return -1;

                // A miss occurs when the position is outside the window. For example, with 131,072
                // bytes cached from offset 0, a read at 131,072 fetches a new window starting
                // there.
                if (cachedStart < 0 || position < cachedStart ||
                    position >= cachedStart + cachedBytes.length) {
                    fetchRange(position);
                }
                ensureOpen();

                // After a miss, the window starts at position, so relative is 0. An empty window
                // then returns -1.
                int relative = (int) (position - cachedStart);
                if (relative < 0 || relative >= cachedBytes.length) return -1;
                // Returns fewer bytes than requested when the window ends first; the extractor
                // asks again and triggers the next fetch.
                int count = Math.min(size, cachedBytes.length - relative);
                System.arraycopy(cachedBytes, relative, buffer, offset, count);
                return count;
            }
        }

        @Override
        public long getSize() {
            // -1 is returned while no response has yet reported a total size.
            return mediaSize;
        }

        @Override
        public void close() {
            closed = true;
            cancelConnection();
            synchronized (lock) {
                cachedBytes = new byte[0];
            }
        }

        void cancel() {
            cancelled = true;
            cancelConnection();
        }

        private void ensureOpen() throws IOException {
            // An interrupt of the reading thread also stops reads, so interrupting the stream
            // worker ends the extractor's I/O.
            if (cancelled || closed || Thread.currentThread().isInterrupted()) {
                throw new IOException("The audio stream was cancelled");
            }
        }

        private void cancelConnection() {
            HttpURLConnection connection = activeConnection;
            if (connection != null) connection.disconnect();
        }

        private void fetchRange(long position) throws IOException {
            // The request is clipped to the known remaining size. For example, for a 200,000-byte
            // file read from 131,072, it asks for 68,928 bytes.
            int requestSize = RANGE_BUFFER_BYTES;
            if (mediaSize >= 0) {
                requestSize = (int) Math.min(requestSize, mediaSize - position);
            }
            // Nothing is left to read, so an empty window is cached at this position and readAt
            // returns -1.
            if (requestSize <= 0) {
                cachedStart = position;
                cachedBytes = new byte[0];
                return;
            }

            URL current = new URL(mediaUrl);
            for (int redirects = 0; redirects <= 5; redirects++) {
                ensureOpen();
                if (!isAllowedMediaUrl(current.toString())) {
                    throw new IOException("The media server returned an unsupported redirect");
                }

                HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                // Published before connecting so that cancel can disconnect even while the
                // connection is being made.
                activeConnection = connection;
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setRequestProperty(
                    "Accept",
                    "audio/*, application/octet-stream;q=0.9, */*;q=0.5"
                );
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty(
                    "Range",
                    "bytes=" + position + "-" + (position + requestSize - 1)
                );
                // The caller's headers are applied last, and empty values are skipped.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null && !header.getValue().isEmpty()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                try {
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location == null || redirects == 5) {
                            throw new IOException("The media server returned an invalid redirect");
                        }
                        current = new URL(current, location);
                        continue;
                    }

                    // Only 206 is accepted, because a full 200 body would not begin at the
                    // requested position.
                    if (status != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("The audio server does not support progressive range reads");
                    }
                    String contentRange = connection.getHeaderField("Content-Range");
                    Matcher range = contentRange == null
                        ? null
                        : CONTENT_RANGE.matcher(contentRange);
                    if (range == null || !range.matches() ||
                        Long.parseLong(range.group(1)) != position) {
                        throw new IOException("The audio server returned an invalid byte range");
                    }
                    if (!"*".equals(range.group(3))) {
                        mediaSize = Long.parseLong(range.group(3));
                    }

                    // Recomputed after the size update, so the read never expects bytes past the
                    // end of the media.
                    int expected = (int) Math.min(
                        requestSize,
                        mediaSize >= 0 ? mediaSize - position : requestSize
                    );
                    ByteArrayOutputStream downloaded = new ByteArrayOutputStream(expected);
                    try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
                        byte[] buffer = new byte[Math.min(16 * 1024, expected)];
                        while (downloaded.size() < expected) {
                            int read = stream.read(buffer, 0, Math.min(buffer.length, expected - downloaded.size()));
                            if (read == -1) break;
                            // Checked after every read so that a cancel during a long body stops
                            // the fetch promptly.
                            ensureOpen();
                            downloaded.write(buffer, 0, read);
                        }
                    }

                    cachedStart = position;
                    cachedBytes = downloaded.toByteArray();
                    // An empty body before a known end is an error. When the size is unknown, the
                    // comparison with -1 is false, so an empty window is accepted and reads as end
                    // of stream.
                    if (cachedBytes.length == 0 && position < mediaSize) {
                        throw new IOException("The audio server returned an empty byte range");
                    }
                    return;
                } finally {
                    connection.disconnect();
                    // Cleared only if no newer connection has replaced this one.
                    if (activeConnection == connection) activeConnection = null;
                }
            }
            throw new IOException("Too many media redirects");
        }
    }

    /**
     * Holds one download's state. The mutable fields are volatile because the worker writes them
     * while cancelAudio and handleOnDestroy read them on other threads.
     */
    private static final class DownloadTask {
        final String id;
        final PluginCall call;
        volatile boolean cancelled;
        volatile Thread thread;
        volatile HttpURLConnection connection;

        DownloadTask(String id, PluginCall call) {
            this.id = id;
            this.call = call;
        }
    }

    /**
     * Holds one stream's state. acknowledgementLock guards the handoff of awaitingSequence between
     * the worker and acknowledgeAudioChunk, where -1 means no chunk is pending. initialized turns
     * true once the call has been resolved.
     */
    private static final class StreamTask {
        final String id;
        final PluginCall call;
        final Object acknowledgementLock = new Object();
        volatile boolean cancelled;
        volatile Thread thread;
        volatile MediaExtractor extractor;
        volatile MediaCodec decoder;
        volatile RangeMediaDataSource dataSource;
        volatile boolean initialized;
        volatile long awaitingSequence = -1;

        StreamTask(String id, PluginCall call) {
            this.id = id;
            this.call = call;
        }
    }
}
