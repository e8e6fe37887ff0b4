/*
 * Encodes 16-bit PCM chunks to AAC-LC with MediaCodec and passes the output frames to Mp4Muxer.
 * The muxer first copies the media data of the file named by the inherited outputPath field into
 * the new file, so the new audio follows it. startOutput must run first; write then feeds PCM
 * directly, or through a single-thread executor when async is set. finish waits for that queue,
 * sends end of stream and releases codec and muxer. drainEncoder starts the muxer on the first
 * output format change, before any sample is written.
 */
package mp4;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import app.codec.AudioEncoder;
import app.repair.RecoveryWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AacMp4Encoder extends AudioEncoder {
    /**
     * One thread runs the queued chunks in submission order, so PCM reaches the codec in the order
     * write received it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private Mp4Muxer muxer;
    private TrackInfo trackInfo = new TrackInfo();
    /**
     * Counts PCM bytes queued since startOutput and is the basis of every presentation timestamp,
     * so timestamps restart at zero for each output.
     */
    private long totalInputBytes;
    /**
     * Set once by finish; after that write and writePcm return without queuing anything.
     */
    private boolean stopped = false;
    /**
     * True from the first output format change until releaseEncoder; a sample arriving before it
     * makes drainEncoder throw.
     */
    private boolean muxerStarted;
    private RecoveryWriter statsListener = null;
    long timestamp = 0L;
    /**
     * Incremented in write under the lock and decremented on the executor thread; only the
     * out-of-memory log reads it.
     */
    int pendingTasks = 0;

    /**
     * Holds the track index from Mp4Muxer.addTrack so drainEncoder can pass it to writeSampleData.
     */
    class TrackInfo {
        int trackId = 0;
    }

    public AacMp4Encoder() {
    }

    @Override
    public void configure(Context context, int sampleRate, int bitrate, short bitDepth) {
        super.configure(context, sampleRate, bitrate, bitDepth);
        // Without a Context no RecoveryWriter exists, and every statsListener call below is
        // skipped.
        if (context != null) {
            statsListener = new RecoveryWriter(context);
        }
    }

    @Override
    public String getFileExtension() {
        return ".m4a";
    }

    @Override
    public int getDefaultInputSize() {
        // Matches the KEY_MAX_INPUT_SIZE set in startOutput.
        return 16 * 1024;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void reset() {

    }

    @Override
    public void startOutput(String outputPath) {
        totalInputBytes = 0L;
        bufferInfo = new MediaCodec.BufferInfo();
        // Stereo mask for two channels, mono mask otherwise
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        if (channels == 2) channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        // Mp4Muxer.addTrack later compares the codec's reported rate, channel count and bitrate
        // with these same values and throws on any mismatch.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelConfig);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);


        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new EncodingException("Encoder create failed" + e.getMessage());
        }

        if (null != statsListener) statsListener.writeHeader(outputPath, sampleRate, bitrate, channels);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        try {
            // The parameter names the file written; this.outputPath names the source whose media
            // data and sample sizes prepare copies first. Those copied sizes reach statsListener
            // before any new sample.
            muxer = new Mp4Muxer(outputPath, this.outputPath, sampleRate, bitrate, channels);
            muxer.prepare();
            if (null != statsListener) statsListener.writeSamples(muxer.getSampleSizes());
        } catch (IOException e) {
            throw new EncodingException("Encoder prepare failed" + e.getMessage());
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int count) {
        if (stopped) return;
        if (async) {
            if (!executor.isShutdown()) {
                try {
                    // The copy keeps only the first count bytes, detached from the caller's
                    // buffer. An OutOfMemoryError here drops the chunk and only logs it. Once
                    // finish has shut the executor down, async chunks are ignored.
                    executor.submit(new EncodeTask(Arrays.copyOf(buffer, count), count));
                    ++pendingTasks;
                } catch (OutOfMemoryError ignore) {
                    Log.e("MP4Encoder", "Encoding array too large: " + pendingTasks);
                }
            }
        } else {
            writePcm(buffer, count);
        }
    }

    @Override
    public void writePcmShorts(short[] buffer, int count) {

    }

    @Override
    public void flush() {

    }

    /**
     * Runs on the executor thread without taking the encoder's lock; finish waits for all of these
     * before sending end of stream.
     */
    private class EncodeTask implements Runnable {
        byte[] data;
        int length;

        EncodeTask(byte[] d, int l) {
            data = d;
            length = l;
        }

        @Override
        public void run() {
            writeInput(AacMp4Encoder.this, data, length);
            data = null;
            --pendingTasks;
        }
    }

    ;

    // Entry point for queued encode tasks
    static void writeInput(final AacMp4Encoder enc, final byte[] array, final int length) {
        enc.writePcm(array, length);
    }

    /**
     * With endOfStream false it returns as soon as no output is ready. With true it polls in 10 ms
     * waits until the buffer flagged end of stream comes out. Other info codes simply loop again.
     */
    private void drainEncoder(boolean endOfStream) {
        while (true) {
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 0);
            if (outIndex >= 0) {
                ByteBuffer buf = codec.getOutputBuffer(outIndex);
                if (buf != null) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is not written as a sample
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size > 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // adjust the ByteBuffer values to match BufferInfo
                        buf.position(bufferInfo.offset);
                        buf.limit(bufferInfo.offset + bufferInfo.size);

                        // Each written frame's size also goes to statsListener, in the same order
                        // the muxer stores it.
                        muxer.writeSampleData(trackInfo.trackId, buf, bufferInfo);
                        if (null != statsListener) statsListener.writeInt(bufferInfo.size);
                    }

                    codec.releaseOutputBuffer(outIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change would mean a second track, which addTrack also refuses.
                if (muxerStarted) {
                    throw new RuntimeException("format changed after muxer start");
                }
                MediaFormat newFormat = codec.getOutputFormat();
                trackInfo.trackId = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            }
        }
    }

    private void writePcm(byte[] buffer, int byteCount) {
        int index = dequeueInputIndex();

        // A chunk that arrives after finish has set stopped leaves here without touching the
        // timestamp.
        if (stopped) return;

        // The timestamp assumes two bytes per sample per channel and counts only earlier bytes.
        // For example, at 44100 Hz stereo, after 176400 bytes the next chunk starts at 1,000,000
        // µs.
        long timeUs = 1000000 * totalInputBytes / (sampleRate * 2L * channels);
        totalInputBytes += byteCount;

        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // put throws BufferOverflowException if byteCount exceeds the input buffer's capacity.
            input.put(buffer, 0, byteCount);
            codec.queueInputBuffer(index, 0, byteCount, timeUs, 0);
        }
    }

    /**
     * Never returns INFO_TRY_AGAIN_LATER. While every input buffer is busy, it drains ready output
     * without waiting, freeing codec buffers, and then asks again. Before finish, this is the only
     * place output gets drained.
     */
    private int dequeueInputIndex() {
        int index = codec.dequeueInputBuffer(0);

        while (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            drainEncoder(false);
            // Try again
            index = codec.dequeueInputBuffer(0);
        }

        return index;
    }

    @Override
    public synchronized void finish(long totalSecs) {
        if (stopped) return;

        if (async) {
            // The queued chunks are encoded first, the tail of the recording included.
            executor.shutdown();
            try {
                // The wait runs in 10 s steps while holding this object's lock. Queued tasks can
                // still complete because writePcm is not synchronized. An interrupt ends the wait
                // early.
                while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    // keep waiting until every queued chunk is encoded
                }
            } catch (InterruptedException ignore) {
            }
        }
        // Set only after the queue has drained, so queued chunks are still encoded; later write
        // calls and task bodies are ignored from here.
        stopped = true;

        // Queue end of stream
        long totalMicroSecs = 1000000 * totalInputBytes / (sampleRate * 2L * channels);
        try {
            int index = dequeueInputIndex();
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(new byte[0]);
            // The end-of-stream time uses the same formula as writePcm over all input bytes. The
            // empty END_OF_STREAM buffer makes the codec emit its remaining frames, which
            // drainEncoder(true) writes. Any exception is printed, and releaseEncoder still runs.
            codec.queueInputBuffer(index, 0, 0, totalMicroSecs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drainEncoder(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseEncoder();
    }

    /**
     * Order matters here. muxer.finish writes the moov and closes the file while started is still
     * true. muxer.stop afterwards does nothing, because finish has already cleared started.
     */
    private void releaseEncoder() {
        codec.stop();
        codec.release();
        if (muxerStarted) muxer.finish();
        muxerStarted = false;
        muxer.stop();
        muxer = null;
        if (null != statsListener) statsListener.close();
    }
}
