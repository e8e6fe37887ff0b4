/*
 * Lets the user download, cancel or uninstall transcription model packs through Play asset
 * delivery, and shows any running transcription job. Download clicks call fetch. Asset pack state
 * updates then arrive in onStateUpdate, and both paths redraw through updatePacksView, which picks
 * one of three panels. Separately, the LiveData for the unique work "transcribe-work" feeds
 * handleWorkInfos, which toggles between the transcription progress panel and the packs panel. The
 * pack listener is registered at the end of onCreate and removed in onDestroy.
 */
package com.pridedex.voicerecorder.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.core.transcription.TranscriptionOperation;
import com.pridedex.voicerecorder.ui.views.TranscriptionSwitchView;
import com.pridedex.voicerecorder.ui.views.TranscriptionSwitchView.ModeListener;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import helpers.AppProcessHelper;


public class TranscriptionSettings extends AppCompatActivity
        implements ModeListener, AssetPackStateUpdateListener {

    /**
     * Four pack names: base or tiny, each with an _en variant. updatePacksView treats names ending
     * in _en as English and base names as the accurate variant.
     */
    private final String baseModel = "asset_model_base";
    private final String baseEnModel = "asset_model_base_en";
    private final String tinyModel = "asset_model_tiny";
    private final String tinyEnModel = "asset_model_tiny_en";

    /**
     * Chooses base packs when true and tiny packs when false. It is the inverse of the switch
     * mode.
     */
    private boolean multiSelected = false;

    private MaterialButton multiDownloadButton;
    private MaterialButton englishDownloadButton;

    private AssetPackManager assetPackManager;

    /**
     * Every pack requested in this activity is appended and never removed, so cancelling covers
     * all of them.
     */
    private List pendingModels = new ArrayList<String>();

    private TranscriptionSwitchView switchView;

    private String recordingName;
    private boolean transcribing;
    /**
     * The percentage read from the work's "_PROGRESS" value. It is shown both on the bar and in
     * the formatted text.
     */
    private int progress = 0;

    /**
     * Redraws the transcription panel from the fields that handleWorkInfos last set.
     */
    private void updateProgressView() {
        if (transcribing) {
            findViewById(R.id.transcription_pending).setVisibility(View.VISIBLE);
            findViewById(R.id.transcription_packets_view).setVisibility(View.GONE);
            boolean isCancelRequested = TranscriptionOperation.isCancelRequested();
            // Once a cancel has been requested, the button stays disabled and the text shows the
            // processing title instead of a percentage.
            findViewById(R.id.transcription_cancel_button).setEnabled(!isCancelRequested);

            TextView nameView = findViewById(R.id.transcription_recording_name);
            nameView.setText(recordingName != null ? recordingName : "");

            LinearProgressIndicator progressView = findViewById(R.id.transcription_progress);
            progressView.setProgress(progress);


            TextView progressText = findViewById(R.id.transcription_progress_text);
            progressText.setText(isCancelRequested ? getString(R.string.processing_title) : String.format(getString(R.string.transcription_pending_transcription_progress), progress));
        } else {
            // With no transcription running, the packs area is visible again.
            findViewById(R.id.transcription_pending).setVisibility(View.GONE);
            findViewById(R.id.transcription_packets_view).setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this, true);

        setTitle(getString(R.string.transcription_title));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_install_transcription);

        switchView = findViewById(R.id.switch_container);
        switchView.setListener(this);
        switchView.setAlternate(true);
        // Called directly so that multiSelected and the size labels match the initial mode before
        // any switch change.
        onModeChanged(true);

        englishDownloadButton = findViewById(R.id.english_download_button);
        multiDownloadButton = findViewById(R.id.multi_download_button);

        findViewById(R.id.cancel_button).setOnClickListener(this::onCancelDownload);
        findViewById(R.id.uninstall_button).setOnClickListener(this::onUninstallClick);
        englishDownloadButton.setOnClickListener(this::onEnglishDownloadClick);
        multiDownloadButton.setOnClickListener(this::onMultiDownloadClick);

        findViewById(R.id.transcription_cancel_button).setOnClickListener(this::onTranscriptionCancelClick);

        assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());

        // The observer is tied to this activity's lifecycle, so updates stop when it is destroyed.
        WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData("transcribe-work")
                .observe(this, new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        handleWorkInfos(workInfos);
                    }
                });

        // The first draw shows either the installed pack or the available packs, because no
        // download has been started yet.
        updatePacksView(false, null);

        assetPackManager.registerListener(this);
    }

    @Override
    protected void onDestroy() {
        assetPackManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onModeChanged(boolean mode) {

        // Example: mode true gives multiSelected false, so both buttons fetch tiny packs and both
        // sizes read "70 MB". Mode false selects base packs, shows "130 MB" and reveals both
        // premium labels.
        multiSelected = !mode;

        TextView englishSize = (TextView) findViewById(R.id.english_size);
        englishSize.setText(mode ? "70 MB" : "130 MB");

        TextView multiSize = (TextView) findViewById(R.id.multi_size);
        multiSize.setText(!mode ? "130 MB" : "70 MB");

        findViewById(R.id.premium_multi).setVisibility(mode ? View.GONE : View.VISIBLE);
        findViewById(R.id.premium_english).setVisibility(!mode ? View.VISIBLE : View.GONE);
    }


    private void onEnglishDownloadClick(View e) {
        // Example: with multiSelected true this requests asset_model_base_en; otherwise it
        // requests asset_model_tiny_en.
        String modelId = multiSelected ? baseEnModel : tinyEnModel;
        startDownload(modelId);
    }

    private void onMultiDownloadClick(View e) {
        String modelId = multiSelected ? baseModel : tinyModel;
        startDownload(modelId);
    }

    private void onUninstallClick(View e) {
        String packId = AppProcessHelper.getInstalledModelPack(this);
        // With no installed pack there is nothing to remove. Once removal completes, the view is
        // redrawn whether or not it succeeded.
        if (packId != null) {
            assetPackManager.removePack(packId).addOnCompleteListener((task) -> onUninstallComplete(task));
        }
    }

    private void startDownload(String modelId) {
        List<String> modules = new ArrayList<>();
        modules.add(modelId);
        pendingModels.add(modelId);
        // The downloading panel is shown at once, before the first state update arrives. If a pack
        // is already installed, the installed panel still wins.
        updatePacksView(true, modelId);
        assetPackManager.fetch(modules).addOnCompleteListener((task) -> onDownloadFinished(task));
    }


    private void onDownloadFinished(Task task) {

        // Only failures are handled here. On success, the views move on through onStateUpdate.
        if (!task.isSuccessful()) {

            updatePacksView(false, null);

            String message = "Failed to download: Unknown error";
            if (task.getException() instanceof AssetPackException) {

                AssetPackException e = (AssetPackException) (task.getException());

                // Known error codes map to specific messages. Codes -1, -5 and -13 share the Play
                // Store message, and any other code gets the internal error text.
                switch (e.getErrorCode()) {
                    case -1:
                    case -5:
                    case -13:
                        message = "Play Store not available, make sure that app was installed from the Google Play";
                        break;
                    case -6:
                        message = "Failed to download: Network Error";
                        break;
                    case -10:
                        message = "There is not enough space";
                        break;
                    default:
                        message = "Failed to download: Internal Service Error";
                        break;
                }

            }

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();


        }

    }

    private void onCancelDownload(View view) {
        // Passes every pack requested so far, not only the latest one.
        assetPackManager.cancel(pendingModels);
    }

    private void onUninstallComplete(Task task) {
        updatePacksView(false, null);
    }

    /**
     * Panel priority is installed, then downloading, then available. So while any of the four
     * packs has a location, the download state is ignored.
     */
    private void updatePacksView(boolean downloading, String packId) {
        final boolean hasBase = assetPackManager.getPackLocation(baseModel) != null;
        final boolean hasBaseEn = assetPackManager.getPackLocation(baseEnModel) != null;
        final boolean hasTiny = assetPackManager.getPackLocation(tinyModel) != null;
        final boolean hasTinyEn = assetPackManager.getPackLocation(tinyEnModel) != null;

        boolean installed = hasBase || hasBaseEn || hasTiny || hasTinyEn;

        if (installed) {
            findViewById(R.id.available_packs).setVisibility(View.GONE);
            findViewById(R.id.downloading_container).setVisibility(View.GONE);
            findViewById(R.id.installed_packets).setVisibility(View.VISIBLE);

            // Example: if only asset_model_base_en is present, the entry shows the English title
            // and description with the accuracy variant. If only asset_model_tiny is present, it
            // shows the multilingual title with the performance variant.
            final boolean isEnglish = hasTinyEn || hasBaseEn;
            final boolean isAccurate = hasBaseEn || hasBase;

            ((ImageView) findViewById(R.id.uninstall_icon)).setImageResource(isEnglish ? R.drawable.auto_fix : R.drawable.symbols);
            ((TextView) findViewById(R.id.uninstall_tittle)).setText(isEnglish ? getString(R.string.transcription_dataset_english_title) : getString(R.string.transcription_dataset_multi_title));
            ((TextView) findViewById(R.id.uninstall_variant)).setText(isAccurate ? getString(R.string.transcription_variant_accuracy) : getString(R.string.transcription_variant_performance));
            ((TextView) findViewById(R.id.uninstall_content)).setText(isEnglish ? getString(R.string.transcription_dataset_english_description) : getString(R.string.transcription_dataset_multi_description));

        } else if (downloading) {

            TextView downloadingName = findViewById(R.id.current_download_name);
            // The label depends on whether the pack id contains "_en". A null id falls back to the
            // multilingual title.
            String sourceName = packId != null && packId.contains("_en") ? getString(R.string.transcription_dataset_english_title) : getString(R.string.transcription_dataset_multi_title);
            downloadingName.setText(sourceName);

            findViewById(R.id.downloading_container).setVisibility(View.VISIBLE);
            findViewById(R.id.available_packs).setVisibility(View.GONE);
            findViewById(R.id.installed_packets).setVisibility(View.GONE);

            TextView status = findViewById(R.id.download_status);
            status.setText(getString(R.string.transcription_install_status_downloading));
        } else {

            findViewById(R.id.downloading_container).setVisibility(View.GONE);
            findViewById(R.id.available_packs).setVisibility(View.VISIBLE);
            findViewById(R.id.installed_packets).setVisibility(View.GONE);

        }

    }

    private void onTranscriptionCancelClick(View e) {
        WorkManager manager = WorkManager.getInstance(this);
        // Queries by the tag "transcribe", while cancelling targets the unique name
        // "transcribe-work". get() waits for the query result.
        Future<List<WorkInfo>> listFuture = manager.getWorkInfosByTag("transcribe");
        boolean hasPending = false;

        try {
            List<WorkInfo> workInfoList = listFuture.get();
            // any enqueued work in the list counts
            for (WorkInfo info : workInfoList) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    hasPending = true;
                }
            }

        } catch (Exception ignored) {

        }

        if (hasPending) {
            // Work that is still queued can be dropped through WorkManager as it stands.
            manager.cancelUniqueWork("transcribe-work");
        } else {
            // Running work is asked to stop through TranscriptionOperation. The UI is switched to
            // the processing state at once, the same state updateProgressView shows once a cancel
            // is requested.
            TranscriptionOperation.requestCancel();
            findViewById(R.id.transcription_cancel_button).setEnabled(false);
            TextView view = findViewById(R.id.transcription_progress_text);
            view.setText(getString(R.string.processing_title));
        }


    }

    private void handleWorkInfos(List<WorkInfo> workInfos) {
        // A null or empty list leaves the fields and the panel unchanged, so the last shown state
        // stays until new work appears.
        final boolean hasWorkInfoObject = workInfos != null && workInfos.size() > 0;
        if (hasWorkInfoObject) {
            // Only the first entry is used. Any state other than RUNNING or ENQUEUED counts as not
            // transcribing.
            WorkInfo first = workInfos.get(0);
            transcribing = first.getState() == WorkInfo.State.RUNNING || first.getState() == WorkInfo.State.ENQUEUED;
            // Reset to 0 when not transcribing; also 0 when the progress has no "_PROGRESS" key.
            progress = transcribing ? first.getProgress().getInt("_PROGRESS", 0) : 0;
            // The recording name is cleared when no job is active, and updateProgressView shows an
            // empty string for null.
            recordingName = transcribing ? first.getProgress().getString("_AUDIO_NAME") : null;
            updateProgressView();
        }

    }

    @Override
    public void onStateUpdate(AssetPackState assetPackState) {

        String packId = assetPackState.name();

        switch (assetPackState.status()) {
            case AssetPackStatus.PENDING: {
                // A pending pack uses the same downloading panel as an active one.
                updatePacksView(true, packId);
                break;
            }
            case AssetPackStatus.DOWNLOADING: {
                updatePacksView(true, packId);
                // Example: 35,000,000 of 70,000,000 bytes gives 50.0, which the cast turns into 50
                // on the circular indicator.
                double progressPercentage = assetPackState.bytesDownloaded() * 100.0 / assetPackState.totalBytesToDownload();

                CircularProgressIndicator progressIndicator = findViewById(R.id.download_progress);

                progressIndicator.setProgress((int)progressPercentage);
                break;
            }
            case AssetPackStatus.FAILED: {
                updatePacksView(false, null);
                Toast.makeText(this, "Failed to download: Unknown error", Toast.LENGTH_LONG).show();
                break;
            }
            // Logs the downloaded pack name, then falls through with no break, so completion also
            // redraws the panels like a cancel or removal. Because the pack now has a location,
            // that redraw shows the installed panel.
            case AssetPackStatus.COMPLETED: {

                Bundle bundle = new Bundle();
                bundle.putString("model_name", packId);
                FirebaseAnalytics.getInstance(this).logEvent("model_downloaded", bundle);
            }
            case AssetPackStatus.CANCELED:
            case AssetPackStatus.NOT_INSTALLED:
            {
                updatePacksView(false, null);
                break;
            }
            case AssetPackStatus.WAITING_FOR_WIFI: {
                // The status text is set after updatePacksView, because that call writes the
                // downloading status into the same view and would otherwise overwrite it.
                updatePacksView(true, packId);
                TextView text = findViewById(R.id.download_status);
                text.setText("Waiting for WiFi connection");
            }
        }

    }
}
