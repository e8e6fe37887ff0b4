// Stand-in for the maker's speech-model library, in Java. There is no speech model in this
// build, so a run recognises no words: it steps through the audio in 30 s windows, reports
// progress, honours a stop, and returns an empty transcript.
package com.smartmobitools.transclib;

import java.util.ArrayList;
import java.util.List;

public class WhisperContext {
    private static final int WINDOW = 16000 * 30;
    private boolean released;

    WhisperContext() {
    }

    /** samples are mono 16 kHz floats; language is "auto" or a language code. */
    public List<TranscriptionSegment> transcribeData(float[] samples, String language, WhisperListener listener) {
        if (released) throw new IllegalStateException("Context released");
        List<TranscriptionSegment> segments = new ArrayList<>();
        for (int done = 0; done < samples.length; ) {
            if (listener.shouldInterrupt()) break;
            done = Math.min(samples.length, done + WINDOW);
            if (listener.shouldInterrupt((int) (1000L * done / samples.length))) break;
        }
        return segments;
    }

    public void release() {
        released = true;
    }
}
