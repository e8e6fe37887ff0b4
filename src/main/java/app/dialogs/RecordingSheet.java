/*
 * Plays a single recording through a media session and keeps the player screen in step with it.
 * onViewCreated builds a MediaBrowserCompat for AudioService and connects; once onConnected fires,
 * a MediaControllerCompat is created and installed on the activity, and its callback routes every
 * playback state into onPlaybackChanged. The record being shown comes from the shared
 * PlaybackViewModel and is held in a static field with its transcription segments, which the
 * bookmark, navigation, menu and transcription code all read. While playing, a Handler keeps
 * re-posting a runnable that polls the controller position and pushes it to the slider, waveform
 * and transcription text. Controller-based calls only work after the browser has connected, and
 * onDestroy unregisters the callback and disconnects.
 */
package app.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.ads.BannerAdLoader;
import app.ads.NativeAdLoader;
import c5.FallbackAdContainer;
import c5.Session;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.slider.Slider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.VoiceRecorder;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.services.AudioService;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.ui.editor.AudioEditorActivity;
import com.pridedex.voicerecorder.ui.settings.TranscriptionSettings;
import com.pridedex.voicerecorder.ui.views.CustomSlider;
import com.pridedex.voicerecorder.ui.views.ResizableActionButton;
import com.pridedex.voicerecorder.ui.views.TranscriptionSwitchView;
import com.pridedex.voicerecorder.ui.views.TranscriptionTextView;
import com.pridedex.voicerecorder.ui.views.TranscriptionViewHolder;
import com.pridedex.voicerecorder.ui.views.waveform.PlayerWaveFormSurface;
import com.pridedex.voicerecorder.utils.TextFormatUtils;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import helpers.AppProcessHelper;

import app.license.AppPreferences;
import app.license.RecordManager;
import app.license.TranscriptionStore;

import app.ui.DialogBuilder;
import app.ui.PlayPauseAnimator;

import app.util2.FileNames;

import viewmodels.PlaybackViewModel;

/**
 * Besides being a Fragment, the class is its own listener for slider changes and touches, waveform
 * seeks, record-list changes, the transcription mode switch and finished transcriptions, so each
 * of those views and services calls straight back into the methods below.
 */
public class RecordingSheet extends Fragment implements Slider.OnChangeListener, Slider.OnSliderTouchListener,
		PlayerWaveFormSurface.SeekListener,
		RecordManager.RecordsListener, TranscriptionSwitchView.ModeListener, TranscriptionViewHolder.TranscriptionCallback {
	private View rootView;
	private ImageView repeatButton;
	private ResizableActionButton actionButton;
	private BottomSheetDialogFragment bookmarkSheet;
	private BannerAdLoader bannerAd;
    PlayerWaveFormSurface waveform;

	/**
	 * A value of -1 matches no real second, so the next updateTimeLabels call always redraws the
	 * time text; updateDuration and playCurrentRecord reset it for that reason.
	 */
	private int lastDisplayedSecond = -1;
	private PlaybackViewModel viewModel;
	private CustomSlider seekBar;
	private TextView durationView;
	private TextView currentTimeView;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Delay between progress polls. playCurrentRecord sets 35 ms for records longer than 60000 ms
     * and 20 ms for shorter ones, and onCreateView raises it to 1000 ms when Espresso is present.
     */
    private int updateIntervalMs = 35;
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment, so
     * the posted progress updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run calls updateProgress, which through updateTimeLabels posts this runnable again
     * while playState is 1, forming the polling loop. removeCallbacks in onSeekStart, onStop and
     * the STATE_PLAYING branch keeps the loop from running twice at once.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};
	/**
	 * Lets the first onResume connect to the service even when AudioService is not yet running; on
	 * later resumes a stopped service sends the user back to the main screen instead.
	 */
	private boolean firstResume = true;
	/**
	 * Set by onRecordChanged when the view model delivers a record whose path differs from the
	 * current one. If the browser is not connected at that moment, onConnected reads the flag,
	 * restarts playback with the new record and clears it.
	 */
	private boolean recordChanged = false;
	private MediaBrowserCompat mediaBrowser;
	private MediaControllerCompat mediaController;
	private PlayPauseAnimator buttonAnimator;

	/**
	 * Ranges from 0.25 to 2.0 in steps of 0.25 via onSpeedClick, and is overwritten by the speed
	 * reported in each playback state.
	 */
	float playbackSpeed = 1.0f;
	private TextView playbackSpeedView;
	// 0 = stopped, 1 = playing, 2 = paused
	private int playState;


    /**
     * Forwards every session state change to onPlaybackChanged, which updates playState and all
     * the views.
     */
    private MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            onPlaybackChanged(state);
        }
    };

	/**
	 * On connection it creates the controller, seeds playState from the session, then starts the
	 * current record if the session is stopped, or restarts it if the record changed while
	 * disconnected. A session already playing or paused on the same record is left untouched.
	 */
	private MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            if (mainActivityOf(RecordingSheet.this) == null) {
                return;
            }
            initMediaController(RecordingSheet.this);
            // toPlayState maps the session state to the local 0/1/2 scheme, so for example
            // STATE_BUFFERING is stored as 0.
            RecordingSheet.setPlayState(RecordingSheet.this, toPlayState(MediaControllerCompat.getMediaController(mainActivityOf(RecordingSheet.this)).getPlaybackState().getState()));
            if (getCurrentRecord() != null) {
                if (getPlayState(RecordingSheet.this) == 0) {
                    MediaControllerCompat.getMediaController(mainActivityOf(RecordingSheet.this)).getTransportControls()
                            .playFromUri(Uri.fromFile(new File(getCurrentRecord().getPath())), null);
                } else if (isRecordChanged(RecordingSheet.this)) {
                    playCurrentRecord();
                    setRecordChanged(RecordingSheet.this, false);
                }
            }
        }
    };
    /**
     * After a successful move to another record the slider goes back to 0 with a placeholder
     * maximum of 100 until updateDuration sets the real length from the new metadata.
     */
    private View.OnClickListener skipNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (navigateFrom(RecordingSheet.this, true)) {
				getSeekBar(RecordingSheet.this).setValue(0);
				getSeekBar(RecordingSheet.this).setValueTo(100);
			}
		}
	};
    private View.OnClickListener skipPrevListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (navigateFrom(RecordingSheet.this, false)) {
				getSeekBar(RecordingSheet.this).setValue(0);
				getSeekBar(RecordingSheet.this).setValueTo(100);
			}
		}
	};
	TranscriptionViewHolder transcriptionHolder;
	private ActivityResultLauncher<Intent> resultLauncher;
	private NativeAdLoader nativeAdLoader;
	private TranscriptionStore transcriptionRepository;
	/**
	 * Static, so the segments of the current record are shared with any other instance and are
	 * replaced on every record change or finished transcription.
	 */
	private static List segments;
	TranscriptionTextView transcriptionText;
	/**
	 * Static so that getCurrentRecord can hand it out without an instance; every instance reads
	 * and writes the same record.
	 */
	private static Record currentRecord;


	/**
	 * The new bookmark is appended and the list is re-sorted by position, then saved through
	 * RecordManager under the record path. Both views are refreshed; the segments are set again
	 * after the bookmarks, in the same order used by onRecordChanged and setBookmarks2.
	 */
	private void addBookmark(float position, String title) {
		currentRecord.bookmarks.add(new Bookmark(title, position));
		Collections.sort(currentRecord.bookmarks, new Bookmark.PositionComparator());
		RecordManager.getInstance(requireMainActivity()).setRecordBookmarks(currentRecord.getPath(), currentRecord.bookmarks);
		waveform.setBookmarks(currentRecord.bookmarks);
		transcriptionText.setBookmarks(currentRecord.bookmarks);
		transcriptionText.setTranscription(segments);
	}

    private MainActivity requireMainActivity() {
		return (MainActivity) requireActivity();
	}

	/**
	 * Transcription is keyed by the recording path plus its folder, which is also the key used to
	 * load segments from TranscriptionStore.
	 */
	private void onTranscribeClick(View view) {
		transcriptionHolder.startTranscription(currentRecord.getPath(), currentRecord.getFolder());
	}

    /**
     * Logs nothing when there is no context or record, or when AppPreferences.addMissingRecording
     * returns true for this path. The age bucket uses whole seconds since the record timestamp: 60
     * s gives "< 1 min", 600 s gives "< 15 min", and exactly 3600 s gives "<  1 day" because each
     * bound after the first is exclusive.
     */
    private void logAnalyticsEvent(String event) {
		if (getContext() == null || currentRecord == null || new AppPreferences(getContext()).addMissingRecording(currentRecord.getPath())) {
			return;
		}
		int diff = (int) ((System.currentTimeMillis() - currentRecord.getTimestamp()) / 1000L);
		String time;
		if (diff <= 60) {
			time = "< 1 min";
		} else if (diff < 60 * 15) {
			time = "< 15 min";
		} else if (diff < 60 * 60) {
			time = "< 1 hour";
		} else if (diff < 60 * 60 * 24) {
			time = "<  1 day";
		} else {
			time = "> 1 day";
		}
		// When FileNames.getExtension returns the whole path unchanged, the event reports
		// "no_extension" instead.
		String extension = FileNames.getExtension(currentRecord.getPath());
		if (extension.equals(currentRecord.getPath())) {
			extension = "no_extension";
		}
		Bundle bundle = new Bundle();
		bundle.putString("content_type", time);
		bundle.putString("format", extension);
		FirebaseAnalytics.getInstance(getContext()).logEvent(event, bundle);
	}

    public static void showLayout(FrameLayout container) {
		makeVisible(container);
	}

    /**
     * The duration arrives in milliseconds: the waveform takes seconds (90500 becomes 90.5) while
     * the slider maximum stays in milliseconds, and resetting lastDisplayedSecond forces the
     * labels to redraw against the new length.
     */
    private void updateDuration(int duration) {
		waveform.setDurationSeconds(duration / 1000f);
		seekBar.setValueTo(duration);
		lastDisplayedSecond = -1;
	}

    /**
     * Any playing or paused session is stopped before the dialog opens, so the file is not in use
     * when onDeleteConfirmed runs.
     */
    private void confirmDelete() {
		if (!isAdded() || requireMainActivity() == null || currentRecord == null) {
			return;
		}
		if (playState != 0) {
			MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().stop();
		}
		DialogBuilder dialog = DialogBuilder.createDestructive(getActivity(), R.string.delete, R.string.delete_allert);
		dialog.setNegativeButtonRes(android.R.string.cancel);
		dialog.setPositiveButton(R.string.delete, (i, b) -> onDeleteConfirmed(i,b));
		dialog.show();
	}

    /**
     * The snackbar is posted to the UI thread, so this can be called from any thread while the
     * fragment is added.
     */
    private void showToast(final String message) {
		if (requireMainActivity() == null || !isAdded()) {
			return;
		}
		requireMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivityOf(RecordingSheet.this).showSnackbar(message);
			}
		});
	}

    /**
     * Offered when the file is gone: cancelling returns to the main screen, confirming moves the
     * database entry to trash through onRemoveMissingConfirmed.
     */
    private void showMissingFileDialog() {
		if (!isAdded()) {
			return;
		}
		logAnalyticsEvent("recording_file_missing");
		DialogBuilder dialog = DialogBuilder.createDestructiveText(getActivity(), getString(R.string.open_error),
				String.format("Looks like %s doesn't exist anymore. Would you like to delete this position from database?",
						currentRecord.getFileName()));
		dialog.setNegativeButton(android.R.string.cancel, (i,b) -> onDeleteCancelled(i,b));
		dialog.setPositiveButton(R.string.delete, (i,b) -> onRemoveMissingConfirmed(i,b));
		dialog.show();
	}

    private void showAddBookmarkDialog() {
		// Converts the slider value in milliseconds to seconds rounded to one decimal: 12345
		// becomes round(123.45) = 123, then 12.3. If Bookmark.isPositionFree rejects that
		// position, no dialog is shown.
		float position = ((Math.round(seekBar.getValue() / 100f) / 10.0f));
		if (currentRecord == null || !Bookmark.isPositionFree(position, currentRecord.bookmarks)) {
			return;
		}
		DialogBuilder dialog = DialogBuilder.createWithMessage(getActivity(), R.string.add_bookmark, null);
		dialog.setInputField(getString(R.string.optional), "", 0, 250);
		dialog.setInputType(InputType.TYPE_CLASS_TEXT);
		dialog.setNegativeButtonRes(android.R.string.cancel);
		dialog.setPositiveInput((t) -> addBookmark(position, t));
		dialog.show();
	}

	/**
	 * The argument is multiplied by 1000, so callers pass seconds (plus or minus 5). The target is
	 * clamped between 0 and the slider maximum: at 3000 ms a step of -5 gives -2000, which becomes
	 * 0.
	 */
	private void seekBy(int ms) {
		long perc = Math.min((int) seekBar.getValueTo(), Math.max(0, mediaController.getPlaybackState().getPosition() + (ms * 1000L)));
		MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().seekTo(perc);
	}

    private void stopIfPlaying() {
		// Sends stop only when playState is 2.
		if (playState == 2) {
			MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().stop();
		}
	}

    /**
     * Needs at least two records. The current record is found by linear search on path; with three
     * records and the current one at index 1, next selects index 2, and from index 2 it returns
     * false. In a right-to-left layout the direction is swapped before searching.
     */
    private boolean navigateTrack(boolean next) {
		if (viewModel.getRecords().getValue() == null || viewModel.getRecords().getValue().size() <= 1) {
			return false;
		}
		if (Utils.isRtlLayout()) next = !next;
		int index = -1;
		for (int i = 0; i < viewModel.getRecords().getValue().size(); i++) {
			if (viewModel.getRecords().getValue().get(i).getPath().equals(currentRecord.getPath())) {
				index = i;
				break;
			}
		}
		if (next) {
			if (index >= 0 && index < viewModel.getRecords().getValue().size() - 1) {
				// Setting the view model record triggers onRecordSelected through the observer,
				// which loads and plays the new record.
				viewModel.setCurrentRecord(viewModel.getRecords().getValue().get(index + 1));
				if (requireMainActivity() != null) {
                    requireMainActivity().invalidateOptionsMenu();
                }
				return true;
			}
		} else {
			if (index > 0) {
				viewModel.setCurrentRecord(viewModel.getRecords().getValue().get(index - 1));
				if (requireMainActivity() != null) {
                    requireMainActivity().invalidateOptionsMenu();
                }
				return true;
			}
		}
		return false;
	}


    /**
     * Skip buttons are disabled and dimmed to half alpha when no neighbour exists in that
     * direction. The speed text is refreshed only on Marshmallow and later, the same condition
     * under which onCreateView shows the speed view.
     */
    private void updateControls() {
		boolean isPlaying = playState == 1;
		boolean canPrev = canNavigate(false);
		boolean canNext = canNavigate(true);
		rootView.findViewById(R.id.skip_prev).setEnabled(canPrev);
		rootView.findViewById(R.id.skip_next).setEnabled(canNext);
		rootView.findViewById(R.id.skip_prev).setAlpha(canPrev ? 1f : 0.5f);
		rootView.findViewById(R.id.skip_next).setAlpha(canNext ? 1f : 0.5f);
		if (isPlaying) {
			buttonAnimator.showPause(actionButton);
			actionButton.setExpanded(false);
		} else {
			buttonAnimator.showPlay(actionButton);
			actionButton.setExpanded(true);
		}
		if (isAdded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			updateSpeedText();
		}
	}

	/**
	 * Static accessors like this one let the anonymous listener classes reach private state.
	 */
	static int getPlayState(RecordingSheet playerFragment) {
		return playerFragment.playState;
	}

    /**
     * Compares whole seconds of the stored duration with the session duration and stores a new
     * value only when they differ: stored 61999 gives 61, session 62400 gives 62, so 62000 is
     * written through setRecordIndex and into the record. Nothing happens when the URI path is not
     * the current record.
     */
    private void savePosition(Uri uri, int duration) {
		String path = uri != null ? uri.getPath() : "";
		if (currentRecord.getPath().equals(path)) {
			try {
				long currentDuration = currentRecord.getDuration() / 1000L;
				long newDuration = duration / 1000;
				if (currentDuration != newDuration) {
					RecordManager.getInstance(getContext()).setRecordIndex(currentRecord.getPath(), (int) (newDuration * 1000));
					currentRecord.setDuration(newDuration * 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static CustomSlider getSeekBar(RecordingSheet playerFragment) {
		return playerFragment.seekBar;
	}

    /**
     * At normal speed the view shows "x1" on a transparent background; any other speed shows the
     * float value, such as "1.25", on the highlighted background with smaller text.
     */
    private void updateSpeedText() {
		if (playbackSpeed == 1f) {
			playbackSpeedView.setText("x1");
			playbackSpeedView.setBackgroundColor(Color.TRANSPARENT);
			playbackSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			playbackSpeedView.setTextColor(ContextCompat.getColor(playbackSpeedView.getContext(), Utils.getThemeResourceId(playbackSpeedView.getContext(), R.attr.colorOnSurfaceVariant)));
		} else {
			playbackSpeedView.setText("" + playbackSpeed);
			playbackSpeedView.setBackgroundResource(R.drawable.player_action_activated_background);
			playbackSpeedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			playbackSpeedView.setTextColor(ContextCompat.getColor(playbackSpeedView.getContext(), Utils.getThemeResourceId(playbackSpeedView.getContext(), R.attr.colorOnPrimaryContainer)));
		}
	}

	static boolean isRecordChanged(RecordingSheet bookmarksDialogFragment) {
		return bookmarksDialogFragment.recordChanged;
	}

    private void updateRepeatIcon(int mode) {
		Context context = repeatButton.getContext();
		// PlaybackStateCompat uses 1 for repeat-one and 2 for repeat-all; both show the
		// highlighted style.
		if (mode == 1 || mode == 2) {
			ImageViewCompat.setImageTintList(repeatButton, ContextCompat.getColorStateList(context, Utils.getThemeResourceId(context, R.attr.colorOnPrimaryContainer)));
			repeatButton.setBackgroundResource(R.drawable.player_action_activated_background);
		} else {
			ImageViewCompat.setImageTintList(repeatButton, ContextCompat.getColorStateList(context, Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant)));
			repeatButton.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	static void setPlayState(RecordingSheet bookmarksDialogFragment, int i) {
		bookmarksDialogFragment.playState = i;
	}

    /**
     * Polls the field controller. In the stopped state the position is reported as 0, so the
     * waveform, transcription and labels all return to the start.
     */
    private void updateProgress() {
        PlaybackStateCompat state = mediaController.getPlaybackState();
		int playerState = state != null ? state.getState() : PlaybackStateCompat.STATE_STOPPED;
		int position = playerState != PlaybackStateCompat.STATE_STOPPED ? (int) state.getPosition() : 0;
		boolean isPlaying = playerState == PlaybackStateCompat.STATE_PLAYING;
		waveform.syncPlayback(position, isPlaying, playbackSpeed);
		transcriptionText.updatePosition(position, isPlaying);
        updateTimeLabels(position);
	}

	static void setRecordChanged(RecordingSheet playerFragment, boolean z) {
		playerFragment.recordChanged = z;
	}

    /**
     * The slider moves on every call, but the text changes only when the whole second changes.
     * With a maximum of 125000 and position 61500 the labels show 61 s and -63 s, because (125000
     * - 61500) / 1000 truncates to 63.
     */
    private void updateTimeLabels(int position) {
		boolean isPlaying = playState == 1;
		seekBar.setValue(position);
		int currentSeconds = position / 1000;
		if (currentSeconds != lastDisplayedSecond) {
			lastDisplayedSecond = currentSeconds;
			int remainingSeconds = Math.max(((int) seekBar.getValueTo() - position) / 1000, 0);
			String currentTime = TextFormatUtils.formatDuration(currentSeconds);
			String remainingTime = "-" + TextFormatUtils.formatDuration(remainingSeconds);
			currentTimeView.setText(currentTime);
			durationView.setText(remainingTime);
		}
        // Re-posting here keeps the polling loop alive only while playState is 1; a pause or stop
        // ends it after the current run.
        if (isPlaying) {
            handler.postDelayed(progressRunnable, updateIntervalMs);
        }
	}

    static void initMediaController(RecordingSheet playerFragment) {
		playerFragment.connectController();
	}

    static MainActivity mainActivityOf(RecordingSheet playerFragment) {
		return playerFragment.requireMainActivity();
	}

    static void showAddBookmark(RecordingSheet playerFragment) {
		playerFragment.showAddBookmarkDialog();
	}

    static boolean navigateFrom(RecordingSheet playerFragment, boolean z) {
		return playerFragment.navigateTrack(z);
	}

    static void updateRepeatFrom(RecordingSheet playerFragment, int i) {
		playerFragment.updateRepeatIcon(i);
	}

    static Record getCurrentRecord() {
		return currentRecord;
	}

    /**
     * Uses the same search as navigateTrack but has no side effects, so updateControls can call it
     * on every state change.
     */
    private boolean canNavigate(boolean next) {
		if (Utils.isRtlLayout()) next = !next;
		if (viewModel.getRecords().getValue() == null || viewModel.getRecords().getValue().size() <= 1)
			return false;
		int index = -1;
		for (int i = 0; i < viewModel.getRecords().getValue().size(); i++) {
			if (viewModel.getRecords().getValue().get(i).getPath().equals(currentRecord.getPath())) {
				index = i;
				break;
			}
		}
		if (next) {
			return index >= 0 && index < viewModel.getRecords().getValue().size() - 1;
		} else {
			return index > 0;
		}
	}

	/**
	 * A missing file opens the missing-file dialog and returns false, so the damaged-file branch
	 * in onPlaybackChanged does not show a second message. A zero or negative duration, an
	 * unreadable file or any exception counts as broken.
	 */
	private boolean isRecordingBroken() {
		if (currentRecord == null)
			return false;
		try {
			File file = new File(currentRecord.getPath());
			if (!file.exists()) {
				showMissingFileDialog();
				return false;
			}
			if (Utils.getAudioDuration(file) <= 0) return true;
			if (!file.canRead()) return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

    /**
     * Returns early when AppPreferences.shouldShowAds returns true. The activity is captured on
     * the calling thread before the loader is built on the background executor.
     */
    private void loadNativeAd(FrameLayout container) {
        if (getActivity() == null || !isAdded()) return;
        if (new AppPreferences(requireMainActivity()).shouldShowAds()) return;
        MainActivity activity = requireMainActivity();
        VoiceRecorder.backgroundExecutor.runInBackground(() -> onNativeAdReady(activity, container));
    }

    /**
     * Duration and URI come from the session metadata rather than the record, so the waveform,
     * slider range and stored duration follow what the service actually loaded.
     */
    private void updateMetadata() {
        if (requireMainActivity() == null || !isAdded()) {
			return;
		}
        MediaMetadataCompat mediaMetadataCompat = MediaControllerCompat.getMediaController(requireMainActivity()).getMetadata();
        if (mediaMetadataCompat != null) {
			int duration = (int) mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
			Uri uri = Uri.parse(mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            waveform.loadWaveform(uri.getPath(), duration);
            updateDuration(duration);
            savePosition(uri, duration);
		}

	}

	/**
	 * Used while the user drags the slider. It formats mm:ss without an hour field, so 3725 s
	 * shows "62:05". With position 75000 and maximum 180000 it shows "01:15" and "-01:45".
	 */
	private void setTimeText(int position) {
        int currentSec = position / 1000;
		int remainingSec = Math.max((int) seekBar.getValueTo() / 1000 - currentSec, 0);
		String time1 = String.format("%02d:%02d", currentSec / 60, currentSec % 60);
		String time2 = String.format("-%02d:%02d", remainingSec / 60, remainingSec % 60);
		currentTimeView.setText(time1);
		durationView.setText(time2);
	}


    /**
     * A null state only resets playState and returns before the controls are refreshed. States not
     * listed, such as buffering, leave playState as it was but still copy the speed and refresh
     * the controls and progress.
     */
    private void onPlaybackChanged(PlaybackStateCompat playbackStateCompat) {
        if (playbackStateCompat == null) {
			playState = 0;
			return;
		}
		switch (playbackStateCompat.getState()) {
			case PlaybackStateCompat.STATE_STOPPED:
				playState = 0;
				waveform.startPlayback();
				transcriptionText.enableUserInteraction();
				break;
			case PlaybackStateCompat.STATE_ERROR:
				playState = 0;
				// isRecordingBroken is checked only while the fragment is added, because it may
				// open a dialog.
				if (isAdded() && isRecordingBroken()) {
					updateDuration(0);
					showToast(getString(R.string.open_error));
					logAnalyticsEvent("recording_file_damaged");
				}
				break;
			case PlaybackStateCompat.STATE_PLAYING:
				playState = 1;
                waveform.syncPlayback((int)playbackStateCompat.getPosition(), true, playbackSpeed);
				transcriptionText.updatePosition((int)playbackStateCompat.getPosition(), true);
                updateMetadata();
				if (requireMainActivity() != null && isAdded()) {
					// Removing first stops repeated PLAYING states from starting parallel polling
					// loops.
					handler.removeCallbacks(progressRunnable);
					handler.postDelayed(progressRunnable, updateIntervalMs);
				}
				break;
			case PlaybackStateCompat.STATE_PAUSED:
				playState = 2;
				waveform.startPlayback();
				transcriptionText.enableUserInteraction();
                updateMetadata();
				break;
		}
        playbackSpeed = playbackStateCompat.getPlaybackSpeed();
        updateControls();
        updateProgress();
    }

	/**
	 * Needs a connected browser, because the session token only exists after connection. The
	 * callback is registered and the controller installed on the activity before the current state
	 * is applied, so the views match the session right away.
	 */
	private void connectController() {
        mediaController = new MediaControllerCompat(requireMainActivity(), mediaBrowser.getSessionToken());
        mediaController.registerCallback(mediaControllerCallback);
        MediaControllerCompat.setMediaController(requireMainActivity(), mediaController);
		onPlaybackChanged(MediaControllerCompat.getMediaController(requireMainActivity()).getPlaybackState());
	}

    /**
     * The flag is set only when a previous record existed with a different path. Segments,
     * bookmarks and the title are reloaded for the new record; playback restarts here only when
     * the browser is connected, otherwise onConnected does it later from the flag.
     */
    private void onRecordChanged() {
		recordChanged = false;
		if (currentRecord != null && !(currentRecord.getPath().equals(viewModel.getCurrentRecord().getValue().getPath()))) {
			recordChanged = true;
		}
		currentRecord = viewModel.getCurrentRecord().getValue();
		segments = TranscriptionStore.getInstance(getContext()).getSegments(currentRecord.getFolder());
		transcriptionHolder.bindData(segments,  currentRecord.getFolder());
		waveform.setBookmarks(currentRecord.bookmarks);
		transcriptionText.setBookmarks(currentRecord.bookmarks);
		transcriptionText.setTranscription(segments);
		requireMainActivity().getSupportActionBar().setTitle(FileNames.getDisplayName(currentRecord.getFileName()));
        if (recordChanged && (mediaBrowser != null && mediaBrowser.isConnected())) {
			recordChanged = false;
			playCurrentRecord();
			updateProgress();
		}
	}

	private static void makeVisible(FrameLayout container) {
		container.setVisibility(View.VISIBLE);
	}

    /**
     * Runs on the background executor and wraps either a banner loader or a fallback container,
     * depending on Session.useBanner.
     */
    private void onNativeAdReady(MainActivity activity, FrameLayout container) {
        nativeAdLoader = new NativeAdLoader(activity, Session.getInstance(activity).useBanner()
                ? new BannerAdLoader(activity, container) : new FallbackAdContainer(activity, container));
        nativeAdLoader.load();
    }

    /**
     * The launcher was registered in onViewCreated; its result only refreshes the transcription
     * views through onEditorResult.
     */
    private void onConfigureClick(View view) {
		Intent intent = new Intent(getContext(), TranscriptionSettings.class);
		resultLauncher.launch(intent);
	}

    private void onRecordSelected(Record record) {
		onRecordChanged();
	}

    private void onEditorResult(ActivityResult result) {
		transcriptionHolder.updateViews();
	}

	/**
	 * Edit and resume stop a playing or paused session before leaving the player, so the file is
	 * not held by the service. Edit starts the editor with request code 1010 and then returns to
	 * the main screen.
	 */
	private void onMenuAction(int menuId) {
		if (!isAdded()) {
			return;
		}
		if (menuId == R.id.edit) {
			if (playState != 0) {
				MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().stop();
			}
			Intent intent = new Intent(requireMainActivity(), AudioEditorActivity.class);
			intent.putExtra(AudioEditorActivity.recordExtraKey, currentRecord);
			requireMainActivity().startActivityForResult(intent, 1010);
            requireMainActivity().maybeShowRatingDialog();
            requireMainActivity().showMainScreen();
		} else if (menuId == R.id.resume) {
			if (playState != 0) {
				MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().stop();
			}
			requireMainActivity().resumeRecording(currentRecord.getPath());
		} else if (menuId == R.id.delete) {
			confirmDelete();
		} else if (menuId == R.id.share) {
			List<Record> list = new ArrayList<>();
			list.add(currentRecord);
			requireMainActivity().shareRecords(list);
		} else if (menuId == R.id.note) {
			requireMainActivity().onRecordMenuItem(currentRecord, R.id.note);
		}
	}

	/** @noinspection unused*/
	private void onDeleteConfirmed(DialogInterface dialogInterface1, int which) {
		// The snackbar depends on what matchesRecord returns for the current record; either way
		// the list is refreshed and the main screen shown.
		if (requireMainActivity().matchesRecord(currentRecord)) {
			requireMainActivity().showSnackbar(requireMainActivity().getResources().getQuantityString(R.plurals.deleted_toast, 1, 1));
		} else {
			requireMainActivity().showSnackbar(requireMainActivity().getString(R.string.delete_error));
		}
		requireMainActivity().refreshRecordings();
        requireMainActivity().showMainScreen();
	}

	/** @noinspection unused*/
	private void onDeleteCancelled(DialogInterface dialogInterface, int which) {
		if (!isAdded()) {
			return;
		}
		requireMainActivity().showMainScreen();
	}

	/** @noinspection unused*/
	private void onRemoveMissingConfirmed(DialogInterface dialogInterface1, int which1) {
		if (!isAdded()) {
			return;
		}
		// Moves the database entry to trash with its summary, since the file itself no longer
		// exists.
		RecordManager.getInstance(getContext()).trashRecord(currentRecord.getPath(), currentRecord.summary);
		requireMainActivity().showMainScreen();
	}

	@Override
	public void onSeek(int progress) {
		// A drag on the waveform only moves the slider; the session position is not changed here.
		seekBar.setValue(progress);
	}

	/**
	 * @noinspection unused*/
	public void onControlClick(View clickedView) {
		// Before handling a click it tries to connect the browser when disconnected, swallowing an
		// IllegalStateException from connect. Without a controller it creates one if the browser
		// is connected, and otherwise ignores the click.
		if (currentRecord == null) {
			showToast(getString(R.string.error));
			return;
		}
		if ((mediaBrowser != null && !mediaBrowser.isConnected())) {
			try {
				mediaBrowser.connect();
			} catch (IllegalStateException ignore) {}
		}
		if (MediaControllerCompat.getMediaController(requireMainActivity()) == null) {
			if (mediaBrowser.isConnected() && requireMainActivity() != null) {
				connectController();
			} else {
				return;
			}
		}
		int viewId = clickedView.getId();
		if (viewId == R.id.action_button) {
			PlaybackStateCompat state = MediaControllerCompat.getMediaController(requireMainActivity()).getPlaybackState();
			// Works as a three-way toggle on playState: 1 pauses, sending pause only if the
			// session really is playing; 2 resumes; 0 starts the file from its URI. playState and
			// the button are changed at once, before the session callback confirms.
			if (playState == 1) {
				if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
					MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().pause();
				}
				buttonAnimator.animateToPlay(actionButton);
				actionButton.setExpanded(true);
				playState = 2;
			} else if (playState == 2) {
				MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().play();
				playState = 1;
				buttonAnimator.animateToPause(actionButton);
				actionButton.setExpanded(false);
			} else {
				MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls()
						.playFromUri(Uri.fromFile(new File(currentRecord.getPath())), null);
				playState = 1;
				buttonAnimator.animateToPause(actionButton);
				actionButton.setExpanded(false);
			}
		} else if (viewId == R.id.back_5) {
			// In a right-to-left layout the back and forward buttons swap direction, so the visual
			// left always rewinds.
			seekBy(Utils.isRtlLayout() ? 5 : -5);
			TextFormatUtils.animatePress(clickedView, false);
		} else if (viewId == R.id.skip_5) {
			seekBy(Utils.isRtlLayout() ? -5 : 5);
			TextFormatUtils.animatePress(clickedView, true);
		}
	}

	/**
	 * Replaces the record bookmark list in memory and refreshes the views; nothing is saved
	 * through RecordManager here.
	 */
	public void setBookmarks2(ArrayList<Bookmark> bookmarks) {
		currentRecord.bookmarks = bookmarks;
        this.waveform.setBookmarks(bookmarks);
		transcriptionText.setBookmarks(bookmarks);
		transcriptionText.setTranscription(segments);
	}

	/**
	 * @noinspection unused*/
	public void onSpeedClick(View view) {
		if (currentRecord == null || requireMainActivity() == null) {
			return;
		}
		// Steps cycle 0.25, 0.5, up to 2.0 and then back to 0.25. Multiples of 0.25 are exact in
		// binary floating point, so the equality with 2.0f holds after repeated additions. The
		// field is overwritten by the speed in the next playback state.
		if (playbackSpeed == 2.0f) {
			playbackSpeed = 0.25f;
		} else {
			playbackSpeed = (float) (playbackSpeed + 0.25);
		}
		Bundle bundle = new Bundle();
		bundle.putFloat("SPEED", playbackSpeed);
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(requireMainActivity());
		if (controller != null) {
			// The speed change goes to the service as the custom command "SET_SPEED" with the
			// float under "SPEED".
			controller.sendCommand("SET_SPEED", bundle, null);
		}
	}

    public void onSliderStartTouch(Slider slider) {
        onSeekStart((int) slider.getValue());
    }

	public void onSliderStop(Slider slider) {
        onSeekEnd((int) slider.getValue());
	}

    public void showMoreMenu() {
		// Requires a resumed fragment, so the details sheet is not shown during a transition.
		if (currentRecord == null || !isAdded() || !isResumed()) {
			return;
		}
		RecordDetailsSheet sheet = new RecordDetailsSheet();
		sheet.setRecord(currentRecord);
        sheet.setListener(action -> onMenuAction(action));
        sheet.show(requireMainActivity().getSupportFragmentManager(), sheet.getTag());
	}

	public void playCurrentRecord() {
		if (requireMainActivity() == null) {
			return;
		}
        requireMainActivity().getSupportActionBar().setTitle(FileNames.getDisplayName(currentRecord.getFileName()));
        // Shorter records poll more often (20 ms) than those over a minute (35 ms).
        updateIntervalMs = currentRecord.getDuration() > 60000 ? 35 : 20;
        lastDisplayedSecond = -1;
        if (MediaControllerCompat.getMediaController(requireMainActivity()) == null) {
			if ((mediaBrowser == null || !mediaBrowser.isConnected()) || requireMainActivity() == null) {
				return;
			}
			connectController();
		}
		// A playing or paused session is stopped before playFromUri loads the new file.
		if (playState != 0) {
            MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().stop();
        }
        MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls()
                .playFromUri(Uri.fromFile(new File(currentRecord.getPath())), null);
	}

    public void seekToBookmark(Bookmark bookmark) {
        if (requireMainActivity() == null) {
            return;
        }
        // Bookmark positions are stored in seconds: 12.3 becomes 12300 ms for seekTo and the
        // slider.
        int newPosition = (int) (bookmark.getPosition() * 1000);
        MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().seekTo(newPosition);
        seekBar.setValue(newPosition);
        updateProgress();
    }

	@Override
	public void onStartTrackingTouch(Slider slider) {
		onSliderStartTouch((Slider) slider);
	}

	@Override
	public void onRecordsChanged() {

	}

	@Override
	public void onSeekStart(int progress) {
        // Polling stops during a drag so that updateProgress does not pull the slider back to the
        // playback position.
        handler.removeCallbacks(progressRunnable);
	}

	public int toPlayState(int state) {
		switch (state) {
			case PlaybackStateCompat.STATE_PLAYING:
				return 1;
			case PlaybackStateCompat.STATE_PAUSED:
				return 2;
			default:
				return 0;
		}
	}

	@Override
	public void onSeekEnd(int progress) {
		// The seek is sent only once the drag ends; polling resumes only when playState is 1.
		if (requireMainActivity() == null || mediaController == null) {
			return;
		}
		MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().seekTo(progress);
		boolean isPlaying = playState == 1;
		if (isPlaying) handler.postDelayed(progressRunnable, updateIntervalMs);
	}

    public void onBookmarkClick(View view) {
		if (currentRecord == null) {
			return;
		}
		// The bookmarks and path are passed as arguments, and the sheet is added as a child
		// fragment so it belongs to this fragment.
		bookmarkSheet = new BookmarksSheet();
		Bundle arguments = new Bundle();
		arguments.putParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET", currentRecord.bookmarks);
		arguments.putString("_RECORDING_PATH", currentRecord.getPath());
        bookmarkSheet.setArguments(arguments);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(bookmarkSheet, bookmarkSheet.getTag());
		transaction.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is inflated only when the activity state equals 4.
        if (requireMainActivity().state != 4) {
            return;
        }
		menuInflater.inflate(R.menu.player_fragment, menu);
		MenuItem findItem2 = menu.findItem(R.id.flag);
		if (findItem2 != null && currentRecord != null) {
			findItem2.setVisible(true);
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player, container, false);
        waveform = rootView.findViewById(R.id.waveform_view);
        waveform.setCallback(this);
		transcriptionText = rootView.findViewById(R.id.transcription_text);
        transcriptionHolder = rootView.findViewById(R.id.transcription_container);
        transcriptionHolder.setListener(this);
		rootView.findViewById(R.id.transcribe_button).setOnClickListener(v -> onTranscribeClick(v));
		durationView = rootView.findViewById(R.id.duration);
		currentTimeView = rootView.findViewById(R.id.current);
		seekBar = rootView.findViewById(R.id.progressBar1);
		actionButton = rootView.findViewById(R.id.action_button);
		rootView.findViewById(R.id.back_5).setOnClickListener(this::onControlClick);
		rootView.findViewById(R.id.skip_5).setOnClickListener(this::onControlClick);
		rootView.findViewById(R.id.action_button).setOnClickListener(this::onControlClick);
		rootView.findViewById(R.id.playback_speed).setOnClickListener(this::onSpeedClick);
		rootView.findViewById(R.id.bookmark_btn).setOnClickListener(this::onBookmarkClick);
		rootView.findViewById(R.id.playback_speed).setOnClickListener(this::onSpeedClick);
		((TranscriptionSwitchView) rootView.findViewById(R.id.transcription_switch)).setListener(this);
		// The transcription switch is shown only in the main process.
		rootView.findViewById(R.id.transcription_switch).setVisibility(AppProcessHelper.isMainProcess() ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.configure_button).setOnClickListener(v -> onConfigureClick(v));
		repeatButton = rootView.findViewById(R.id.repeat);
		updateRepeatIcon(0);
		playbackSpeedView = rootView.findViewById(R.id.playback_speed);
        playbackSpeedView.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
		seekBar.addOnChangeListener(this);
        seekBar.addOnSliderTouchListener(this);
		seekBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		rootView.findViewById(R.id.skip_next).setOnClickListener(skipNextListener);
		rootView.findViewById(R.id.skip_prev).setOnClickListener(skipPrevListener);
		rootView.findViewById(R.id.repeat).setOnClickListener(repeatListener);
		buttonAnimator = new PlayPauseAnimator(rootView.getContext());
        // State 5 is BottomSheetBehavior.STATE_HIDDEN; it needs a hideable sheet, and with peek
        // height 0 nothing stays visible.
        bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.bottom_sheet));
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(5);
		// A 1000 ms poll interval under Espresso cuts down the constant UI updates during tests.
		if (VoiceRecorder.isEspressoPresent()) {
			updateIntervalMs = 1000;
		}
		return rootView;
	}

	// Repeat: toggles between off and repeat-one
    private View.OnClickListener repeatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int currentMode = MediaControllerCompat.getMediaController(mainActivityOf(RecordingSheet.this)).getRepeatMode();
			int nextMode = (currentMode == PlaybackStateCompat.REPEAT_MODE_NONE ||
					currentMode == PlaybackStateCompat.REPEAT_MODE_INVALID)
					? PlaybackStateCompat.REPEAT_MODE_ONE
					: PlaybackStateCompat.REPEAT_MODE_NONE;

			MediaControllerCompat.getMediaController(mainActivityOf(RecordingSheet.this))
					.getTransportControls()
					.setRepeatMode(nextMode);

			RecordingSheet.updateRepeatFrom(RecordingSheet.this, nextMode);
		}
	};

	@Override
	public void onDestroy() {
		// Playback is stopped before the waveform callback is cleared, and the controller callback
		// is unregistered before the browser disconnects, so no state change reaches views being
		// torn down.
		stopIfPlaying();
        waveform.clearCallback();
        waveform.stopPlayback();
		if (nativeAdLoader != null) {
			nativeAdLoader.destroy();
			nativeAdLoader = null;
		}
		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}
		if (mediaController != null) {
			mediaController.unregisterCallback(mediaControllerCallback);
		}
        mediaBrowser.disconnect();
		Context context = getContext();
		if (context != null) {
            RecordManager.getInstance(context).removeListener(this);
		}
		super.onDestroy();
	}

	/**
	 * @noinspection unused*/
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == R.id.action_cancel) {
			// The cancel item only refreshes the progress display.
			updateProgress();
		} else if (id == R.id.flag) {
			showAddBookmarkDialog();
		}
		return super.onOptionsItemSelected(menuItem);
	}

    @Override
    public void onPause() {
        super.onPause();
		if (nativeAdLoader != null) {
			nativeAdLoader.pause();
		}
		if (bannerAd != null) {
			bannerAd.pause();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        requireMainActivity().expandAppBar();
		if (nativeAdLoader != null) {
			nativeAdLoader.resume();
		}
		if (bannerAd != null) {
			bannerAd.resume();
		}
		// Connects when the service is running or on the first resume; if already connected it
		// only refreshes progress. Otherwise the player has nothing to show and returns to the
		// main screen.
		if (Utils.isServiceRunning(requireMainActivity(), AudioService.class) || firstResume) {
			firstResume = false;
            try {
				if (!(mediaBrowser.isConnected())) {
					mediaBrowser.connect();
				} else {
                    updateProgress();
                }
            } catch (Exception ignore) {}
		} else {
			requireMainActivity().showMainScreen();
		}
    }


    @Override
    public void onStop() {
        super.onStop();
        // Polling stops whenever the fragment is no longer visible; in tablet landscape a playing
        // session is also stopped.
        handler.removeCallbacks(progressRunnable);
		if (playState == 1 && MainActivity.isTabletLandscape) {
			MediaControllerCompat.getMediaController(requireMainActivity()).getTransportControls().stop();
		}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to the activity, so the record selected elsewhere arrives here
        // through the observer.
        viewModel = new ViewModelProvider(requireActivity()).get(PlaybackViewModel.class);
        viewModel.getCurrentRecord().observe(getViewLifecycleOwner(), this::onRecordSelected);
        requireMainActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        transcriptionRepository = TranscriptionStore.getInstance(requireMainActivity().getApplicationContext());
		transcriptionHolder.observeWork(this);

        // Tied to the view lifecycle and the RESUMED state, so the home, flag and more items only
        // act while the player is on screen.
        requireActivity().addMenuProvider(
				new MenuProvider() {
					@Override public void onCreateMenu(Menu menu, MenuInflater inflater) {
						inflater.inflate(R.menu.player_fragment, menu);
					}
					@Override
					public boolean onMenuItemSelected(MenuItem item) {
						int id = item.getItemId();
						if (id == android.R.id.home) {
							mainActivityOf(RecordingSheet.this).showMainScreen();
							return true;
						} else if (id == R.id.flag) {
							RecordingSheet.showAddBookmark(RecordingSheet.this);
							return true;
						} else if (id == R.id.more) {
							showMoreMenu();
							return true;
						}
						return false;
					}
				},
				getViewLifecycleOwner(),
				Lifecycle.State.RESUMED
		);
		resultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), r -> onEditorResult(r));
		RecordManager.getInstance(requireMainActivity()).addListener(RecordingSheet.this);
		loadNativeAd(rootView.findViewById(R.id.native_container));
		// The browser is created and connected last, after the observers and listeners are in
		// place, because onConnected immediately reads the current record and may start playback.
		mediaBrowser = new MediaBrowserCompat(
				requireMainActivity(),
				new ComponentName(requireMainActivity(), AudioService.class),
				connectionCallback,
				null
		);
		mediaBrowser.connect();
    }

	@Override
	public void onTranscriptionDone(String folder) {
        // Results for other folders are ignored; only the record on screen reloads its segments.
        if (currentRecord.getFolder().equals(folder)) {
			segments = transcriptionRepository.getSegments(folder);
			transcriptionHolder.bindData(segments, currentRecord.getFolder());
			transcriptionText.setTranscription(segments);
		}
	}

	@Override
	public void onModeChanged(boolean transcriptionMode) {
		// The transcription panel and the waveform replace each other. Leaving transcription mode
		// also hides the transcription text.
		transcriptionHolder.setVisibility(transcriptionMode ? View.VISIBLE : View.GONE);
		waveform.setVisibility(transcriptionMode ? View.GONE : View.VISIBLE);
		if (transcriptionMode) {
			transcriptionHolder.bindData(segments, currentRecord.getFolder());
		} else {
            transcriptionText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStopTrackingTouch(Slider slider) {
		onSliderStop((Slider) slider);
	}

	@Override
	public void onValueChange(Slider slider, float value, boolean fromUser) {
        // Only drags by the user update the display here; position changes made by the code are
        // already handled in updateProgress. The session seeks only when the drag ends in
        // onSeekEnd.
        if (!fromUser) return;
        int position = (int) value;
        setTimeText(position);
        waveform.syncPlayback(position, false, playbackSpeed);
		transcriptionText.updatePosition(position, false);
	}
}
