/*
 * Plays a recording through a MediaPlayer and lets the user mark a range on an
 * EditorWaveFormSurface, then crop the recording to that range or cut it out. Each edit is
 * appended to a CutList and replayed onto the waveform, the progress slider and the bookmarks.
 * onCreateView binds the views first; then onActivityCreated calls openPlayer, which prepares the
 * player, creates the CutList from the player's duration and loads the waveform. While audio
 * plays, updatePlaybackUi reposts itself on the shared handler about every 17 ms. On each pass it
 * maps the player position onto the original timeline, seeks past removed regions and pauses when
 * the playhead crosses a selection edge. The save menu item passes the CutList to SaveAudioDialog.
 */
package app.audio.save;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.ui.editor.AudioEditorActivity;
import com.pridedex.voicerecorder.ui.views.CustomSlider;
import com.pridedex.voicerecorder.ui.views.ResizableActionButton;
import com.pridedex.voicerecorder.ui.views.waveform.EditorWaveFormSurface;
import com.pridedex.voicerecorder.utils.Utils;

import app.audio.CutList;

import java.io.IOException;
import java.util.ArrayList;

import app.ui.PlayPauseAnimator;

import app.util2.FileNames;

import app.time.TimeFormatter;

/**
 * Editor screen: plays a recording and lets the user crop or cut a selected range.
 */
public class AudioEditorFragment extends Fragment
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, EditorWaveFormSurface.WaveFormListener,
        Slider.OnSliderTouchListener,
        Slider.OnChangeListener {
    // playback state
    private MediaPlayer mediaPlayer;

    /**
     * Set by pausePlayback and cleared by startPlayback; combined with isPlaying() to decide
     * whether the update loop keeps running and which icon the action button shows.
     */
    private boolean paused = false;
    /**
     * Holds one of the REPEAT_* constants; toggleRepeat only switches between REPEAT_OFF and
     * REPEAT_AB.
     */
    private int repeatMode = REPEAT_OFF;
    /**
     * Applied to the player when playback starts and by toggleSpeed; also passed to the waveform
     * so it can animate the playhead at the same rate.
     */
    private float playbackSpeed = 1.0f;

    // cut info
    private CutList editHistory;

    // UI
    private View rootView;
    /**
     * Its startHandle, endHandle and playhead timeMs fields are read and written directly by this
     * class, in milliseconds.
     */
    private EditorWaveFormSurface waveForm;
    /**
     * Its value is set to original-timeline positions, while its upper bound is reset to the
     * CutList's edited length after each edit.
     */
    private CustomSlider progressSlider;
    private TextView durationText;
    private TextView currentTimeText;
    private ImageButton repeatButton;
    private TextView speedText;
    private ResizableActionButton actionButton;

    private TextView selectionStartText;
    private TextView selectionEndText;

    // reference to parent activity
    private AudioEditorActivity activity;

    // end UI

    // State
    private final static int REPEAT_OFF = 0;
    /**
     * REPEAT_AB restarts playback in onCompletion and keeps playing after wrapping to 0 in
     * updatePlaybackUi.
     */
    private final static int REPEAT_AB = 1;
    private final static int REPEAT_ALL = 2;

    /**
     * For example, with the player at 5010 ms and the next kept position at 5025 ms, the 15 ms gap
     * is within the threshold, so updatePlaybackUi does not seek again on that tick.
     */
    final int seekThreshold = 20; // ms, if diff between desired and actual position is <= this, don't seek

    // UI Updater
    private final Handler handler = new Handler();
    /**
     * Switches the action button's icon between play and pause, either instantly or animated.
     */
    private PlayPauseAnimator actionButtonAnimator;

    // whether the playhead is inside the selection (used to pause when entering or leaving it)
    private boolean playheadInSelection = true;

    // ===========================================
   // Private Methods
  // ===========================================
    private void releasePlayer() {
        // The field is nulled after release, so calling this again is a no-op and startPlayback
        // knows to reopen the player.
        if (mediaPlayer == null) return;

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Rebuilds the waveform from scratch: restores the unedited source, then replays every
     * recorded edit in CutList order, crops as trim and all other types as cut. Used after undo
     * and when the waveform reports a change.
     */
    private void refreshWaveForm() {
        float duration = editHistory.getEditedLength();
        waveForm.restoreSource();
        for (CutList.Edit cutListEntry : editHistory.getEdits()) {
            if (cutListEntry.type == CutList.EditType.CROP)
                waveForm.trim(cutListEntry.start, cutListEntry.end);
            else
                waveForm.cut(cutListEntry.start, cutListEntry.end);
        }
        // CutList lengths are in milliseconds and the waveform takes seconds, so 12500 ms becomes
        // 12.5 s.
        waveForm.setDurationSeconds(duration / 1000.0f);
        progressSlider.setValueTo(duration);
    }


    /**
     * seek to a position, keeping the current play state
     *
     * @param position desired playback position
     */
    private void seekTo(int position) {
        // Pausing before the seek and restarting afterwards leaves the player in the same play
        // state it had before.
        boolean wasPlaying = mediaPlayer.isPlaying();

        if (wasPlaying) mediaPlayer.pause();

        // On API 26 and later, SEEK_NEXT_SYNC lands on the sync frame at or after the target, so
        // the position can overshoot slightly; seekThreshold absorbs small gaps like this.
        if (Build.VERSION.SDK_INT >= 26) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_NEXT_SYNC);
        } else {
            mediaPlayer.seekTo(position);
        }

        if (wasPlaying) mediaPlayer.start();
    }

    private void toggleRepeat(){
        // REPEAT_OFF or -1 turns A-B repeat on; any other mode, REPEAT_ALL included, turns repeat
        // off.
        updateRepeatIcon(repeatMode == REPEAT_OFF || repeatMode == -1 ? REPEAT_AB : REPEAT_OFF);
    }

    private void updateActionButton() {
        if (mediaPlayer == null) return;

        // Both conditions are needed: right after pausePlayback the paused flag already shows the
        // play icon, whatever isPlaying() reports.
        boolean playing = mediaPlayer.isPlaying() && !paused;
        if (playing) {
            actionButtonAnimator.showPause(actionButton);
            actionButton.setExpanded(false);
        } else {
            actionButtonAnimator.showPlay(actionButton);
            actionButton.setExpanded(true);
        }
    }

    /**
     * Sets the action bar title from the record's file name, so the host activity must have a
     * support action bar.
     */
    private void reportOpened() {
        // set the title
        activity.getSupportActionBar().setTitle(FileNames.toDisplayName(activity.record.getFileName()));
    }

    private void updateSpeedLabel() {
        // At normal speed the label reads "x1" on a transparent background. Any other speed shows
        // the bare number, e.g. 1.5 shows "1.5", in smaller text on a highlighted background.
        if (playbackSpeed == 1.0f) {
            speedText.setText("x1");
            speedText.setBackgroundColor(Color.TRANSPARENT);
            speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            speedText.setTextColor(ContextCompat.getColor(speedText.getContext(), Utils.getThemeResourceId(speedText.getContext(), R.attr.colorOnSurfaceVariant)));
        } else {
            speedText.setText(playbackSpeed + "");
            speedText.setBackgroundResource(R.drawable.player_action_activated_background);
            speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            speedText.setTextColor(ContextCompat.getColor(speedText.getContext(), Utils.getThemeResourceId(speedText.getContext(), R.attr.colorOnPrimaryContainer)));
        }
    }

    private void updateWaveFormPosition() {
        // The player's position is treated as a position in the edited timeline and mapped back to
        // the original timeline before the waveform draws it.
        int posEdited = mediaPlayer.getCurrentPosition();
        int pos = editHistory.mapToOriginal(posEdited);
        waveForm.updatePlayback(pos, mediaPlayer.isPlaying(), playbackSpeed);
    }

    private void updateRepeatIcon(int repeatMode) {
        this.repeatMode = repeatMode;

        ImageButton button = this.repeatButton;

        Context ctx = button.getContext();
        // mutate() gives this drawable its own state, so tinting it does not change other users of
        // ic_repeat.
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(ctx, R.drawable.ic_repeat).mutate());
        switch (repeatMode) {
            case REPEAT_AB:
            case REPEAT_ALL:
                DrawableCompat.setTint(d, ContextCompat.getColor(ctx, Utils.getThemeResourceId(speedText.getContext(), R.attr.colorOnPrimaryContainer)));
                button.setImageDrawable(d);
                button.setBackgroundResource(R.drawable.player_action_activated_background);
                break;
            default:
                DrawableCompat.setTint(d, ContextCompat.getColor(ctx, Utils.getThemeResourceId(ctx, R.attr.colorOnSurfaceVariant)));
                button.setImageDrawable(d);
                button.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Runs one tick of the playback loop: skips removed audio, moves the slider, time labels and
     * waveform, applies the selection-crossing pause, and reschedules itself while playing.
     */
    private void updatePlaybackUi() {
        if (mediaPlayer == null) return;

        int currentPosEdited = mediaPlayer.getCurrentPosition();
        int currentOriginalPos = editHistory.mapToOriginal(currentPosEdited);
        int nextKeptPos = editHistory.nextKeptPosition(currentPosEdited);
        // -1 means no kept audio remains after the current position. Playback wraps to 0 and
        // pauses unless A-B repeat is on, in which case it keeps playing from the start.
        if (nextKeptPos == -1) {
            // WE WERE AT THE END OF THE RECORDING
            // loop if we should
            seekTo(0);
            if (repeatMode != REPEAT_AB)
                pausePlayback();
            currentOriginalPos = 0;
        } else {
            // If the nearest kept position is more than seekThreshold away, the player is inside a
            // removed region and jumps forward to the next kept audio.
            boolean needsSeek = Math.abs(currentPosEdited - nextKeptPos) > seekThreshold;

            if (needsSeek) {
                seekTo(nextKeptPos);
                currentOriginalPos = editHistory.mapToOriginal(nextKeptPos);
            }
        }

        // Example: original position 75300 ms with a slider bound of 90000 gives posSeconds 75,
        // shown as "01:15". Remaining is (90000 - 75300) / 1000 = 14, shown as "-00:14". A
        // negative remainder is clamped to 0.
        progressSlider.setValue(currentOriginalPos);

        int posSeconds = currentOriginalPos / 1000;
        int timeRemaining = (int) progressSlider.getValueTo() - currentOriginalPos;
        timeRemaining = Math.max(timeRemaining / 1000, 0);

        String positionFormatted = String.format("%02d:%02d", posSeconds / 60, posSeconds % 60);
        String remainingFormatted = String.format("-%02d:%02d", timeRemaining / 60, timeRemaining % 60);

        currentTimeText.setText(positionFormatted);
        durationText.setText(remainingFormatted);
        waveForm.updatePlayback(currentOriginalPos, mediaPlayer.isPlaying(), playbackSpeed);

        boolean playing = mediaPlayer.isPlaying() && !paused;
        { // pause when entering or leaving the selection
            if (playing) {
                if (playheadInSelection && currentOriginalPos > waveForm.endHandle.timeMs) {
                    playheadInSelection = false;
                    pausePlayback();
                } else if (!playheadInSelection
                        && currentOriginalPos > waveForm.startHandle.timeMs
                        && currentOriginalPos < waveForm.endHandle.timeMs) {
                    playheadInSelection = true;
                    pausePlayback();
                }
            }
        }

        // Removing before posting keeps a single pending callback; the 17 ms delay gives about 60
        // updates per second.
        if (playing) {
            // re-run in a while
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 17);
        }

        updateActionButton();
    }

    /**
     * Moves the end handle and clamps it between the start handle and the waveform duration.
     * Example: with a 10 s duration and the end at 9500 ms, +1000 gives 10500, which is clamped to
     * 10000.
     */
    private void adjustEndBy(int ms) {
        waveForm.endHandle.timeMs += ms;

        waveForm.endHandle.timeMs = Math.min((int) (waveForm.getDurationSeconds() * 1000), waveForm.endHandle.timeMs);
        waveForm.endHandle.timeMs = Math.max(waveForm.endHandle.timeMs, waveForm.startHandle.timeMs);

        waveForm.requestDraw();
        selectionEndText.setText(TimeFormatter.format(waveForm.endHandle.timeMs));
    }

    /**
     * Moves the start handle and clamps it between 0 and the end handle, so start never passes
     * end.
     */
    private void adjustStartBy(int ms) {
        waveForm.startHandle.timeMs += ms;
        waveForm.startHandle.timeMs = Math.max(0, waveForm.startHandle.timeMs);
        waveForm.startHandle.timeMs = Math.min(waveForm.endHandle.timeMs, waveForm.startHandle.timeMs);

        waveForm.requestDraw();
        selectionStartText.setText(TimeFormatter.format(waveForm.startHandle.timeMs));
    }

    /**
     * Cycles in 0.25 steps: 1.0, 1.25, 1.5, 1.75, 2.0, then back to 0.25. Multiples of 0.25 are
     * exact in float, so the equality test against 2.0f does match.
     */
    private void toggleSpeed() {
        if (playbackSpeed == 2.0f)
            playbackSpeed = .25f;
        else
            playbackSpeed += .25;

        updateSpeedLabel();

        // Applied at once only while playing; otherwise startPlayback applies the stored speed on
        // the next start.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
    }


    private void cropToSelection() {
        // Refuses selections shorter than 1000 ms with a toast and leaves the edit history
        // untouched.
        if ((waveForm.endHandle.timeMs - waveForm.startHandle.timeMs) < 1000) {
            Toast.makeText(activity, "保存的录音时长至少一秒以上", Toast.LENGTH_SHORT).show();
            return;
        }
                // Records the crop first, so getEditedLength below already reflects it.
                editHistory.addCrop(waveForm.startHandle.timeMs, waveForm.endHandle.timeMs);

        // update the UI
        int newLength = editHistory.getEditedLength();
                waveForm.trim(waveForm.startHandle.timeMs, waveForm.endHandle.timeMs);
                waveForm.setDurationSeconds(newLength / 1000.0f);
        progressSlider.setValueTo(newLength);
                updateBookmarks();
                updateWaveFormPosition();
                // Rebuilding the options menu lets onPrepareOptionsMenu show undo now that an edit
                // exists.
                activity.invalidateOptionsMenu();

        // Resetting the flag stops the next tick from treating the changed timeline as a selection
        // crossing and pausing at once.
        playheadInSelection = true;
        updatePlaybackUi();
    }

    private void deleteSelection() {
        // The length left after the cut is checked instead of the selection. Example: a 5000 ms
        // duration with a 4200 ms selection leaves 800 ms, so the cut is refused.
        int duration = (int) (waveForm.getDurationSeconds() * 1000);
        int finalDuration = duration - (waveForm.endHandle.timeMs - waveForm.startHandle.timeMs);
        if (finalDuration < 1000) {
            Toast.makeText(activity, "保存的录音时长至少一秒以上", Toast.LENGTH_SHORT).show();
            return;
        }
        // add an edit to the edit history
        editHistory.addCut(waveForm.startHandle.timeMs, waveForm.endHandle.timeMs);

        // update the UI
        int newLength = editHistory.getEditedLength();
                waveForm.cut(waveForm.startHandle.timeMs, waveForm.endHandle.timeMs);
                waveForm.setDurationSeconds(newLength / 1000.0f);
        progressSlider.setValueTo(newLength);
                updateBookmarks();
                updateWaveFormPosition();
                activity.invalidateOptionsMenu();

        playheadInSelection = true;
        updatePlaybackUi();
    }

    /**
     * Creates and prepares the player for the recording and loads its waveform.
     */
    private void openPlayer() {
        // Any earlier player is released before a new one is built, so only one player holds the
        // file at a time.
        reportOpened();

        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(activity.getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1, 1);

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            mediaPlayer.setDataSource(activity.record.getPath());

            // make sure we can read the length
            mediaPlayer.prepare();

            // The CutList is only created the first time, so edits survive a reopen from
            // startPlayback and the retained fragment instance.
            if (editHistory == null)
                editHistory = new CutList(mediaPlayer.getDuration());

            // The waveform's selection handles are read right after loading to fill the start and
            // end labels.
            waveForm.loadWaveform(activity.record.getPath(), mediaPlayer.getDuration());
            waveForm.setDurationSeconds(mediaPlayer.getDuration() / 1000.0f);
            waveForm.setSourceDurationSeconds(mediaPlayer.getDuration() / 1000.0f);
            waveForm.updatePlayback(0, false, playbackSpeed);
            waveForm.resetZoom();
            progressSlider.setValueTo(mediaPlayer.getDuration());
            selectionEndText.setText(TimeFormatter.format(waveForm.endHandle.timeMs));
            selectionStartText.setText(TimeFormatter.format(waveForm.startHandle.timeMs));
            updateBookmarks();
        } catch (IOException e) {
            // On failure the edit history is replaced with a zero-length CutList, the half-built
            // player is discarded and the activity is closed.
            editHistory = new CutList(0);
            Toast.makeText(this.activity, getString(R.string.open_error), Toast.LENGTH_SHORT).show();
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {

            }
            mediaPlayer = null;
            activity.finish();
        }
    }

// ===========================================
   // Button handlers.
  // ===========================================

    private void onDeleteClicked(View v) {
        deleteSelection();
    }

    private void onCropClicked(View v) {
        cropToSelection();
    }

    private boolean onEndIncreaseLongClicked(View v) {
        // Posting runs the first step at once. handler.post returns true when the task is queued,
        // which consumes the long click so no plain click follows. false selects the end handle.
        return handler.post(new RepeatRunnable((AppCompatImageView) v, false, 1000));
    }

    private boolean onEndDecreaseLongClicked(View v) {
        return handler.post(new RepeatRunnable((AppCompatImageView) v, false, -1000));
    }

    private void onSpeedClicked(View v) {
        toggleSpeed();
    }

    private void onRepeatClicked(View v) {
        toggleRepeat();
    }

    private void onStartIncreaseClicked(View v) {
        adjustStartBy(1000);
    }

    private void onStartDecreaseClicked(View v) {
        adjustStartBy(-1000);
    }

    private void onEndIncreaseClicked(View v) {
        adjustEndBy(1000);
    }

    private void onEndDecreaseClicked(View v) {
        adjustEndBy(-1000);
    }

    private boolean onStartIncreaseLongClicked(View v) {
        return handler.post(new RepeatRunnable((AppCompatImageView) v, true, 1000));
    }

    private boolean onStartDecreaseLongClicked(View v) {
        return handler.post(new RepeatRunnable((AppCompatImageView) v, true, -1000));
    }

    // ===========================================
   // Player callback
    // ===========================================

    /**
     * Player finished, restart when repeating
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Only A-B repeat restarts; otherwise the player simply stays stopped at the end.
        if (repeatMode == REPEAT_AB)
            startPlayback();
    }

    // ===========================================
   // Fragment Lifecycle
  // ===========================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an AudioEditorActivity. The player is opened only when the activity
        // already has a record.
        this.activity = (AudioEditorActivity) getActivity();

        if (this.activity.record != null)
            this.openPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the player, edit history and speed across configuration
        // changes, while onCreateView binds fresh views. The options menu is enabled for undo and
        // save.
        super.onCreate(savedInstanceState);

        // don't destroy on landscape / portrait change
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.audio_editor_activity, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_audio_editor, container, false);

        // The animator is created before any playback call, since updateActionButton uses it.
        actionButtonAnimator = new PlayPauseAnimator(rootView.getContext());

        waveForm = this.rootView.findViewById(R.id.audio_editor);

        // Set up listeners
        waveForm.setCallback(this);

        durationText = this.rootView.findViewById(R.id.duration);
        currentTimeText = this.rootView.findViewById(R.id.current);
        progressSlider = this.rootView.findViewById(R.id.progressBar1);
        progressSlider.addTouchListener(this);
        progressSlider.addChangeListener(this);

        repeatButton = this.rootView.findViewById(R.id.repeat);
        speedText = this.rootView.findViewById(R.id.playback_speed);
        // setPlaybackParams needs API 23, so the speed control is hidden on older devices.
        speedText.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);

        actionButton = this.rootView.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this::onActionButtonClick);

        selectionStartText = this.rootView.findViewById(R.id.selection_start_label);
        selectionEndText = this.rootView.findViewById(R.id.selection_end_label);

        this.rootView.findViewById(R.id.delete_selected).setOnClickListener(this::onDeleteClicked);
        this.rootView.findViewById(R.id.trim_selected).setOnClickListener(this::onCropClicked);

        this.rootView.findViewById(R.id.playback_speed).setOnClickListener(this::onSpeedClicked);
        this.rootView.findViewById(R.id.repeat).setOnClickListener(this::onRepeatClicked);

        this.rootView.findViewById(R.id.button_increase_start).setOnClickListener(this::onStartIncreaseClicked);
        this.rootView.findViewById(R.id.button_decrease_start).setOnClickListener(this::onStartDecreaseClicked);
        this.rootView.findViewById(R.id.button_increase_end).setOnClickListener(this::onEndIncreaseClicked);
        this.rootView.findViewById(R.id.button_decrease_end).setOnClickListener(this::onEndDecreaseClicked);

        // Long presses start a RepeatRunnable that keeps stepping the handle until the button is
        // released.
        this.rootView.findViewById(R.id.button_increase_start).setOnLongClickListener(this::onStartIncreaseLongClicked);
        this.rootView.findViewById(R.id.button_decrease_start).setOnLongClickListener(this::onStartDecreaseLongClicked);
        this.rootView.findViewById(R.id.button_increase_end).setOnLongClickListener(this::onEndIncreaseLongClicked);
        this.rootView.findViewById(R.id.button_decrease_end).setOnLongClickListener(this::onEndDecreaseLongClicked);

        // Also resets repeatMode to REPEAT_OFF each time the view is rebuilt.
        updateRepeatIcon(REPEAT_OFF);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The player is released before the waveform so no playback continues after the view's
        // resources are gone.
        this.releasePlayer();
        waveForm.release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before a player has opened there is no edit history, so both items fall through to
        // default handling.
        if (editHistory == null)
            return super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.undo) {
            // Undo drops the last edit and rebuilds waveform, bookmarks and playhead from the
            // remaining edits, then refreshes the menu so undo hides once none remain.
            editHistory.removeLast();
            refreshWaveForm();
            updateBookmarks();
            updateWaveFormPosition();
            activity.invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.save) {
            SaveAudioDialog f = new SaveAudioDialog();
            f.setSettings(editHistory);
            f.show(activity.getSupportFragmentManager(), f.getTag());

            // Pauses playback while the save dialog is shown and consumes the item.
            pausePlayback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Undo is visible only when at least one edit exists.
        menu.findItem(R.id.undo).setVisible(editHistory != null && editHistory.hasEdits());
    }

    @Override
    public void onStop() {
        // The update loop is cancelled and playback paused when the fragment stops being visible.
        super.onStop();
        // clean up
        handler.removeCallbacks(progressUpdater);

        pausePlayback();
    }

    // ===========================================
   // UI event handlers
  // ===========================================

    public void onActionButtonClick(View v) {
        if (this.activity.record == null) {
            Toast.makeText(this.activity, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mediaPlayer == null) return;

        if (v.getId() == R.id.action_button) {
            // Decides on isPlaying() alone and animates the icon change, unlike
            // updateActionButton, which switches it instantly.
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
                actionButtonAnimator.animateToPlay(actionButton);
                actionButton.setExpanded(true);
            } else {
                startPlayback();
                actionButtonAnimator.animateToPause(actionButton);
                actionButton.setExpanded(false);
            }
        }
    }

    /**
     * These two forward the slider touch callbacks to the named handlers below.
     */
    @Override
    public void onStartTrackingTouch(Slider slider) {
        onSliderTouchStart((Slider) slider);
    }

    @Override
    public void onStopTrackingTouch(Slider slider) {
        onSliderTouchStop((Slider) slider);
    }

    /**
     * Stops the update loop so its setValue calls don't fight the user's drag.
     */
    public void onSliderTouchStart(Slider slider) {
        // cancel progress updates
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * The slider value is converted with mapToEdited before seeking, and playheadInSelection is
     * recomputed from the drop point so crossing detection starts fresh there.
     */
    public void onSliderTouchStop(Slider slider) {
        int destEdited = (int) slider.getValue();
        seekTo(editHistory.mapToEdited(destEdited));
        playheadInSelection = destEdited >= waveForm.startHandle.timeMs
                && destEdited <= waveForm.endHandle.timeMs;

        // Restarts the loop cancelled in onSliderTouchStart, but only if playback is actually
        // running.
        if (mediaPlayer.isPlaying() && !paused)
            handler.postDelayed(progressUpdater, 17); // 60fps
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float progress, boolean fromUser) {
        // Only user drags update the labels here; programmatic setValue calls from
        // updatePlaybackUi are ignored.
        if (!fromUser) return;

        int posCurrent = (int) progress;
        // Example: progress 125400 with a bound of 180000 gives 125 s played, shown as "02:05",
        // and 180 - 125 = 55 s remaining, shown as "-00:55". Remaining is computed from whole
        // seconds here, unlike updatePlaybackUi.
        int playedCurrent = posCurrent / 1000;
        int remainCurrent = (int) progressSlider.getValueTo() / 1000 - playedCurrent;

        remainCurrent = Math.max(remainCurrent, 0);

        String formatted0 = String.format("%02d:%02d", playedCurrent / 60, playedCurrent % 60);
        String formatted1 = String.format("-%02d:%02d", remainCurrent / 60, remainCurrent % 60);
        currentTimeText.setText(formatted0);
        durationText.setText(formatted1);

        waveForm.playhead.timeMs = posCurrent;
        waveForm.requestDraw();
    }

    // ===========================================
   // Playback Control
  // ===========================================

    private void pausePlayback() {
        // The UI refresh is posted 5 ms later rather than run inline, and it refreshes the action
        // button through updatePlaybackUi.
        if (mediaPlayer == null) return;

        mediaPlayer.pause();
        paused = true;
        handler.postDelayed(() -> updatePlaybackUi(), 5);
    }

    private void startPlayback() {
        // Reopens the player if releasePlayer has run, which also recreates it from the record's
        // path.
        if (mediaPlayer == null)
            openPlayer();

        paused = false;
        mediaPlayer.start();
        // The speed is set after start(), and only on API 23 and later, matching the hidden speed
        // control on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));

        updatePlaybackUi();
    }

    /**
     * called after opening and after each edit
     */
    private void updateBookmarks() {
        // Bookmark positions are in seconds and become milliseconds, e.g. 12.5 s gives 12500.
        // Bookmarks inside removed regions are dropped; kept ones are mapped with mapToOriginal
        // and converted back to seconds.
        ArrayList<Bookmark> editedBookmarks = new ArrayList<>();

        for (Bookmark original : activity.record.bookmarks) {
            int ms = (int) (original.getPosition() * 1000);

            if (editHistory.isKept(ms)) {
                int editedPos = editHistory.mapToOriginal(ms);
                editedBookmarks.add(new Bookmark(original.getLabel(), editedPos / 1000f));
            }
        }

        waveForm.setBookmarks(editedBookmarks);
    }

    // ===========================================
   // EditorWaveFormSurface.WaveFormListener
  // ===========================================
    @Override
    public void onSelectionMoved(boolean isLeft) {
        if (isLeft) {
            // Keeps at least 100 ms between the handles. Example: with the end at 5000 ms,
            // dragging the start to 4950 clamps it to 4900.
            if (waveForm.startHandle.timeMs > waveForm.endHandle.timeMs - 100)
                waveForm.startHandle.timeMs = waveForm.endHandle.timeMs - 100;

            // A playhead left before the new start is pulled to the start handle, moving the
            // slider and the player, and counts as inside the selection.
            if (waveForm.playhead.timeMs < waveForm.startHandle.timeMs) {
                waveForm.playhead.timeMs = waveForm.startHandle.timeMs;
                progressSlider.setValue(waveForm.startHandle.timeMs);
                seekTo(waveForm.playhead.timeMs);
                playheadInSelection = true;
            }

            selectionStartText.setText(TimeFormatter.format(waveForm.startHandle.timeMs));
        } else {
            // A dragged end handle is pushed to 100 ms past the start if it gets closer than that.
            if (waveForm.startHandle.timeMs > waveForm.endHandle.timeMs - 100)
                waveForm.endHandle.timeMs = waveForm.startHandle.timeMs + 100;

            // A playhead past the new end is pulled back to it and counts as outside, so playback
            // from there won't pause at the end edge again.
            if (waveForm.playhead.timeMs > waveForm.endHandle.timeMs) {
                waveForm.playhead.timeMs = waveForm.endHandle.timeMs;
                progressSlider.setValue(waveForm.endHandle.timeMs);
                seekTo(waveForm.playhead.timeMs);
                playheadInSelection = false;
            }

            selectionEndText.setText(TimeFormatter.format(waveForm.endHandle.timeMs));
        }
    }

    @Override
    public void onWaveformChanged() {
        // Only rebuilds when edits exist, since with none the waveform already shows the unedited
        // source.
        if (editHistory.getEdits().size() > 0)
            refreshWaveForm();
    }

    /**
     * Steps a selection handle repeatedly while a button is held: seekForward true moves the start
     * handle, false moves the end handle.
     */
    private class RepeatRunnable implements Runnable {
        final AppCompatImageView view;
        final boolean seekForward;
        final long startTime;
        final int step;

        RepeatRunnable(@NonNull AppCompatImageView view, boolean seekForward, int step) {
            this.view = view;
            this.seekForward = seekForward;
            this.step = step;
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            if (seekForward)
                adjustStartBy(step);
            else
                adjustEndBy(step);
            long duration = System.currentTimeMillis() - startTime;
            // The repeat period shrinks as the press lasts: 300 ms at first, 200 ms after 1 s, and
            // never below 50 ms from 2.5 s on.
            long nextPeriod = Math.max(50, 300 - duration / 10);
            // Stops rescheduling as soon as the button is no longer pressed.
            if (view.isPressed())
                handler.postDelayed(this, nextPeriod);
        }
    }

    @Override
    public void onPlayheadMoved(int originalPosition) {
        // The tapped original position is mapped into the edited timeline for the player, while
        // the waveform keeps the original value.
        seekTo(editHistory.mapToEdited(originalPosition));
        waveForm.playhead.timeMs = originalPosition;
        waveForm.requestDraw();

        // Recomputed from the new position so the crossing pause in updatePlaybackUi reacts to the
        // next edge from here.
        playheadInSelection = originalPosition >= waveForm.startHandle.timeMs
                && originalPosition <= waveForm.endHandle.timeMs;

        updatePlaybackUi();
    }

    /**
     * One shared instance, so removeCallbacks can cancel any pending tick of the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlaybackUi();
        }
    };

    /**
     * Builds the same mapped bookmark list as updateBookmarks, but returns it to the caller
     * instead of giving it to the waveform.
     */
    public ArrayList copyBookmarks() {
        ArrayList editedBookmarks = new ArrayList<>();

        for (Bookmark original : activity.record.bookmarks) {
            int ms = (int) (original.getPosition() * 1000);

            if (editHistory.isKept(ms)) {
                int editedPos = editHistory.mapToOriginal(ms);
                editedBookmarks.add(new Bookmark(original.getLabel(), editedPos / 1000f));
            }
        }

        return editedBookmarks;
    }
}
