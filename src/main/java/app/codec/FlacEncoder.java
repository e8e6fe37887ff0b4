/*
 * Turns signed 16-bit PCM byte chunks into FLAC frames with an Android MediaCodec encoder and
 * hands each frame to a ContainerMuxer. startOutput must run after configure, because it builds
 * the codec format from the configured rate, channel count and input size. write then encodes each
 * chunk either on the caller's thread or, when async is set, on a single-thread executor through
 * FlacEncodeTask. Every encode first needs a free input buffer, and while none is free it drains
 * ready output into the writer. finish waits for the queue, queues end of stream, drains up to the
 * last frame and releases codec and writer.
 */
package app.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Encodes PCM data to FLAC with MediaCodec and writes the frames through a ContainerMuxer.
 */
public class FlacEncoder extends AudioEncoder {

    /**
     * Chunks submitted to the executor and not yet encoded: raised in write, lowered when a task
     * ends, and read only by the out-of-memory log.
     */
    int pendingTasks;
    long writtenBytes;
    private ContainerMuxer writer;
    private MediaCodec codec;
    /**
     * Holds the track index that writer.addTrack returns once the codec reports its output format;
     * it stays 0 until then.
     */
    private FlacTrackIndex track = new FlacTrackIndex();
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Set when the output format arrives and the writer is started; samples are written only after
     * that, and release stops the writer only when it is set.
     */
    private boolean muxerStarted;
    /**
     * Once true, write and encodeChunk return at once and a second finish does nothing.
     */
    private boolean finished = false;
    /**
     * PCM bytes queued since startOutput; divided by the byte rate, it gives each buffer's
     * presentation time.
     */
    private long totalBytes;
    /**
     * One worker thread, so chunks are encoded in the order write submitted them; after finish
     * shuts it down it is not recreated.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public String getFileExtension() {
        return ".flac";
    }

    @Override
    public int getDefaultInputSize() {
        // configure stores this in maxInputSize, and startOutput passes that value to the codec as
        // its maximum input size.
        return 16384;
    }

    @Override
    public void configure(Context activity, int sampleRate, int bitrate, short channels) {
        super.configure(activity, sampleRate, bitrate, channels);
    }

    @Override
    public void reset() {
        // No-op
    }

    @Override
    public void startOutput(String outFilename) {
        totalBytes = 0L;

        bufferInfo = new MediaCodec.BufferInfo();

        //Setup media format
        MediaFormat cineMuxerAudioEncodeFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, channels);
        cineMuxerAudioEncodeFormat.setInteger("flac-compression-level", 5);
        // The configured bitrate is not used for FLAC; the bit rate key is set to 0.
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, 0);
        // Only a count of exactly 2 gets the stereo mask; any other count gets the mono mask,
        // while KEY_CHANNEL_COUNT below still carries the real count.
        if (channels == 2) {
            cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        } else {
            cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        }
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        // This is 16384 after configure, but still -1 if configure was never called.
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getMaxInputSize());

        //Setup encoder
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
        } catch (IOException e) {
            throw new RuntimeException("MediaCodec creation failed", e);
        }

        codec.configure(cineMuxerAudioEncodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        try {
            //Now have encoder created, setup muxer
            writer = new ContainerMuxer(outFilename);
            // When setOutputPath gave a path, it is passed to the new writer before any track is
            // added.
            if (outputPath != null) {
                writer.appendOriginal(outputPath);
            }
        } catch (IOException e) {
            throw new RuntimeException("MediaMuxer creation failed", e);
        }
    }

    private void drainOutput(boolean useTimeout) {
        while (true) {
            // Each dequeue waits 10000 microseconds when waiting for end of stream, and 0 when
            // only collecting output that is already ready.
            final int status = codec.dequeueOutputBuffer(bufferInfo, useTimeout ? 10000 : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without a timeout, stop once no output is ready; with one, keep waiting for end of stream
                if (!useTimeout) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can only be added before the writer starts, so a second format change
                // cannot be handled.
                if (muxerStarted) {
                    throw new RuntimeException("format changed after muxer start");
                }
                //Get the encoded media format and setup muxer
                final MediaFormat format = codec.getOutputFormat();
                track.index = writer.addTrack(format);

                writer.start();
                muxerStarted = true;
            } else if (status < 0) {
                // Other status codes are ignored
            } else {

                //Get encoded data and write to muxer
                ByteBuffer encodedData = codec.getOutputBuffer(status);
                if (encodedData == null) {
                    continue;
                }
                // Codec config buffers are not written as samples; zeroing their size skips the
                // write, but the buffer is still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Narrows the buffer to this frame, e.g. offset 0 and size 1200 give position
                    // 0 and limit 1200.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    writer.writeSample(track.index, encodedData, bufferInfo);
                }

                // Release buffer
                codec.releaseOutputBuffer(status, false);

                // Only the buffer flagged end of stream ends a drain that uses the timeout.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /*
     * Write signed 16-bit PCM data to the FLAC encoder, with length in bytes.
     */
    @Override
    public synchronized void write(byte[] sData, int length) {
        // write and finish share the monitor, so a call made while finish runs waits for it and
        // then returns here.
        if (finished) return;

        //Submit for encoding on the executor
        if (async) {
            if (!executor.isShutdown()) {
                try {
                    // Copies length bytes so the caller can reuse its array while the task waits
                    // in the queue.
                    executor.submit(new FlacEncodeTask(Arrays.copyOf(sData, length), length));
                    pendingTasks++;
                } catch (OutOfMemoryError oom) {
                    Log.e("FlacEncoder", "Encoding array too large: "+pendingTasks);
                }
            }
        } else {
            encodeChunk(sData, length);
        }

    }

    /*
     * Not supported; does nothing.
     */
    @Override
    public void writePcmShorts(short[] work, int numSamples) {

    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /*
     * Encode data to the FLAC
     */
    static void encodeFromTask(FlacEncoder flacEncoder, byte[] sData, int length) {
        flacEncoder.encodeChunk(sData, length);
    }

    private void encodeChunk(byte[] sData, int length) {
        int index = dequeueInputIndex();

        if (finished) return;

        // At 44100 Hz stereo there are 176400 bytes per second, so a chunk following 16384 bytes
        // is stamped 1000000*16384/176400 = 92879 microseconds.
        final long timeUs = 1000000L * totalBytes / (sampleRate * 2L * channels);
        totalBytes += length;

        // dequeueInputIndex returns only when the index is not -1, so this check only skips other
        // negative codes, whose length is already counted.
        if (index >= 0) {
            ByteBuffer inputBuf = codec.getInputBuffer(index);
            inputBuf.clear();
            inputBuf.put(sData, 0, length);
            codec.queueInputBuffer(index, 0, length, timeUs, 0);
        }
    }

    private int dequeueInputIndex() {
        // Polls without blocking; each time no input buffer is free (-1), ready output is drained
        // so the codec can free input, and the poll repeats.
        int index = codec.dequeueInputBuffer(0);
        while (index == -1) {
            drainOutput(false);
            index = codec.dequeueInputBuffer(0);
        }
        return index;
    }

    @Override
    public void flush() {
        // No-op
    }

    // Signal end of stream, drain the remaining output and release the codec and writer.
    @Override
    public synchronized void finish(long duration) {
        if (finished) return;

        // shutdown rejects new tasks but lets queued ones run, and awaitQueued blocks until they
        // have.
        if (async) {
            // The queued chunks are encoded first, the tail of the recording included.
            executor.shutdown();
            awaitQueued(executor);
        }
        // Set once the queue is drained; write calls wait for finish and are then dropped.
        finished = true;

        // End of stream is stamped just after the last byte, e.g. 441000 bytes at 44100 Hz mono
        // (88200 bytes per second) give 5000000 microseconds.
        final long timeUs = totalBytes  * 1000000L / (sampleRate * 2L * channels);
        try {
            int index = dequeueInputIndex();
            ByteBuffer inputBuf = codec.getInputBuffer(index);
            inputBuf.clear();
            byte[] sData = new byte[0];
            inputBuf.put(sData);
            // An empty buffer carrying only the end-of-stream flag; draining with the timeout then
            // writes every remaining frame before release.
            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drainOutput(true);
        } catch (Exception e) {
            // A failure is printed and release still runs.
            e.printStackTrace();
        }

        release();
    }

    private void release() {
        codec.stop();
        codec.release();

        // The writer is stopped only if it was started; stopIfStarted is called either way before
        // the reference is dropped.
        if (muxerStarted) {
            writer.stop();
        }
        muxerStarted = false;
        writer.stopIfStarted();
        writer = null;
    }

    // Encodes one chunk on the executor
    private class FlacEncodeTask implements Runnable {
        byte[] data;
        int length;

        FlacEncodeTask(byte[] sData, int length) {
            this.data = sData;
            this.length = length;
        }

        public void run() {
            FlacEncoder.encodeFromTask(FlacEncoder.this, data, length);
            // Drops this task's copy of the chunk once it is encoded.
            this.data = null;
            pendingTasks--;
        }
    }

    /* Holds the muxer track index
     */
    class FlacTrackIndex {
        /**
         * Mutable holder that drainOutput updates when the track is added.
         */
        int index = 0;
    }
}
