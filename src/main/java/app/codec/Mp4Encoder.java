/*
 * Encodes signed 16-bit PCM byte chunks to AAC-LC with an Android MediaCodec encoder and writes
 * the frames into an MP4 file with MediaMuxer. configure sets the rate, channels and bitrate, and
 * creates a RecoveryWriter when it gets a context. startOutput then builds the codec and muxer,
 * and gives the writer a header. write encodes each chunk on the caller's thread or, when async is
 * set, on a single-thread executor through Mp4EncodeTask. Each encode waits for an input buffer by
 * draining ready output into the muxer, and each written frame's size also goes to the
 * RecoveryWriter. finish drains the queue, signals end of stream, writes the last frames and
 * releases everything.
 */
package app.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import app.repair.RecoveryWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
 * Uses MediaCodec and MediaMuxer to encode PCM data to AAC in an MP4 file,
 * with a single thread encoding the data into the output file.
 */
public class Mp4Encoder extends AudioEncoder {

    /**
     * Chunks submitted and not yet encoded; guarded by countLock, because write raises it on the
     * caller's thread and the task lowers it on the executor thread.
     */
    int pendingTasks;
    long writtenBytes;
    private MediaMuxer muxer;
    private MediaCodec codec;
    /**
     * Holds the index from muxer.addTrack; it stays 0 until the codec reports its output format.
     */
    private Mp4TrackIndex track = new Mp4TrackIndex();
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Set once the track is added and the muxer started; MediaMuxer accepts samples only after
     * start and may only be stopped after it.
     */
    private boolean muxerStarted;
    /**
     * Set by finish; from then on write and encodeChunk return without encoding.
     */
    private boolean finished = false;
    /**
     * PCM bytes queued so far, the basis of every presentation timestamp.
     */
    private long totalBytes;
    /**
     * Stays null when configure got no context; every use checks for null.
     */
    private RecoveryWriter progressListener = null;
    /**
     * A single worker keeps chunks in submission order; finish shuts it down for good.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object countLock = new Object();

    @Override
    public String getFileExtension() {
        return ".m4a";
    }

    @Override
    public int getDefaultInputSize() {
        return 16384;
    }

    @Override
    public void configure(Context activity, int sampleRate, int bitrate, short channels) {
        super.configure(activity, sampleRate, bitrate, channels);
        // The RecoveryWriter needs a context, so without one the encoder runs without it.
        if (activity != null) {
            progressListener = new RecoveryWriter(activity);
        }
    }

    @Override
    public void reset() {
        // No-op
    }

    @Override
    public void startOutput(String outFilename) {
        totalBytes = 0L;

        bufferInfo = new MediaCodec.BufferInfo();

        // Setup media format
        MediaFormat cineMuxerAudioEncodeFormat =  MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        // Low-complexity AAC at the configured bitrate; unlike the FLAC path, this one uses the
        // bitrate value.
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Only exactly 2 channels get the stereo mask; every other count gets mono, while
        // KEY_CHANNEL_COUNT keeps the actual count.
        if (channels == 2) {
            cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        } else {
            cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        }
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Fixed at 16384, the same value getDefaultInputSize returns, and not read from
        // maxInputSize.
        cineMuxerAudioEncodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        // Setup encoder
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new RuntimeException("MediaCodec creation failed", e);
        }

        if (progressListener != null) {
            // Gets the output name and format settings before any frame is written, so every size
            // passed to writeInt follows it.
            progressListener.writeHeader(outFilename, sampleRate, bitrate, channels);
        }

        codec.configure(cineMuxerAudioEncodeFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        try {
            // Creating the muxer creates the output file; the track is added later, when the codec
            // reports its format.
            muxer = new MediaMuxer(outFilename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException("MediaMuxer creation failed", e);
        }
    }

    private void drainOutput(boolean useTimeout) {
        while (true) {
            // Waits 10000 microseconds per dequeue during the end-of-stream drain, and none
            // otherwise.
            final int status = codec.dequeueOutputBuffer(bufferInfo, useTimeout ? 10000 : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without a timeout, stop once no output is ready; with one, keep waiting for end of stream
                if (!useTimeout) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // MediaMuxer cannot add a track after start, so a second format change is fatal.
                if (muxerStarted) {
                    throw new RuntimeException("format changed after muxer start");
                }
                //Get the encoded media format and setup muxer
                final MediaFormat format = codec.getOutputFormat();
                track.index = muxer.addTrack(format);

                muxer.start();
                muxerStarted = true;
            } else if (status < 0) {
                //Status is something else
            } else {
                //Get encoded data and write to muxer
                ByteBuffer encodedData = codec.getOutputBuffer(status);
                if (encodedData == null) {
                    continue;
                }
                // Config buffers get size 0, so they are released but neither muxed nor counted in
                // the RecoveryWriter.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Limits the buffer to the frame, e.g. offset 0 and size 800 give position 0
                    // and limit 800.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(track.index, encodedData, bufferInfo);
                    if (progressListener != null) {
                        // Each muxed frame's byte size goes to the RecoveryWriter in write order.
                        progressListener.writeInt(bufferInfo.size);
                    }
                }

                //Release buffer
                codec.releaseOutputBuffer(status, false);

                // Ends a drain that uses the timeout once the codec delivers its last buffer.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /*
     * Write signed 16-bit PCM data to the MP4 encoder, with length in bytes.
     */
    @Override
    public synchronized void write(byte[] sData, int length) {
        // Because write and finish are synchronized on the encoder, a write during finish waits
        // and is then dropped here.
        if (finished) return;

        //Submit for encoding on the executor
        if (async) {
            if (!executor.isShutdown()) {
                try {
                    // Copies only length bytes, so the caller may reuse its buffer at once.
                    executor.submit(new Mp4EncodeTask(Arrays.copyOf(sData, length), length));
                    synchronized (countLock) {
                        pendingTasks++;
                    }
                } catch (OutOfMemoryError oom) {
                    // An allocation failure drops this chunk and logs how many tasks were still
                    // queued.
                    Log.e("MP4Encoder", "Encoding array too large: "+pendingTasks);
                }
            }
        } else {
            // Without async the chunk is encoded on the calling thread while the monitor is held.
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

    @Override
    public void flush() {
        // No-op
    }

    /*
     * Encode data to the MP4
     */
    static void encodeFromTask(Mp4Encoder mp4Encoder, byte[] sData, int length) {
        mp4Encoder.encodeChunk(sData, length);
    }

    private void encodeChunk(byte[] sData, int length) {
        // Waits for a free input buffer before checking finished.
        int index = dequeueInputIndex();

        if (finished) return;

        // At 48000 Hz mono there are 96000 bytes per second, so after 96000 bytes the next chunk
        // is stamped 1000000 microseconds.
        final long timeUs = 1000000L * totalBytes / (sampleRate * 2L * channels);
        totalBytes += length;

        // The timestamp has already advanced, so a chunk skipped here still shifts later
        // timestamps.
        if (index >= 0) {
            ByteBuffer inputBuf = codec.getInputBuffer(index);
            inputBuf.clear();
            inputBuf.put(sData, 0, length);
            codec.queueInputBuffer(index, 0, length, timeUs, 0);
        }
    }

    private int dequeueInputIndex() {
        // Zero-timeout poll; on -1, ready output is drained into the muxer to free input buffers,
        // and the poll repeats.
        int index = codec.dequeueInputBuffer(0);
        while (index == -1) {
            drainOutput(false);
            index = codec.dequeueInputBuffer(0);
        }
        return index;
    }

    // Signal end of stream, drain the remaining output and release the codec and muxer.
    @Override
    public synchronized void finish(long duration) {
        if (finished) return;

        if (async) {
            // The queued chunks are encoded first, the tail of the recording included.
            executor.shutdown();
            try {
                // shutdown lets queued chunks run; this loop waits in 10-second steps until the
                // executor has terminated.
                while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    // Keep waiting until every queued chunk has been encoded.
                }
            } catch (InterruptedException ignored) {
            }
        }
        // Set once the queue is drained; write calls wait for finish and are then dropped.
        finished = true;

        // At 44100 Hz stereo, 1764000 bytes give an end-of-stream time of 10000000 microseconds.
        final long timeUs = totalBytes  * 1000000L / (sampleRate * 2L * channels);
        try {
            int index = dequeueInputIndex();
            ByteBuffer inputBuf = codec.getInputBuffer(index);
            inputBuf.clear();
            byte[] sData = new byte[0];
            inputBuf.put(sData);
            // An empty buffer carrying only the end-of-stream flag; the drain with timeout then
            // writes every remaining frame.
            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drainOutput(true);
        } catch (Exception e) {
            // Errors are printed so that release below still frees the codec, muxer and
            // RecoveryWriter.
            e.printStackTrace();
        }

        release();
    }

    private void release() {
        codec.stop();
        codec.release();

        // stop is called only on a muxer that was started, while release is always called.
        if (muxerStarted) {
            muxer.stop();
        }
        muxerStarted = false;
        muxer.release();
        muxer = null;
        if (progressListener != null) {
            // Closes the RecoveryWriter after the muxer is released.
            progressListener.close();
        }
    }

    // Encodes one chunk on the executor
    private class Mp4EncodeTask implements Runnable {
        byte[] data;
        int length;

        Mp4EncodeTask(byte[] sData, int length) {
            this.data = sData;
            this.length = length;
        }

        public void run() {
            Mp4Encoder.encodeFromTask(Mp4Encoder.this, this.data, this.length);
            // Frees the copied chunk once it has been encoded.
            this.data = null;
            synchronized (countLock) {
                pendingTasks--;
            }
        }
    }

    /* Holds the muxer track index
     */
    class Mp4TrackIndex {
        /**
         * Mutable holder updated in drainOutput when the track is added.
         */
        int index = 0;
    }
}
