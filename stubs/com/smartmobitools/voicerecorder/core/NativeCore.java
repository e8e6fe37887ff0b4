// Stand-in for the maker's native audio core, in Java: applies the gain to 16-bit PCM in place
// and reports the block level and the peak of each waveform window.
package com.smartmobitools.voicerecorder.core;

public class NativeCore {
    private static volatile float gainFactor = 1f;
    private static volatile int windowCount = 1;

    /**
     * Sets the gain in dB (0 leaves the samples as they are) and the number of windows that each
     * processed block is split into.
     */
    public static void configure(double gainDb, int windows) {
        gainFactor = (float) Math.pow(10.0, gainDb / 20.0);
        windowCount = Math.max(1, windows);
    }

    /**
     * Little-endian PCM16 in place. out[0] gets the block peak, out[1..] the window peaks.
     */
    public static void processAudio(byte[] pcm, short[] out) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        processAudioShort(samples, out);
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
    }

    /**
     * PCM16 in place. out[0] gets the block peak, out[1..] the window peaks; windows that don't
     * fit in out are left out.
     */
    public static void processAudioShort(short[] pcm, short[] out) {
        float factor = gainFactor;
        int windows = windowCount;
        if (factor != 1f) {
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * factor)));
            }
        }
        int blockPeak = 0;
        for (int w = 0; w < windows; w++) {
            int from = (int) ((long) pcm.length * w / windows);
            int to = (int) ((long) pcm.length * (w + 1) / windows);
            int peak = 0;
            for (int i = from; i < to; i++) {
                peak = Math.max(peak, Math.abs(pcm[i]));
            }
            peak = Math.min(peak, Short.MAX_VALUE);
            if (w + 1 < out.length) {
                out[w + 1] = (short) peak;
            }
            blockPeak = Math.max(blockPeak, peak);
        }
        if (out.length > 0) {
            out[0] = (short) blockPeak;
        }
    }
}
