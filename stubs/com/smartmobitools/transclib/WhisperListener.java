// Stand-in for the maker's speech-model library, in Java: asked during a run whether to stop.
package com.smartmobitools.transclib;

public interface WhisperListener {
    /** progress runs from 0 to 1000; true stops the run. */
    boolean shouldInterrupt(int progress);

    boolean shouldInterrupt();
}
