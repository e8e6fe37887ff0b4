package app.codec;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * Base class for the audio encoders.
 */
public abstract class AudioEncoder {

    public Context context;
    public int sampleRate;
    public int bitrate;
    public int bitsPerSample;
    public short channels;
    public String outputPath;

    // Maximum size of a single input write, taken from getDefaultInputSize() on configure; -1 when unset.
    public int maxInputSize = -1;

    /**
     * When true, write queues each chunk on the encoder's executor. When false, write encodes on
     * the caller's thread.
     */
    public boolean async = true;

    /**
     * Waits until every task queued on the shut-down executor has run. An interrupt does not end
     * the wait; it is set again on the thread afterwards.
     */
    protected static void awaitQueued(ExecutorService executor) {
        boolean interrupted = false;
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public int getMaxInputSize() {
        return maxInputSize;
    }

    /**
     * Subclasses override this to size their input buffers. The base value -1 leaves maxInputSize
     * unset.
     */
    public int getDefaultInputSize() {
        return -1;
    }

    public void configure(Context activity, int sampleRate, int bitrate, short channels) {
        context = activity;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.channels = channels;
        // Read last, so a subclass's getDefaultInputSize applies on every configure call.
        maxInputSize = getDefaultInputSize();
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setOutputPath(String temppath) {
        outputPath = temppath;
    }

    // Write PCM samples given as shorts
    abstract public void writePcmShorts(short[] work, int numsamples);

    // Write a buffer of PCM data
    abstract public void write(byte[] work, int length) throws IOException;

    // Start writing the output to the given file
    abstract public void startOutput(String outFilename) throws IOException;

    // End the stream and close all resources
    abstract public void finish(long cutLength) throws IOException;

    abstract public void reset();

    abstract public void flush();

    // Get the file extension for this encoder
    abstract public String getFileExtension();

    abstract public boolean isStreaming();
}
