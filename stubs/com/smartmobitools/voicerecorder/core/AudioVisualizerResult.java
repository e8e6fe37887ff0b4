// Stand-in for the maker's native audio core, in Java: the waveform of one file, as peak levels
// in dB of the 16-bit sample scale (0 to about 90).
package com.smartmobitools.voicerecorder.core;

import java.util.List;

public class AudioVisualizerResult {
    static final int ERROR_DECODE = 1;
    static final int ERROR_INTERRUPTED = 2;

    private final int errorCode;
    private final List<Float> amplitudes;
    private final double max;

    AudioVisualizerResult(int errorCode, List<Float> amplitudes, double max) {
        this.errorCode = errorCode;
        this.amplitudes = amplitudes;
        this.max = max;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    /** 0 on success, ERROR_DECODE or ERROR_INTERRUPTED. */
    public int getErrorCode() {
        return errorCode;
    }

    public List<Float> amplitudesAsList() {
        return amplitudes;
    }

    /** The largest amplitude, 0 when there is none. */
    public double getMax() {
        return max;
    }
}
