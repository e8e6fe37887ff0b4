// Stand-in for the maker's native audio core, in Java: decodes a recording and measures its
// peak level in dB for each short block, for the waveform views.
package com.smartmobitools.voicerecorder.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioVisualizer {

    /**
     * One amplitude per pitchMs milliseconds of audio: 20*log10 of the block's peak sample, at
     * least 0. The listener is asked after each decoded chunk whether to stop.
     */
    public AudioVisualizerResult processAudio(File file, int pitchMs, AudioVisualizerListener listener) {
        Blocks blocks = new Blocks(pitchMs, listener);
        int errorCode = 0;
        try {
            if (!PcmDecoder.decode(file, blocks)) {
                errorCode = AudioVisualizerResult.ERROR_INTERRUPTED;
            } else if (blocks.blockFrames > 0) {
                blocks.close();
            }
        } catch (IOException e) {
            errorCode = AudioVisualizerResult.ERROR_DECODE;
        }
        return new AudioVisualizerResult(errorCode, blocks.amplitudes, blocks.max);
    }

    /**
     * Resizes to round(length * ratio) values; each keeps the largest of the values it covers
     * (a ratio above 1 repeats values).
     */
    public float[] downSampleAudio(float[] amplitudes, float ratio) {
        int n = Math.round(amplitudes.length * ratio);
        if (n <= 0) return new float[0];
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            int from = Math.min(amplitudes.length - 1, (int) (i / ratio));
            int to = Math.min(amplitudes.length, Math.max(from + 1, (int) ((i + 1) / ratio)));
            float peak = amplitudes[from];
            for (int j = from + 1; j < to; j++) peak = Math.max(peak, amplitudes[j]);
            out[i] = peak;
        }
        return out;
    }

    private static final class Blocks implements PcmDecoder.Sink {
        private final int pitchMs;
        private final AudioVisualizerListener listener;
        final List<Float> amplitudes = new ArrayList<>();
        double max;
        int blockFrames;
        private int framesRead;
        private int peak;

        Blocks(int pitchMs, AudioVisualizerListener listener) {
            this.pitchMs = pitchMs;
            this.listener = listener;
        }

        @Override
        public boolean onPcm(short[] pcm, int count, int sampleRate, int channels) {
            int framesPerBlock = Math.max(1, (int) ((long) sampleRate * pitchMs / 1000));
            for (int i = 0; i + channels <= count; i += channels) {
                for (int c = 0; c < channels; c++) {
                    peak = Math.max(peak, Math.abs(pcm[i + c]));
                }
                if (++blockFrames >= framesPerBlock) {
                    close();
                }
            }
            framesRead += count / channels;
            return !listener.shouldInterrupt(framesRead);
        }

        void close() {
            float db = (float) (20 * Math.log10(Math.max(1, peak)));
            amplitudes.add(db);
            max = Math.max(max, db);
            blockFrames = 0;
            peak = 0;
        }
    }
}
