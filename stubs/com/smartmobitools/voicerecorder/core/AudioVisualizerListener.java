// Stand-in for the maker's native audio core, in Java: asked while a file is being turned into
// a waveform whether to stop.
package com.smartmobitools.voicerecorder.core;

public abstract class AudioVisualizerListener {
    /** currentSample is the number of frames read so far; true stops the run. */
    public abstract boolean shouldInterrupt(int currentSample);
}
