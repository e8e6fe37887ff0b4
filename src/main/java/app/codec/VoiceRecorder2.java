/*
 * Chooses an output file in one of three ways: a suggested path made unique, a generated name, or
 * a given name that may reuse an existing file. It then has the session prepare and start, moving
 * the state from 0 to 5 to 1. stop restores the volume, stores the session's stop result in
 * duration and returns to state 0. The level, waveform, elapsed-time and auto-stop queries answer
 * only in state 1. outputFile is static, so every instance reads and writes the same file
 * reference.
 */
package app.codec;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.license.AppPreferences;
import app.util2.FileNames;
import mp4.EncodingException;

/**
 * Drives one RecordingSession: picks and creates the output file, mutes system sounds while a
 * secret recording runs and reports state codes 0, 5 and 1 to the StateListener. Session
 * failures arrive through onSessionError.
 */
public class VoiceRecorder2 implements RecordingSession.ErrorListener {
  public interface StateListener {
    void onStateChanged(int newState, int oldState);
    void onError(int errorCode);
  }

  private final RecordingSession session;
  private static File outputFile;
  private String fileNamePrefix = "recording";
  ArrayList bookmarks = new ArrayList();
  private Schedule schedule = null;
  private String customPath = null;
  private AudioManager audioManager = null;
  private boolean volumeMuted;
  private Context context;

  // 0 = idle, 1 = recording, 5 = preparing
  private int state = 0;
  private long startTime;
  private long duration = 0;
  private StateListener listener = null;
  /**
   * Set while start runs, so that a second call during that time returns false at once.
   */
  private boolean starting = false;

  /**
   * The state is reset to 0 without an onStateChanged call, and only when a listener is set. Codes
   * used: 1 file setup, 5 encoding, 4 recorder, 3 other start failure, 2 stop or session error.
   */
  private void reportError(int errorCode) {
    if (this.listener != null) {
      this.state = 0;

      this.listener.onError(errorCode);
    }
  }

  /**
   * Repeats of the current state are dropped, so listeners see only real transitions, with the
   * previous state as second argument.
   */
  private void setState(int state) {
    if (state == this.state) {
      return;
    }

    updateState(state);
  }

  private void updateState(int state) {
    int oldState = this.state;
    this.state = state;
    if (this.listener != null) {
      this.listener.onStateChanged(state, oldState);
    }
  }

  /**
   * On API 23 and later the streams are unmuted only when this object muted them; on older
   * versions both are unmuted unconditionally. audioManager stays null until muteSystemSounds has
   * run, which makes this a no-op.
   */
  private void restoreVolume() {
    if (audioManager == null) {
      return;
    }
    try {
      if (Build.VERSION.SDK_INT >= 23) {
        if (volumeMuted) {
          volumeMuted = false;
          audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
          audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
        }

        return;
      }
      audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
      audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Example: for parent "/r" and base name "talk", the names "/r/talk-2" through "/r/talk-19",
   * each followed by the extension, are tried, and the first absent one is created; if all
   * eighteen exist, null is returned.
   */
  private File createUniqueFile(String filePath) throws IOException {
    File customFile = new File(filePath);

    String fileName = FileNames.getBaseName(customFile.getName());
    String extension = FileNames.getExtension(filePath);
    String parentFolder = customFile.getParent();
    File outputFile = null;
    for (int n = 2; n < 20; ++n) {
      outputFile = new File(String.format("%s/%s-%d%s", parentFolder, fileName, n, extension));
      if (!outputFile.exists()) {
        break;
      }
    }

    if (!outputFile.exists()) {
      outputFile.createNewFile();
    } else {
      outputFile = null;
    }

    return outputFile;
  }

  /**
   * createNewFile leaves an existing file in place, so a given name reuses that file; start
   * records beforehand whether it existed.
   */
  private File createFileIn(String path, String extension, File parentFolder) throws IOException {
    String newFilePath = String.format(
      "%s/%s%s",
      parentFolder.getAbsolutePath(),
      path,
      extension
    );
    File newFile = new File(newFilePath);
    newFile.createNewFile();
    return newFile;
  }

  private File createAudioFile(String prefix, String extension, File directory) throws IOException {
    AppPreferences prefs = new AppPreferences(context);
    // The name generators create the file themselves, so the createNewFile below finds it already
    // present.
    String filePath = generateFileName(directory, extension, prefix, prefs.getFileNamingScheme());
    if (filePath == null) {
      throw new IOException("Unable to create audio file");
    }
    File newFile = new File(filePath);
    newFile.createNewFile();
    return newFile;
  }

  public static String generateFileName(File directory, String extension, String recordingPrefix, String namingScheme) throws IOException {
    String result;
    // Any scheme other than "count" and "date" also gets a date-based name.
    switch (namingScheme) {
      case "count":
        result = nameByCount(directory, recordingPrefix, extension);
        break;
      case "date":
        result = nameByDate(directory, recordingPrefix, extension);
        break;
      default:
        result = nameByDate(directory, recordingPrefix, extension);
        break;
    }

    return result;
  }

  private static String nameByCount(File directory, String recordingPrefix, String extension) throws IOException {
    String filePath = null;
    String[] files = directory.list();
    // directory.list() returns null when the path is not a readable directory, and that case
    // counts as zero files.
    int nrFiles = files != null ? files.length : 0;
    int totalRecordings = 0;
    for (int i = 0, len = nrFiles; i < len; ++i) {
      if (FileNames.isAudioExtension(FileNames.getExtension(files[i]))) {
        totalRecordings += 1;
      }
    }

    // Example: three audio files give n = 4 to 12, the nine names "prefix #4" through "prefix
    // #12"; files without an audio extension are not counted.
    long nrTries = totalRecordings + 10;

    File newRecordingFile = null;
    for (int n = totalRecordings + 1; n < nrTries; ++n) {
      filePath = String.format(
        "%s/%s #%d%s",
        directory.getAbsolutePath(),
        recordingPrefix,
        n,
        extension
      );

      newRecordingFile = new File(filePath);

      if (newRecordingFile.exists()) {
        newRecordingFile = null;
        continue;
      }

      // createNewFile returns false if the name appeared since the exists check, and the loop then
      // moves to the next number.
      if (newRecordingFile.createNewFile()) {
        break;
      }

      newRecordingFile = null;
    }
    return newRecordingFile != null ? filePath : null;
  }

  /**
   * Up to three tries. Retries add "-1" and "-2" before the extension. The seconds in the
   * pattern are not zero-padded.
   */
  private static String nameByDate(File directory, String recordingPrefix, String extension) throws IOException {
    String filePath = null;
    File newRecordingFile = null;
    // One timestamp is taken before the loop, so all tries share it and differ only by the suffix.
    Date recordingDate = new Date(System.currentTimeMillis());
    SimpleDateFormat dateFormat = new SimpleDateFormat("y-MM-dd HH-mm-s");
    int maxTries = 3;
    for (int n = 0; n < maxTries; ++n) {
      // No separator is put between the prefix and the formatted time.
      filePath = String.format(
        "%s/%s%s%s%s",
        directory.getAbsolutePath(),
        recordingPrefix,
        dateFormat.format(recordingDate),
        n > 0 ? String.format("-%d", n) : "",
        extension
      );

      newRecordingFile = new File(filePath);

      if (newRecordingFile.exists()) {
        newRecordingFile = null;
        continue;
      }

      if (newRecordingFile.createNewFile()) {
        break;
      }
      newRecordingFile = null;
    }
    return newRecordingFile != null ? filePath : null;
  }

  private void muteSystemSounds(Context context) {
    try {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

      // If either stream is already muted, nothing changes and volumeMuted stays false, so
      // restoreVolume later leaves the user's own mute in place.
      if (Build.VERSION.SDK_INT >= 23) {
        boolean muteOn = audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION) ||
            audioManager.isStreamMute(AudioManager.STREAM_SYSTEM);
        if (muteOn) {
          return;
        }

        volumeMuted = true;
        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);

        return;
      }

      // Below API 23 both streams are muted without checking their current state.
      audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
      audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
    } catch (SecurityException ignored) {
    }
  }

  public long getDuration() {
    return duration;
  }

  public int getDurationSeconds() {
    return (int) (duration / 1000);
  }

  public void setEncoderConfig(boolean isStereoMode,
                               int fileSegmentLength,
                               int dataLossOverhead,
                               int enableGain,
                               int fileDuration) {
    session.setEncoderConfig(isStereoMode, fileSegmentLength, dataLossOverhead, enableGain, fileDuration);
  }

  public void setOutputFile(File file) {
    outputFile = file;
  }

  public void setListener(StateListener listener) {
    this.listener = listener;
  }

  public void setFileNamePrefix(String fileNamePrefix) {
    this.fileNamePrefix = fileNamePrefix;
  }

  public void setSchedule(Schedule schedule) {
    this.schedule = schedule;
  }

  public boolean start(boolean externalCard, String fileName, String filePathSuggestion, Context context) {
    // Rejects a start while recording or while another start is running; every return path below
    // clears starting again.
    if (getState() == 1 || starting) {
      return false;
    }

    starting = true;
    this.bookmarks = new ArrayList();
    // Stays true except when a given fileName already exists, so a failed start deletes only a
    // file it created.
    boolean fileIsNew = true;

    try {
      File rootDir = Utils.getRecordingsFolder(context, externalCard);

      if (rootDir == null) {
        throw new IOException("root directory is null");
      }

      if (!rootDir.exists()) {
        rootDir.mkdir();
      }

      // customPath is later passed to startEncoder as the auto-stop path, so that file's duration
      // is added to the elapsed time.
      this.customPath = filePathSuggestion;

      // check if recording should be saved under given file path
      if (filePathSuggestion != null) {
        outputFile = createUniqueFile(filePathSuggestion);
        if (outputFile == null) {
          // all numbered variants of the suggested name are already taken
          outputFile = createAudioFile(fileNamePrefix, FileNames.extensionOf(session.format), rootDir);
        }
      } else if (fileName == null) {
        // otherwise generate new file
        outputFile = createAudioFile(fileNamePrefix, FileNames.extensionOf(session.format), rootDir);
      }
      else {
        // Checked before createFileIn, because creating the file would make it exist.
        fileIsNew = !new File(rootDir, fileName + FileNames.extensionOf(session.format)).exists();
        outputFile = createFileIn(fileName, FileNames.extensionOf(session.format), rootDir);
      }
    } catch (IOException e) {
      e.printStackTrace();
      reportError(1);

      starting = false;
      return false;
    }

    // System sounds are muted only for a secret recording (the General settings' switch).
    if (context.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE)
        .getBoolean("SECRET_RECORDING", false)) {
      muteSystemSounds(context);
    }

    // Failures in this phase go to the listener's onError through reportError, and the method
    // still returns true.
    try {
      session.setFilePath(outputFile.getAbsolutePath());
      session.startEncoder(this.customPath);
      // State 5 is entered after the encoder is prepared and state 1 after writing has begun, with
      // startTime taken between them.
      setState(5);
      session.startWriting();
      startTime = System.currentTimeMillis();
      setState(1);
    } catch (Exception e) {
      e.printStackTrace();

      if (e instanceof EncodingException) {
        reportError(5);
      } else if (e instanceof AudioRecorder.RecorderException) {
        reportError(4);
      } else {
        reportError(3);
      }

      // Releasing and deleting here keeps a failed start from leaving an empty file behind, and
      // the system sounds are given back.
      session.release();
      restoreVolume();

      if (outputFile != null && fileIsNew) {
        outputFile.delete();
      }
    }

    starting = false;
    return true;
  }

  public int getState() {
    return state;
  }

  public void stop() {
    if (session == null || state == 0) {
      return;
    }

    try {
      // The volume is restored before stopping, so it comes back even if stopWriting throws.
      restoreVolume();

      // stopWriting returns -1 when the session has no encoder.
      duration = session.stopWriting();

      setState(0);
    } catch (Exception e) {
      e.printStackTrace();
      reportError(2);
    }
  }

  @Override
  public void onSessionError() {
    // RecordingSession calls this after it has already released its encoder, so only the volume
    // and the state remain to handle.
    restoreVolume();
    reportError(2);
  }

  public void addBookmark(Bookmark bookmark) {
    bookmarks.add(bookmark);
  }

  public int getCurrentLevel() {
    if (getState() != 1) {
      return 0;
    }
    return session.getCurrentLevel();
  }

  public ArrayList getBookmarks() {
    return bookmarks;
  }

  public int[] getWaveform(int partCount) {
    if (getState() != 1) {
      return new int[partCount];
    }
    return session.getWaveform(partCount);
  }

  public Schedule getSchedule() {
    return schedule;
  }

  public String getFormatName() {
    return session != null ? session.format.name() : "";
  }

  public int getPeakLevel() {
    if (getState() != 1) {
      // Returns -1 rather than 0 outside recording, unlike getCurrentLevel.
      return -1;
    }

    return session.getPeakLevel();
  }

  public int getFileDuration() {
    return session.getFileDuration();
  }

  public String getCustomPath() {
    return customPath;
  }

  public boolean isPaused() {
    if (session == null) {
      return false;
    }
    return session.isPaused();
  }

  public boolean hasCustomPath() {
    return customPath != null;
  }

  public boolean hasSchedule() {
    return schedule != null;
  }

  public boolean isAutoStopped() {
    if (state != 1) {
      return false;
    }
    return session.isAutoStopped();
  }

  public void resume() {
    session.resume();
  }

  public int getElapsedSeconds() {
    // Integer division truncates: 13999 ms reads as 13 s.
    return getElapsedMillis() / 1000;
  }

  public int getElapsedMillis() {
    if (getState() != 1) {
      return 0;
    }
    return session.getElapsedMillis();
  }

  public void pause() {
    session.pause();
  }

  public File getOutputFile() {
    return outputFile;
  }

  /**
   * session stays null. stop, getFormatName and isPaused check for that.
   */
  public VoiceRecorder2() {
    // Because the state is already 0, setState returns at once and no listener is notified;
    // context also stays null.
    this.session = null;
    setState(0);
  }

  public VoiceRecorder2(Context context, int fileFormat, int audioInput, int bitrate, int channelCount, RecordingSession.SessionCallback sessionCallback) {
    this.context = context;
    // formatFor may give null for an unmapped fileFormat, and the session then records at 44100
    // Hz; this object registers itself as the session's ErrorListener.
    this.session = new RecordingSession(context, RecordingSession.formatFor(fileFormat), audioInput, bitrate, channelCount, sessionCallback, this);
  }
}
