/*
 * Wraps one AudioRecorder encoder for a single recording. setEncoderConfig and setFilePath must
 * come before startEncoder, which builds and prepares the encoder, and startWriting then starts it
 * and stamps the start time. pause and resume keep pausedAt and pausedTotal so getElapsedMillis
 * can leave paused spans out. stopWriting stops, releases and drops the encoder, after which the
 * queries fall back to their encoder-null answers. The session listens to the encoder's state and
 * turns each reported change into a release and an ErrorListener call.
 */
package app.codec;

import android.content.Context;

import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.io.IOException;

public class RecordingSession implements AudioRecorder.StateListener {
  private AudioRecorder encoder;
  public AudioFormat format;
  private int sampleRate;
  private int bitrate;
  private int channels;
  private SessionCallback callback;
  private ErrorListener errorListener;

  // encoder configuration
  private boolean stereo;
  private int echoCancel;
  private int gainLevel;
  private int pauseTime;
  private int fileDuration = 0;
  private int fileLength = 0;

  /**
   * startedAt is set by startWriting and pausedAt by pause; pausedTotal sums ended pauses in
   * milliseconds and is cleared only by stopWriting.
   */
  private long startedAt;
  private long pausedAt;
  private int pausedTotal = 0;
  private String filePath;
  private Context context;

  public int[] getWaveform(int partCount) {
    if (encoder == null) return new int[partCount];
    return encoder.getWaveform(partCount);
  }

  public int getCurrentLevel() {
    if (encoder == null) {
      return 0;
    }
    return encoder.getDurationMs();
  }

  public int getPeakLevel() {
    if (encoder == null) {
      return 0;
    }
    return encoder.readSample();
  }

  public int getFileDuration() {
    return fileLength;
  }

  public boolean isPaused() {
    return encoder != null && encoder.isPaused();
  }

  public boolean isAutoStopped() {
    return encoder != null && encoder.isAutoStopped();
  }

  interface ErrorListener {
    void onSessionError();
  }

  public enum AudioFormat {
    MP3,
    WAVE,
    AAC,
    FLAC,
    AAC_LEGACY,
    THREE_GPP,
  }

  public interface SessionCallback {
    void onPaused();
    void onResumed();
  }

  public RecordingSession(Context context, AudioFormat format, int sampleRate, int bitrate, int channels, SessionCallback sessionCallback, ErrorListener errorListener) {
    this.context = context;
    this.format = format;
    this.channels = channels;
    this.sampleRate = sampleRate;
    this.bitrate = bitrate;
    this.callback = sessionCallback;
    this.errorListener = errorListener;
  }

  /**
   * 1, 4, 5, 6 and 7 are mapped, any other value yields null, and AAC_LEGACY is never produced
   * here. A null format later records at 44100 Hz through sampleRateFor.
   */
  static AudioFormat formatFor(int prefsValue) {
    AudioFormat format = null;

    switch (prefsValue) {
      case 1:
        format = AudioFormat.THREE_GPP;
        break;
      case 5:
        format = AudioFormat.WAVE;
        break;
      case 4:
        format = AudioFormat.AAC;
        break;
      case 7:
        format = AudioFormat.FLAC;
        break;
      case 6:
        format = AudioFormat.MP3;
        break;
    }

    return format;
  }

  /**
   * Buffer size grows with the sample rate; rates above 1000 use a fixed size.
   * The size is doubled when {@code stereo} is set.
   */
  public static int bufferSize(int sampleRate, boolean stereo) {
    // Example: 44100 Hz gives 196 * 1024 = 200704 bytes, doubled to 401408 for stereo; 800 Hz
    // gives 1024 * 800 = 819200 bytes.
    int defaultDefaultSize = (1024 * sampleRate);

    int result = sampleRate > 1000 ? 196 * 1024 : defaultDefaultSize;

    return stereo ? result * 2 : result;
  }

  private static int sampleRateFor(RecordingSession.AudioFormat format, int sampleRate) {
    if (format == null) {
      return 44100;
    }
    switch (format) {
      case WAVE:
      case FLAC:
        // only these formats keep the requested sample rate
        return sampleRate;

      case MP3:
      case AAC:
      case AAC_LEGACY:
      case THREE_GPP:
      default:
        return 44100;
    }
  }

  @Override
  public void onStateChanged(AudioRecorder.RecorderState state) {
    String message = "Error occurred during: " + state.name();

    // A failure while stopping is swallowed so that release and the error report still run.
    try {
      if (state == AudioRecorder.RecorderState.RECORDING || state == AudioRecorder.RecorderState.PAUSED) {
        encoder.stop();
      }
    } catch (Exception ignored) {
    }
    encoder.release();
    errorListener.onSessionError();
  }

  public void startEncoder(String autoStopPath) throws IOException {
    // The buffer size and the sixth argument both use bitrate == 2, while the stereo field is
    // passed on separately; the requested sample rate reaches the encoder only for WAVE and FLAC.
    encoder = new AudioRecorder(
        context,
        format,
        channels,
        RecordingSession.sampleRateFor(format, sampleRate),
        RecordingSession.bufferSize(sampleRate, bitrate == 2),
        bitrate == 2,
        stereo,
        pauseTime,
        echoCancel,
        gainLevel,
        fileDuration,
        autoStopPath
    );
    encoder.setOutputPath(filePath);
    encoder.setStateListener(this);
    encoder.prepare();
    this.fileLength = 0;
    // The existing file's duration is kept in fileLength and added by getElapsedMillis, so the
    // shown time continues from that file.
    if (autoStopPath != null) {
      this.fileLength = Utils.getAudioDuration(new File(autoStopPath));
    }
  }

  /**
   * fileLength 5000, started 10000 ms ago, paused 2000 ms in total, not paused now: 5000 +
   * 10000 - 2000 = 13000. While paused the time stands at the moment of the pause.
   */
  public int getElapsedMillis() {
    return fileLength + (int)(
      (isPaused() ? pausedAt - startedAt : System.currentTimeMillis() - startedAt) -
        pausedTotal
    );
  }

  public void release() {
    if (encoder != null) {
      encoder.release();
    }
  }

  public boolean pause() {
    if (encoder != null) {
      encoder.pause();
      this.pausedAt = System.currentTimeMillis();

      this.callback.onPaused();
      return true;
    }
    return false;
  }

  public boolean resume() {
    if (encoder != null) {
      encoder.resume();

      // Time since the pause is counted as paused time.
      int diffTime = (int) (System.currentTimeMillis() - pausedAt);
      // Example: paused at 10000 ms and resumed at 13000 ms adds 3000 to pausedTotal.
      pausedTotal += diffTime;

      this.callback.onResumed();
      return true;
    }
    return false;
  }

  /**
   * Values are only stored and take effect at the next startEncoder, which hands them to the
   * AudioRecorder constructor; fileSegmentLength is kept in pauseTime, dataLossOverhead in
   * echoCancel and enableGain in gainLevel.
   */
  public void setEncoderConfig(boolean isStereoMode,
                               int fileSegmentLength,
                               int dataLossOverhead,
                               int enableGain,
                               int fileDuration) {
    this.fileDuration = fileDuration;
    this.stereo = isStereoMode;
    this.pauseTime = fileSegmentLength;
    this.echoCancel = dataLossOverhead;
    this.gainLevel = enableGain;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void startWriting() {
    encoder.start();
    startedAt = System.currentTimeMillis();
  }

  public long stopWriting() {
    // pausedTotal is cleared even when there is no encoder, in which case -1 is returned.
    pausedTotal = 0;
    if (encoder == null) return -1;
    try {
      return encoder.stop();
    } finally {
      encoder.release();
      encoder = null;
    }
  }
}
