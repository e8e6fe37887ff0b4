// Stand-in for the maker's native audio core, in Java: turns a recording into a mono PCM16 WAV
// at another sample rate (16 kHz for transcription) by linear interpolation.
package com.smartmobitools.voicerecorder.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AudioUtils {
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

    /** Streams mono samples, each output sample interpolated linearly between its two inputs. */
    private static final class Resampler implements PcmDecoder.Sink {
        private final int outRate;
        private final OutputStream out;
        private double step;
        private double position;
        private long index;
        private float previous;
        long written;

        Resampler(int outRate, OutputStream out) {
            this.outRate = outRate;
            this.out = out;
        }

        @Override
        public boolean onPcm(short[] pcm, int count, int sampleRate, int channels) {
            step = (double) sampleRate / outRate;
            try {
                for (int f = 0; f < count / channels; f++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += pcm[f * channels + c];
                    float sample = sum / (float) channels;
                    for (; position <= index; position = ++written * step) {
                        float value = index == 0 ? sample
                                : previous + (sample - previous) * (float) (position - (index - 1));
                        int v = Math.round(value);
                        out.write(v & 0xFF);
                        out.write((v >> 8) & 0xFF);
                    }
                    previous = sample;
                    index++;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
    }
}
