/*
 * Captures microphone PCM through an AudioRecord and hands each read block to an AudioEncoder
 * picked by format, or rebuilt from an existing file when a resume path is given. The constructor
 * sizes the read buffer, the per-block window and the waveform history. The caller then calls
 * setOutputPath, prepare and start, in that order. start runs recordLoop on a high-priority thread
 * until state leaves RECORDING. Each block passes through NativeCore, which yields a level value
 * for silence detection and a window of values for readSample and getWaveform. state is shared
 * between the caller's thread and the record thread, and stop waits for the thread before
 * finishing the encoder.
 */
package app.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import com.pridedex.voicerecorder.ui.views.waveform.RecordingWaveFormSurface;
import com.smartmobitools.voicerecorder.core.NativeCore;

import java.io.IOException;

import mp4.AacMp4Encoder;
import mp4.EncodingException;

public class AudioRecorder {
    /**
     * Milliseconds of audio that each pcmWindow value stands for; it sets the window length in the
     * constructor.
     */
    private static final int samplingIntervalMs = 50;
    /**
     * With detectSilence on, blocks stop being written once no block's level has reached
     * voiceThreshold for this many seconds.
     */
    private static final int silenceSeconds = 2;
    private StateListener listener = null;
    private AudioRecord audioRecord = null;
    private RecorderState state;
    private Thread recordThread;
    private int bufferSize;
    /**
     * Position in pcmWindow of the next value readSample returns; set back to 0 after each block.
     */
    int readIndex=0;
    private byte[] byteBuffer;
    private short[] shortBuffer;
    private AudioEncoder encoder;
    private String outputPath = null;
    /**
     * PCM bytes handed to the encoder since start, not reset by pause or resume; the basis of
     * getDurationMs and of stop's result.
     */
    private long totalBytes;
    private int sampleRate;
    private short channels;
    /**
     * Values NativeCore produced for the latest block; moved into waveform when the next block
     * arrives.
     */
    private short[] pcmWindow;
    /**
     * Rolling history of window values, oldest first, with one slot per bar the waveform surface
     * can draw.
     */
    private final short[] waveform;
    /**
     * Level value NativeCore returns first for each block, compared against voiceThreshold.
     */
    private short lastSample;
    private short voiceThreshold = 125;
    private boolean detectSilence;
    private int configValue = 0;
    private long lastVoiceTime = 0;
    /**
     * True while silence detection is holding back writes; cleared again by stop.
     */
    private boolean limitReached;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private AcousticEchoCanceler echoCanceler;
    private String resumePath;
    private int audioSource;

    /**
     * Picks and configures the encoder, sizes the buffers from the platform minimum and the
     * encoder's limit, then builds the AudioRecord and attaches its effects. Any failure other
     * than an EncodingException surfaces as an IllegalStateException.
     */
    public AudioRecorder(
            Context context,
            RecordingSession.AudioFormat audioFormat,
            int audioSource,
            int sampleRate,
            int bitRate,
            boolean stereo,
            boolean detectSilence,
            int micAutoGain,
            int noiseSuppression,
            int echoCancel,
            int configValue,
            String resumePath) {
        this.resumePath = resumePath;
        // Two channels for stereo, otherwise one; a resumed file's channel count replaces this
        // below.
        channels = (short) (stereo ? 2 : 1);
        this.detectSilence = detectSilence;
        this.configValue = configValue;
        this.audioSource = audioSource;
        this.sampleRate=sampleRate;
        waveform = new short[RecordingWaveFormSurface.computeMaxBarCount(context)];
        try {
            if (resumePath != null) {
                // The existing file's own format wins, so the sampleRate, channel and bitrate
                // arguments are ignored when resuming.
                encoder = createEncoderFromFile(resumePath, context);
                //sampleRate will be replaced
                this.sampleRate = encoder.sampleRate;
                channels = encoder.channels;
                bitRate = encoder.bitrate;
            } else {
                if (audioFormat == RecordingSession.AudioFormat.WAVE) {
                    encoder = new WavWriter();
                } else if (audioFormat == RecordingSession.AudioFormat.AAC) {
                    encoder = new Mp4Encoder();
                } else if (audioFormat == RecordingSession.AudioFormat.FLAC) {
                    encoder = new FlacEncoder();
                } else if(audioFormat == RecordingSession.AudioFormat.MP3){
                    encoder = new Mp3AudioEncoder();
                    // The recorder's bitrate is in bits/s (kbps x 1024); LAME takes kbps.
                    bitRate /= 1024;
                }
                // For MP3 the bitrate has already been divided by 1024 before it reaches
                // configure.
                encoder.configure(context, this.sampleRate, bitRate, channels);
            }
            int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // The platform minimum in bytes for 16-bit PCM at this rate and channel layout; its
            // error codes are turned into exceptions below.
            int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new RecorderException("Could not get minimum buffer size");
            } else if (minBufferSize == AudioRecord.ERROR) {
                throw new IllegalStateException("AudioRecord initialization failed");
            }
            encoder.isStreaming();
            // At least 0.2 s of samples and at least twice the minimum. Example: 44100 Hz mono
            // with a minimum of 3584 gives max(8820, 7168) = 8820.
            bufferSize = (int) Math.max(this.sampleRate * channels * 0.2f, minBufferSize * 2f * channels);
            // Rounds up to a whole multiple of the minimum. Continuing the example: 8820 % 3584 =
            // 1652, so 1932 is added to give 10752 (3 × 3584).
            if (bufferSize % minBufferSize != 0) {
                bufferSize += minBufferSize - (bufferSize % minBufferSize);
            }
            // An encoder that caps its input size limits the buffer, but the buffer is never
            // allowed below the platform minimum.
            if (encoder.getMaxInputSize() > 0) {
                bufferSize = Math.min(bufferSize, encoder.getMaxInputSize());
                if (bufferSize < minBufferSize) {
                    bufferSize = minBufferSize;
                }
            }
            // Streaming encoders read shorts, so bufferSize counts shorts and the AudioRecord
            // needs twice as many bytes.
            int actualBufferSize = encoder.isStreaming() ? bufferSize * 2 : bufferSize;
            // Bytes in one sampling interval. At 44100 Hz mono: 44100 × 0.05 × 1 × 2 = 4410.
            float bytesPerSample = this.sampleRate * (samplingIntervalMs / 1000f) * channels * 2f;
            // Window length is the number of intervals in one read, at least 1. In the example,
            // 10752 / 4410 rounds to 2; for a streaming encoder, 21504 / 4410 rounds to 5.
            int sampleSize = Math.max(1, Math.round(actualBufferSize / bytesPerSample));
            // NativeCore must know the window length before any block is processed, since
            // processAudio gives it an array of that size plus one.
            NativeCore.configure(configValue, sampleSize);
            pcmWindow = new short[sampleSize];
            audioRecord = new AudioRecord(
                    this.audioSource,
                    this.sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    actualBufferSize
            );
            // The AudioRecord constructor can return an unusable object instead of throwing, so
            // its state is checked.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            // The effects are attached only after the AudioRecord exists, because each one is
            // created on its audio session id.
            setGainControl(micAutoGain);
            setNoiseSuppression(noiseSuppression);
            setEchoCancel(echoCancel);
            outputPath = null;
            setState(RecorderState.INITIALIZING);
        } catch (EncodingException e) {
            // Encoder errors pass through as EncodingException rather than being folded into the
            // generic IllegalStateException below.
            throw new EncodingException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "Failed to initialize audio recorder with: sr="
                    + this.sampleRate + ", nChannel=" + (int) channels + ", bufferSize=" + bufferSize + "encoder=" + audioFormat.name();
            // The cause's message becomes the message of the IllegalStateException.
            if (e.getMessage() != null) {
                throw new IllegalStateException(e.getMessage());
            } else {
                throw new IllegalStateException("Unknown error occurred while initializing recording");
            }
        }
    }


    /**
     * Shifts the history left by the zone's length and copies the zone to the end. Example: with 5
     * slots and a zone of 2, slots 2–4 move to 0–2 and the zone fills 3–4. A zone longer than the
     * history is dropped.
     */
    private void pushWaveform(short[] sampleZone) {
        if(sampleZone.length > waveform.length) return;
        System.arraycopy(waveform, sampleZone.length, waveform, 0, waveform.length-sampleZone.length);
        System.arraycopy(sampleZone, 0, waveform, waveform.length - sampleZone.length, sampleZone.length);
    }

    /**
     * NativeCore fills index 0 with the block's level and the rest with the new window. The
     * previous window goes into waveform before it is overwritten, so the history trails the
     * current block by one block.
     */
    private void processAudio() {
        short[] processedSamples = new short[pcmWindow.length + 1];
        NativeCore.processAudio(byteBuffer, processedSamples);
        lastSample = processedSamples[0];
        pushWaveform(pcmWindow);
        System.arraycopy(processedSamples, 1, pcmWindow, 0, pcmWindow.length);
        readIndex = 0;
        if (detectSilence && lastSample >= voiceThreshold) {
            lastVoiceTime = System.currentTimeMillis();
        }
    }

    /**
     * 16-bit samples, so each sample takes 2 bytes per channel. Example: 88200 bytes at 44100 Hz
     * mono → 1000 ms.
     */
    private long bytesToMillis(long byteSize, int sampleRate, int nChannels) {

        return byteSize * 1000 / (sampleRate * nChannels * 2L);
    }

    /**
     * Same steps as processAudio, but it reads the short buffer used by streaming encoders.
     */
    private void processAudioShort() {
        short[] processedSamples = new short[pcmWindow.length + 1];
        NativeCore.processAudioShort(shortBuffer, processedSamples);
        lastSample = processedSamples[0];
        pushWaveform(pcmWindow);
        System.arraycopy(processedSamples, 1, pcmWindow, 0, pcmWindow.length);
        readIndex = 0;
        if (detectSilence && lastSample >= voiceThreshold) {
            lastVoiceTime = System.currentTimeMillis();
        }
    }

    /**
     * Reads the format of track 0 and builds a matching encoder aimed back at the same file, so
     * new audio continues it. Only AAC, raw PCM and FLAC are handled; any other type throws
     * EncodingException.
     */
    private static AudioEncoder createEncoderFromFile(String filePath, Context context) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
        } catch (IOException e) {
            throw new EncodingException("Failed to fetch origin audio format");
        }
        final MediaFormat mediaFormat = extractor.getTrackFormat(0);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int nChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Stays 0 when the container does not record a bitrate.
        int bitRate = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        extractor.release();
        AudioEncoder encoder;
        if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            encoder = new AacMp4Encoder();
        } else if (mime.equals(MediaFormat.MIMETYPE_AUDIO_RAW)) {
            encoder = new WavWriter();
        } else if (mime.equals(MediaFormat.MIMETYPE_AUDIO_FLAC)) {
            encoder = new FlacEncoder();
        } else {
            throw new EncodingException("Unsupported format to resume recording");
        }
        // The path is set before configure, so the encoder is configured against the existing
        // file.
        encoder.setOutputPath(filePath);
        encoder.configure(context, sampleRate, bitRate, (short) nChannels);
        return encoder;
    }


    private void recordLoop() {
        // Restarting the silence clock here means a fresh start or resume gets a full
        // silenceSeconds before writes stop.
        lastVoiceTime = System.currentTimeMillis();
        long startTime = System.nanoTime();
        while (state == RecorderState.RECORDING) {
            // bufferSize counts shorts or bytes to match the buffer being read. A negative result
            // is an AudioRecord error code.
            int bytesRead = encoder.isStreaming() ? audioRecord.read(shortBuffer, 0, bufferSize) : audioRecord.read(byteBuffer, 0, bufferSize);
            // Error codes and empty reads skip the block entirely.
            if (bytesRead > 1) {
                try {
                    if (encoder.isStreaming()) {
                        processAudioShort();
                    } else {
                        processAudio();
                    }
                    // Worked out again for every block. While it is true, blocks still feed the
                    // waveform but are not written, and writing picks up again as soon as a
                    // block's level reaches the threshold.
                    limitReached = detectSilence && System.currentTimeMillis() - lastVoiceTime >= silenceSeconds * 1000;
                    if (!limitReached) {
                        if (encoder.isStreaming()) {
                            encoder.writePcmShorts(shortBuffer, bytesRead);
                            // Short count turned into bytes so that totalBytes means the same for
                            // both paths.
                            totalBytes += bytesRead * 2L;
                        } else {
                            encoder.write(byteBuffer, bytesRead);
                            totalBytes += bytesRead;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only a full device moves the recorder to ERROR, which ends the loop; other
                    // IOExceptions are logged and the loop keeps reading.
                    if (e.getMessage().contains("ENOSPC")) {
                        setState(RecorderState.ERROR);
                    }
                }
            }
        }
    }

    /**
     * The listener is called only for ERROR and INIT_ERROR, and it receives the state held before
     * this change. INIT_ERROR is stored and then thrown as an IllegalStateException to whoever
     * triggered it.
     */
    private void setState(RecorderState state) {
        if (listener != null && (state == RecorderState.ERROR || state == RecorderState.INIT_ERROR)) {
            listener.onStateChanged(this.state);
        }
        this.state = state;
        if (state == RecorderState.INIT_ERROR) {
            Log.d("AudioRecord", "Initialization failed...");
            throw new IllegalStateException("INIT ERROR");
        }
    }

    /**
     * Returns the newest samples entries of the history. If samples is larger than the history,
     * the tail stays 0; for example, 100 slots and a request for 120 fill indices 0–99 only.
     */
    public int[] getWaveform(int samples) {
        int[] subset = new int[samples];
        int p = 0;
        for(int i=Math.max(waveform.length-samples, 0);i < waveform.length;i++){
            subset[p] = waveform[i];
            p++;
        }
        return subset;
    }

    public int getDurationMs() {

        // Example: 176400 bytes at 44100 Hz stereo → 176400 × 1000 / 176400 = 1000 ms.
        return (int) (totalBytes * 1000 / (sampleRate * 2L * channels));
    }

    /**
     * Walks through the current window one call at a time and repeats the last value until the
     * next block resets readIndex. Returns -1 whenever the recorder is not RECORDING.
     */
    public int readSample() {
        if (state == RecorderState.RECORDING) {
            int sample = pcmWindow[readIndex];
            if (readIndex < pcmWindow.length - 1) {
                readIndex++;
            }
            return sample;
        }
        return -1;
    }

    public boolean isPaused() {
        return state == RecorderState.PAUSED;
    }

    public boolean isAutoStopped() {
        return detectSilence && limitReached;
    }

    /**
     * Setting PAUSED ends recordLoop, and encoder.reset lets an encoder hold back further writes
     * until resume.
     */
    public void pause() {
        if (state == RecorderState.RECORDING) {
            audioRecord.stop();
            encoder.reset();
            setState(RecorderState.PAUSED);
        }
    }

    /**
     * Needs INITIALIZING and an output path. It allocates both read buffers at bufferSize and
     * passes bufferSize to the encoder as bitsPerSample, which the MP3 encoder uses to size its
     * output buffer. Every other case ends in INIT_ERROR, which throws.
     */
    public void prepare() throws IOException {
        if (state == RecorderState.INITIALIZING) {
            if ((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) & outputPath != null) {
                byteBuffer = new byte[bufferSize];
                shortBuffer = new short[bufferSize];
                encoder.bitsPerSample = bufferSize;
                encoder.startOutput(outputPath);
                setState(RecorderState.READY);
            } else {
                setState(RecorderState.INIT_ERROR);
            }
        } else {
            // The AudioRecord is released before the throw, so this instance cannot be used after
            // a failed prepare.
            release();
            setState(RecorderState.INIT_ERROR);
        }
    }

    /**
     * Stops a running recording first, so the encoder is finished before the AudioRecord is
     * released.
     */
    public void release() {
        if (state == RecorderState.RECORDING) {
            stop();
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    /**
     * The state is set before the thread starts so that the loop's condition holds. encoder.flush
     * reopens writes that pause closed. totalBytes keeps growing across pauses.
     */
    public void resume() {
        if (state == RecorderState.PAUSED) {
            setState(RecorderState.RECORDING);
            encoder.flush();
            audioRecord.startRecording();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    recordLoop();
                }
            }, "AudioRecorder Thread");
            recordThread.start();
        }
    }


    /**
     * enable 1 turns the effect on; -1 creates it but leaves its setting unchanged; any other
     * value turns it off. Unavailable effects and any exception are silently skipped.
     */
    public void setEchoCancel(int enable) {
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                if (echoCanceler == null) {
                    echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                }
                if (echoCanceler != null && enable != -1) {
                    echoCanceler.setEnabled(enable == 1);
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same enable convention as setEchoCancel, applied to automatic gain control.
     */
    public void setGainControl(int enable) {
        try {
            if (AutomaticGainControl.isAvailable()) {
                if (gainControl == null) {
                    gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                }
                if (gainControl != null && enable != -1) {
                    gainControl.setEnabled(enable == 1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same enable convention as setEchoCancel, applied to noise suppression.
     */
    public void setNoiseSuppression(int enable) {
        try {
            if (NoiseSuppressor.isAvailable()) {
                if (noiseSuppressor == null) {
                    noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                }
                if (noiseSuppressor != null && enable != -1) {
                    noiseSuppressor.setEnabled(enable == 1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * The path is kept only while INITIALIZING; once prepare has run, a call is ignored.
     */
    public void setOutputPath(String outputPath) {
        try {
            if (state == RecorderState.INITIALIZING) {
                this.outputPath = outputPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            setState(RecorderState.INIT_ERROR);
        }
    }



    public enum RecorderState {
        /**
         * Each start/stop cycle moves INITIALIZING → READY → RECORDING, with PAUSED in between,
         * and ends at STOPPED; ERROR and INIT_ERROR are set on failures.
         */
        INITIALIZING, READY, RECORDING, PAUSED, INIT_ERROR, ERROR, STOPPED
    }

    public interface StateListener {
        void onStateChanged(RecorderState state);
    }


    /**
     * Only valid from READY; any other state throws through INIT_ERROR. The byte count is zeroed
     * and the state set before the thread starts so that recordLoop sees RECORDING.
     */
    public void start() {
        if (state == RecorderState.READY) {
            totalBytes = 0;
            setState(RecorderState.RECORDING);
            audioRecord.startRecording();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    recordLoop();
                }
            }, "AudioRecorder Thread");
            recordThread.start();
        } else {
            setState(RecorderState.INIT_ERROR);
        }
    }

    /**
     * Returns the recorded length in ms, or -1 on failure or when neither recording nor paused. A
     * paused AudioRecord has already been stopped, so only a running one is stopped here.
     */
    public long stop() {

        if (state == RecorderState.RECORDING || state == RecorderState.PAUSED) {
            if (state == RecorderState.RECORDING) {
                audioRecord.stop();
            }
            // STOPPED ends recordLoop; clearing limitReached makes isAutoStopped false from here
            // on.
            setState(RecorderState.STOPPED);
            limitReached = false;
            try {
                // The read loop writes the block it has read before it ends; finish comes after it.
                recordThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            try {
                // The encoder receives the final PCM byte count once the read loop has ended or
                // the wait has run out.
                encoder.finish(totalBytes);
                return bytesToMillis(totalBytes, sampleRate, channels);
            } catch (IOException e) {
                e.printStackTrace();
                setState(RecorderState.ERROR);
                return -1;
            }
        } else {
            String error = "Tried to stop, but not recording: " + state.name();
            setState(RecorderState.ERROR);
            return -1;
        }
    }

    public class RecorderException extends Exception {
        public RecorderException(String message) {
            super(message);
        }
    }


}
