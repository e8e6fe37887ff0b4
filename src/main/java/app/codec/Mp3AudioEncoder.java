/*
 * Encodes interleaved 16-bit PCM to MP3 through the native MP3Encoder and writes the result to a
 * file stream. startOutput sets up the encoder and opens the file. writePcmShorts encodes each
 * block in place or, when async, queues a copy on a single-thread executor, so blocks are encoded
 * in the order they arrive. finish stops new work, waits for the queue, then flushes and closes.
 * The finished flag gates writes: reset sets it and flush clears it. Byte-array input is ignored,
 * since isStreaming returns true and recorders feed shorts.
 */
package app.codec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ginryan.lameslab.mp3encoder.MP3Encoder;

public class Mp3AudioEncoder extends AudioEncoder {
    byte[] mp3Buffer;
    boolean finished = false;
    private ExecutorService encodeExecutor=Executors.newSingleThreadExecutor();
    FileOutputStream outputStream = null;
    /**
     * Queued tasks not yet run; raised under the writePcmShorts lock and lowered on the executor
     * thread.
     */
    int pendingTasks = 0;
    short[] leftBuffer;
    short[] rightBuffer;
    /**
     * One queued block. The pending flag makes run encode it at most once, and the sample
     * reference is dropped afterwards.
     */
    private class EncodeTask implements Runnable{
        private int sampleCount;
        private short[] samples;
        boolean pending;
        public EncodeTask(short[] pcmShorts, int sampleCounts){
            sampleCount = sampleCounts;
            samples = pcmShorts;
            pending = true;
        }
        @Override
        public void run() {
            if(pending){
                pending=false;
                Mp3AudioEncoder.this.encodePcm(samples, sampleCount);

                samples=null;
                pendingTasks--;
            }
        }
    }

    /**
     * sampleCount counts interleaved values, so stereo has sampleCount / 2 frames. Mono passes the
     * same array as both channels. A failed write is logged and that block's output is lost.
     */
    private void encodePcm(short[] samples, int sampleCount){
        try{
            int encodeSize;
            // LAME needs at most 1.25 bytes a sample plus 7200.
            if (mp3Buffer.length < 7200 + sampleCount * 1.25) mp3Buffer = new byte[(int) (7200 + sampleCount * 1.25)];
            if(channels == 2){
                // split interleaved stereo samples into left and right channels
                leftBuffer = new short[sampleCount / 2];
                rightBuffer = new short[sampleCount / 2];
                for(int i=0;i< sampleCount / 2;i++){
                    leftBuffer[i]  = samples[i*2];
                    rightBuffer[i] = samples[i*2+1];
                }
                encodeSize = MP3Encoder.encode(leftBuffer,rightBuffer,sampleCount / 2, mp3Buffer);
            }else{
                encodeSize = MP3Encoder.encode(samples,samples,sampleCount, mp3Buffer);
            }
            if(encodeSize>0){
                outputStream.write(mp3Buffer,0, encodeSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Drains the encoder's remaining frames and then closes the native encoder and the file. It
     * must follow the last encodePcm.
     */
    private void flushEncoder() throws IOException {
        int flushResult = MP3Encoder.flush(mp3Buffer);
        if(flushResult != 0){
            outputStream.write(mp3Buffer,0, flushResult);
        }
        MP3Encoder.close();
        outputStream.close();
    }
    @Override
    public String getFileExtension() {
        return ".mp3";
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void reset() {
        finished = true;
    }

    @Override
    public void startOutput(String filePath) throws FileNotFoundException {
        // The callers give kbps x channels.
        MP3Encoder.init(sampleRate, channels, sampleRate, channels == 2 ? bitrate / 2 : bitrate, 4);
        // bitsPerSample holds the recorder's bufferSize here, so the initial buffer fits one full
        // read.
        mp3Buffer = new byte[(int)(7200 + (bitsPerSample * 1.25))];
        outputStream = new FileOutputStream(new File(filePath));
        finished = false;
    }

    @Override
    public void write(byte[] pcmData, int byteCount) {

    }

    @Override
    public synchronized void writePcmShorts(short[] pcmShorts, int sampleCounts) {
        if(finished) return;
        if(async){
            if(!encodeExecutor.isShutdown()){
                // The copy is needed because the recorder reads its next block into the same array
                // while this task waits.
                encodeExecutor.submit(new EncodeTask(Arrays.copyOf(pcmShorts, sampleCounts), sampleCounts));
                pendingTasks++;
            }
        }else{
            encodePcm(pcmShorts, sampleCounts);
        }
    }

    @Override
    public void flush() {
        finished = false;
    }

    @Override
    public synchronized void finish(long totalBytes) throws IOException {
        // Set first so that any block arriving from here on is dropped.
        finished = true;

        if (async) {
            // The queued blocks are encoded before the stream is flushed.
            encodeExecutor.shutdown();
            awaitQueued(encodeExecutor);
            flushEncoder();
        }else{
            flushEncoder();
        }
    }
}
