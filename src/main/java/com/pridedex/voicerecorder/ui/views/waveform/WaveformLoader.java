/*
 * Shared singleton that extracts an audio file's amplitude envelope with AudioVisualizer on one
 * background thread and hands it to a single Listener. load records the newest request in
 * currentPath; if a job for another path is running, cancelled is set, reported through
 * shouldInterrupt, and when that job ends it restarts for currentPath. Finished results are cached
 * so deliverResult can replay them for the same path. run divides by audioDurationSecond, so
 * setAudioDuration should come before load.
 */
package com.pridedex.voicerecorder.ui.views.waveform;

import com.smartmobitools.voicerecorder.core.AudioVisualizer;
import com.smartmobitools.voicerecorder.core.AudioVisualizerListener;
import com.smartmobitools.voicerecorder.core.AudioVisualizerResult;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.FileNames;
import util.AmplitudeUtils;

public class WaveformLoader extends AudioVisualizerListener implements Runnable {
    public interface Listener {void onWaveformReady(float sampleRate, double maxAmp, float[] samples);}

    public final int maxLength;
    private final ExecutorService executor;
    private volatile String currentPath;
    private volatile String loadingPath;
    /**
     * loading stays true from queueing a job until run finishes it.
     */
    private volatile boolean loading, cancelled;
    private volatile double maxAmplitude;
    private volatile float audioDurationSecond;
    private volatile float[] amplitudes;
    private volatile Listener callback;
    private float samplesPerSecond;
    private static WaveformLoader instance;
    private final AudioVisualizer visualizer;

    private WaveformLoader() {
        this.maxLength = 300;
        this.executor = Executors.newSingleThreadExecutor();
        this.currentPath = null;
        this.loadingPath = "";
        this.loading = false;
        this.cancelled = false;
        this.audioDurationSecond = 0.0f;
        this.samplesPerSecond = 0.0f;
        this.maxAmplitude = 5.0;
        this.amplitudes = new float[0];
        this.visualizer = new AudioVisualizer();
    }

    /**
     * Each call replaces the callback, so only the latest caller gets results.
     */
    public synchronized static WaveformLoader getInstance(Listener callback) {
        if (instance == null) instance = new WaveformLoader();
        instance.setCallback(callback);
        return instance;
    }

    private void startLoading() {
        if (currentPath == null) return;
        loadingPath = currentPath;
        loading = true;
        executor.execute(this);
    }

    /**
     * Has effect only while a job is queued or running.
     */
    public void cancel() {
        if (!loading) return;
        cancelled = true;
    }

    /**
     * Replays the cached result only when no job is running, the path matches and the result is
     * not empty.
     */
    public void deliverResult(String path) {
        if (loading) return;
        if (currentPath == null || !currentPath.equals(path)) return;
        if (amplitudes == null || amplitudes.length <= 0) return;
        callback.onWaveformReady(samplesPerSecond, maxAmplitude, amplitudes);
    }

    public boolean isOtherPath(String path) {return !path.equals(currentPath);}

    /**
     * Keeps currentPath and the cached result; release also clears currentPath.
     */
    public void reset() {
        cancel();
        this.callback = null;
        this.loadingPath = "";
    }

    public void release() {
        reset();
        currentPath = null;
    }

    public float[] downSample(float[] amplitudes, float samples)
    { return visualizer.downSampleAudio(amplitudes, samples);}

    public boolean isIdle() {return currentPath == null && loadingPath == null && !loading;}

    /**
     * True only while the running job's path is still the latest request.
     */
    public boolean isLoadingPath() {return loading && loadingPath.equals(currentPath);}

    /**
     * Files over 18,000,000 bytes are skipped: state is cleared and an empty result at 8 samples/s
     * with max 5 goes out at once. While a job runs, only currentPath changes, and a different
     * path cancels that job so it restarts for the new one.
     */
    public void load(String path, int sizeInBytes) {
        if (sizeInBytes > 18000000) {
            loadingPath = null;
            currentPath = null;
            loading = false;
            if (callback != null) callback.onWaveformReady(8.0f, 5.0f, new float[0]);
            return;
        }
        currentPath = path;
        if (loading) {if (!path.equals(loadingPath)) cancel();return;}
        loadingPath = path;
        loading = true;
        executor.execute(this);
    }

    public void setAudioDuration(float durationSec) {this.audioDurationSecond = durationSec;}

    public void setCallback(Listener callback) {this.callback = callback;}

    @Override
    public void run() {
        try {
            String audioName = FileNames.getFileType(this.currentPath);
            String fileInfo =  "Start native-lib processing; audio-dur: " + audioDurationSecond + " type:" + audioName;
            AudioVisualizerResult result;
            int pitch = 8;
            result = visualizer.processAudio(new File(this.currentPath), pitch, this);
            String nativeMsg = "Native Processing completed" ;
            nativeMsg += (result.isSuccess() ? "Success" : String.format("Fail, code=%d", result.getErrorCode()));
            // If currentPath changed or the run was cancelled during processing, the result is
            // discarded and the newest path is loaded.
            if (!isLoadingPath() || cancelled) {
                loading = false;
                cancelled = false;
                loadingPath = "";
                startLoading();
                return;
            }
            if (!cancelled && result.isSuccess()) {
                float[] list = AmplitudeUtils.toFloatArray(result.amplitudesAsList());
                // E.g. 3000 values over 60 s gives 50/s, above 9.6, so the list is down-sampled by
                // 8/50 = 0.16 and the rate recomputed from the new length; 480 values would give
                // 8/s.
                float sampleRate = list.length / audioDurationSecond;
                if (sampleRate > 9.6f)
                {
                    list = visualizer.downSampleAudio(list, 8.0f / sampleRate);
                    sampleRate = list.length / audioDurationSecond;
                }
                double maxAmp = result.getMax();
                this.amplitudes = list;
                this.samplesPerSecond = sampleRate;
                this.maxAmplitude = maxAmp;
                if (callback != null) callback.onWaveformReady(sampleRate, maxAmp, list);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.loadingPath = null;
            this.loading = false;
            this.currentPath = null;
            if (callback != null) callback.onWaveformReady(8.0f, 5.0f, new float[0]);
            return;
        }
        // Also reached when processing failed, in which case no callback is made.
        loading = false;
        cancelled = false;
        loadingPath = "";
    }

    @Override
    public boolean shouldInterrupt(int currentSample)
    {
        return cancelled;
    }
}
