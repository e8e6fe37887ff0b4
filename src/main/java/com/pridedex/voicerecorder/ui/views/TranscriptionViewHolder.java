/*
 * A panel that switches among its children for one recording's transcription: the configure view
 * when no model pack is installed, the transcribed text, an empty state with a transcribe button,
 * and a pending state with progress and cancel. State comes from bindData, which takes the stored
 * result, and from observeWork, which follows the unique "transcribe-work" job and copies its
 * state, progress and name into fields. Both paths end in updateViews, which chooses the visible
 * child from those fields. startTranscription checks the model pack, the premium limit, the model
 * file and memory before it enqueues. cancelTranscription cancels a queued job or asks a running
 * one to stop.
 */
package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Operation;

import app.license.AppPreferences;
import app.ui.DialogBuilder;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.core.transcription.TranscriptionOperation;
import com.pridedex.voicerecorder.ui.SubscriptionsActivity;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.List;

import helpers.AppProcessHelper;

public class TranscriptionViewHolder extends FrameLayout {
    TextView recordingNameText;
    LinearProgressIndicator progressIndicator;
    TextView progressText;

    /**
     * showPlaceholder is true for null or empty data. hasData is true for any non-null list, even
     * an empty one, and it chooses the empty-state text and hides the transcribe button.
     */
    private boolean showPlaceholder;
    private boolean hasData;
    /**
     * Copied from the first WorkInfo of the observed job.
     */
    private boolean inProgress;
    private String audioUuid;
    private int progress = 0;
    private String recordingName;

    /**
     * Notified only when a succeeded job's output uuid equals audioUuid.
     */
    private TranscriptionCallback listener;

    public interface TranscriptionCallback {
        void onTranscriptionDone(String uuid);
    }

    public TranscriptionViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean attached = false;

    private void onCancelClicked(View v) {
        cancelTranscription();
    }

    private void cancelTranscription() {
        WorkManager workManager = WorkManager.getInstance(getContext());

        // Check whether the last transcription request is still enqueued
        boolean hasEnqueued = false;
        try {
            // get() waits for the query. Any exception leaves hasEnqueued false, which leads to
            // the request-cancel branch.
            List<WorkInfo> works = workManager.getWorkInfosByTag("transcribe").get();
            // Any entry in the list that is enqueued makes the work count as enqueued.
            for (WorkInfo work : works) {
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    hasEnqueued = true;
                }
            }
        } catch (Exception ignored) {
        }

        if(hasEnqueued) {  // It is not scheduled yet, therefore - cancel the work
            workManager.cancelUniqueWork("transcribe-work");
        } else { // Operation has already started, therefore request cancel
            // For a running job the cancel flag is set. updateViews later reads it through
            // isCancelRequested and keeps the button disabled and the processing text shown.
            TranscriptionOperation.requestCancel();

            // Disable the button
            findViewById(R.id.transcription_cancel_button).setEnabled(false);

            // Update text
            progressText.setText(getContext().getString(R.string.processing_title));
        }
    }

    public void observeWork(LifecycleOwner lifecycleOwner) {
        // Updates stop when the lifecycle owner is destroyed.
        WorkManager.getInstance(getContext()).getWorkInfosForUniqueWorkLiveData("transcribe-work")
                .observe(lifecycleOwner, new Observer() {
                    @Override
                    public void onChanged(Object data) {
                        handleWorkInfo((List) data);
                    }

                    public void handleWorkInfo(List data) {
                        // Only the first WorkInfo is used. An empty or null list changes nothing
                        // and skips updateViews.
                        boolean hasData = data != null && data.size() > 0;
                        if(hasData) {
                            WorkInfo workInfo = (WorkInfo) data.get(0);
                            // ENQUEUED counts as in progress, so the pending view shows before the
                            // job starts.
                            inProgress = workInfo.getState() == WorkInfo.State.RUNNING || workInfo.getState() == WorkInfo.State.ENQUEUED;
                            // Outside a run, progress resets to 0 and the name to null; a missing
                            // key gives 0.
                            progress = inProgress ? workInfo.getProgress().getInt("_PROGRESS", 0) : 0;
                            recordingName = inProgress ?  workInfo.getProgress().getString("_AUDIO_NAME") : null;
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                String taskAudioUuid = workInfo.getOutputData().getString("_AUDIO_UUID");
                                boolean matches = audioUuid != null && audioUuid.equals(taskAudioUuid);
                                if (matches && listener != null) {
                                    // The qualified name is needed because the local hasData
                                    // shadows this field.
                                    TranscriptionViewHolder.this.hasData = true;
                                    listener.onTranscriptionDone(taskAudioUuid);
                                }
                            } else if(workInfo.getState() == WorkInfo.State.FAILED
                                    || workInfo.getState() == WorkInfo.State.BLOCKED) {
                                // Failed or blocked jobs are only logged; the view then shows them
                                // as not in progress.
                                Log.e("TranscriptionViewHolder", "Transcription did not complete",
                                        new RuntimeException("Failed to transcribe blocked/failed:" + workInfo.getState()));
                            }
                            updateViews(); // update views so the hint is hidden if transcription is in progress
                        }
                    }
                });
    }

    public void startTranscription(String path, String audioUuid) {
        // With no installed pack, nothing is started; updateViews shows the configure view for the
        // same condition.
        String configuredVariant = AppProcessHelper.getInstalledModelPack(getContext());
        if(configuredVariant == null) {
            return;
        }

        boolean isBase = configuredVariant.contains("_base");
        File file = new File(path);

        // Without premium, a "_base" variant is refused for files whose Utils.getDuration is
        // 121000 or more; the dialog offers the upgrade.
        if(!new AppPreferences(getContext()).isPremium() && isBase && Utils.getAudioDuration(file) >= 121000) {
            DialogBuilder builder = DialogBuilder.createWithResIds(getContext(), R.string.transcription_title,
                    R.string.transcription_alert_requires_premium);
            builder.setNegativeButtonText(getContext().getString(android.R.string.cancel));
            builder.setPositiveButtonTextAndListener(getContext().getString(R.string.upgrade_to_pro),
                    (dialog, which) -> getContext().startActivity(new Intent(getContext(), SubscriptionsActivity.class)));
            builder.show();
            return;
        }

        // Re-enables a button that an earlier cancel may have disabled.
        findViewById(R.id.transcription_cancel_button).setEnabled(true);

        // A non-null summary is treated as a memory shortage and shown in the toast below; null
        // allows the job to start.
        String ramUsageSummary = AppProcessHelper.checkMemory(getContext(), file, configuredVariant);
        String resolvedModel = AppProcessHelper.resolveModelPath(getContext(), configuredVariant);

        // The resolved model file must exist and be readable, or nothing is enqueued.
        if(resolvedModel == null || !new File(resolvedModel).exists() || !new File(resolvedModel).canRead()) {
            Toast.makeText(getContext(), "Unable to load transcription dataset. Try restarting application.", Toast.LENGTH_LONG).show();
            return;
        }

        if(ramUsageSummary == null) {
            Operation transcribeOperation = TranscriptionOperation.enqueue(getContext().getApplicationContext(), path, audioUuid, resolvedModel);
            String scheduleMessage = "Scheduling transcription operation" + WorkManager.isInitialized();
            // getResult returns the operation's future without waiting on it.
            transcribeOperation.getResult();
        } else {
             Toast.makeText(getContext(), "Not enough RAM memory to start: " + ramUsageSummary, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * null data means never transcribed, while an empty list means transcribed with no segments.
     * Both show the placeholder, with different texts.
     */
    public void bindData(List data, String audioUuid) {
        boolean hasData = data != null;
        boolean hasSegments = data != null && data.size() > 0;

        this.audioUuid = audioUuid;
        this.showPlaceholder = !hasData || !hasSegments;
        this.hasData = hasData;

        updateViews();
    }

    public void updateViews() {
        if (showPlaceholder) {
            String configuredVariant = AppProcessHelper.getInstalledModelPack(getContext());
            if(configuredVariant == null) {
                findViewById(R.id.transcription_configure).setVisibility(VISIBLE);
                findViewById(R.id.transcription_text).setVisibility(GONE);
                findViewById(R.id.transcription_empty).setVisibility(GONE);
                findViewById(R.id.transcription_pending).setVisibility(GONE);
            } else {
                findViewById(R.id.transcription_configure).setVisibility(GONE);
                findViewById(R.id.transcription_text).setVisibility(GONE);
                if(inProgress) {
                    findViewById(R.id.transcription_empty).setVisibility(GONE);
                    findViewById(R.id.transcription_pending).setVisibility(VISIBLE);

                    // While a cancel is pending, the button stays disabled and the processing text
                    // replaces the percentage.
                    boolean isCancelling = TranscriptionOperation.isCancelRequested();
                    findViewById(R.id.transcription_cancel_button).setEnabled(!isCancelling);

                    recordingNameText.setText(recordingName == null ? "" : recordingName);
                    progressIndicator.setProgress(progress);
                    // The progress value is formatted into the pending string, for example 42 from
                    // "_PROGRESS".
                    progressText.setText(isCancelling ? getContext().getString(R.string.processing_title) :
                            String.format(getContext().getString(R.string.transcription_pending_transcription_progress), progress));
                } else { // Data is not being transcribed - show options
                    findViewById(R.id.transcription_empty).setVisibility(VISIBLE);
                    findViewById(R.id.transcription_pending).setVisibility(GONE);

                    TextView emptyStateTextView = findViewById(R.id.transcription_empty_state_text);
                    emptyStateTextView.setText(hasData ?
                            getContext().getString(R.string.transcription_empty_transcription) :
                            getContext().getString(R.string.transcription_not_transcribed));

                    // The transcribe button is offered only when there is no data at all.
                    findViewById(R.id.transcribe_button).setVisibility(hasData ? GONE : VISIBLE);
                }
            }
        } else {
            findViewById(R.id.transcription_text).setVisibility(VISIBLE);
            findViewById(R.id.transcription_empty).setVisibility(GONE);
            findViewById(R.id.transcription_pending).setVisibility(GONE);
            findViewById(R.id.transcription_configure).setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // updateViews reads these in its pending branch, so it needs an attach first.
        recordingNameText = findViewById(R.id.transcription_recording_name);
        progressIndicator = findViewById(R.id.transcription_progress);
        progressText = findViewById(R.id.transcription_progress_text);
        findViewById(R.id.transcription_cancel_button).setOnClickListener(this::onCancelClicked);
    }

    public void setListener(TranscriptionCallback listener) {
        this.listener = listener;
    }
}
