// Stand-in for the maker's native audio core, in Java: turns a recording into a mono PCM16 WAV
// at another sample rate (16 kHz for transcription) with a windowed-sinc resampler.
package com.smartmobitools.voicerecorder.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AudioUtils {
    private static final int ZERO_CROSSINGS = 8;
    private static final int PHASES = 256;
    private static AudioUtils instance;

    public static synchronized AudioUtils getInstance() {
        if (instance == null) instance = new AudioUtils();
        return instance;
    }

    /**
     * Decodes inputPath, mixes its channels down and writes outputPath as a mono PCM16 WAV at
     * outSampleRate.
     */
    public void resampleAudio(String inputPath, String outputPath, int outSampleRate) throws IOException {
        long dataBytes;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            out.write(new byte[44]);
            Resampler resampler = new Resampler(outSampleRate, out);
            PcmDecoder.decode(new File(inputPath), resampler);
            resampler.finish();
            dataBytes = resampler.written * 2;
        }
        try (RandomAccessFile file = new RandomAccessFile(outputPath, "rw")) {
            file.write(wavHeader(outSampleRate, dataBytes));
        }
    }

    private static byte[] wavHeader(int sampleRate, long dataBytes) {
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, (int) (36 + dataBytes));
        putAscii(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | (1 << 16));
        putInt(h, 24, sampleRate);
        putInt(h, 28, sampleRate * 2);
        putInt(h, 32, 2 | (16 << 16));
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataBytes);
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) b[off + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    /** Streams mono samples through a Hann-windowed sinc low-pass at the output positions. */
    private static final class Resampler implements PcmDecoder.Sink {
        private final int outRate;
        private final OutputStream out;
        private double step;
        private double half;
        private float[] kernel;
        private float[] input = new float[16384];
        private int length;
        private long base;
        private long outIndex;
        long written;

        Resampler(int outRate, OutputStream out) {
            this.outRate = outRate;
            this.out = out;
        }

        @Override
        public boolean onPcm(short[] pcm, int count, int sampleRate, int channels) {
            if (kernel == null) {
                step = (double) sampleRate / outRate;
                double cutoff = 0.5 * Math.min(1.0, 1.0 / step);
                half = ZERO_CROSSINGS / (2 * cutoff);
                kernel = new float[(int) Math.ceil(half * PHASES) + 2];
                for (int i = 0; i < kernel.length; i++) {
                    double x = (double) i / PHASES;
                    double sinc = x == 0 ? 1.0 : Math.sin(2 * Math.PI * cutoff * x) / (2 * Math.PI * cutoff * x);
                    double window = x < half ? 0.5 * (1 + Math.cos(Math.PI * x / half)) : 0;
                    kernel[i] = (float) (2 * cutoff * sinc * window);
                }
            }
            int frames = count / channels;
            if (length + frames > input.length) {
                float[] grown = new float[Math.max(input.length * 2, length + frames)];
                System.arraycopy(input, 0, grown, 0, length);
                input = grown;
            }
            for (int f = 0; f < frames; f++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) sum += pcm[f * channels + c];
                input[length++] = sum / (float) channels;
            }
            try {
                produce(false);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        void finish() throws IOException {
            if (kernel != null) produce(true);
        }

        private void produce(boolean end) throws IOException {
            long available = base + length;
            while (true) {
                double t = outIndex * step;
                if (end ? t >= available : t + half >= available) break;
                long first = Math.max(base, (long) Math.ceil(t - half));
                long last = Math.min(available - 1, (long) Math.floor(t + half));
                double acc = 0;
                for (long k = first; k <= last; k++) {
                    int phase = (int) Math.round(Math.abs(t - k) * PHASES);
                    acc += input[(int) (k - base)] * kernel[phase];
                }
                int sample = (int) Math.max(-32768, Math.min(32767, Math.round(acc)));
                out.write(sample & 0xFF);
                out.write((sample >> 8) & 0xFF);
                written++;
                outIndex++;
            }
            long keep = Math.max(base, (long) Math.floor(outIndex * step - half));
            int drop = (int) Math.min(length, keep - base);
            if (drop > 0) {
                System.arraycopy(input, drop, input, 0, length - drop);
                length -= drop;
                base += drop;
            }
        }
    }
}
