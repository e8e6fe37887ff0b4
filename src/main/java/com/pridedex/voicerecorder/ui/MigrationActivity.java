/*
 * The migrate button calls startMigration, which goes on only once permissions are granted, swaps
 * the button for a status box and queues a MigrationTask on a single background thread. The task
 * moves each database recording, then the trash folder, collecting both outcomes in one Bundle
 * sent to analytics. Progress and the final outcome are posted back to the main thread through
 * mainHandler, since views may only be touched there. finishMigration stores both outcomes in
 * AppPreferences before opening MainActivity.
 */
package com.pridedex.voicerecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.license.AppPreferences;
import app.license.MediaIndexer;
import app.license.RecordDatabase;

import app.util2.LocationPermissions;

/**
 * Moves the recordings listed in RecordDatabase, and the files in the SD card's ".deleted"
 * folder, into the app's recordings directory. Logs the outcome to Firebase Analytics, then opens
 * MainActivity.
 */
public class MigrationActivity extends AppCompatActivity {

    /**
     * Passed to the permission check and matched again in onActivityResult and
     * onRequestPermissionsResult.
     */
    private final int requestCode = 101;
    private TextView statusText;
    /**
     * One thread, so queued tasks run one after another; it is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void onMigrateClicked (View btn) {
        this.startMigration();
    }

    private void startMigration () {
        // Without permissions nothing starts; onRequestPermissionsResult calls this again once
        // they are granted.
        if (!LocationPermissions.checkPermissions(this, true, this.requestCode)) {
            return;
        }

        // Hiding the button keeps further clicks from queuing a second task.
        findViewById(R.id.migrate_button).setVisibility(View.GONE);
        findViewById(R.id.migration_status_box).setVisibility(View.VISIBLE);

        MigrationTask task = new MigrationTask(this.getApplicationContext());
        executor.execute(task);
    }

    class MigrationTask implements Runnable {
        private final Context context;
        private final MediaIndexer trashStore;
        private final RecordDatabase recordDao;

        public MigrationTask(Context context) {
            this.context = context;
            this.trashStore = new MediaIndexer(context);
            this.recordDao = RecordDatabase.getInstance(context);
        }

        private void onMigrationComplete (boolean trashMigrated, boolean recordsMigrated) {
            MigrationActivity.this.finishMigration(trashMigrated, recordsMigrated);
        }

        private void showProgress (int count) {
            MigrationActivity.this.statusText.setText("Recordings to process: " + count);
        }

        /**
         * Moves each file in the SD card's ".deleted" folder into a ".deleted" folder in the
         * recordings directory, adding "trash_migrated" and "trash_status" to the given bundle. A
         * missing SD card is a failure and an unlistable source folder counts as migrated.
         * Otherwise success needs every rename to work.
         */
        private Bundle migrateTrash (Bundle result) {
            File externalSdCard = Utils.findExternalSdCard();
            File localdirectory = Utils.getRecordingsDir(context);

            if (externalSdCard == null) {
                result.putBoolean("trash_migrated", false);
                result.putString("trash_status", "No Permissions");

                return result;
            }

            File directory = new File(externalSdCard.getAbsolutePath() + "/.deleted");
            File targetDirectory = new File(localdirectory.getAbsolutePath() + "/.deleted");

            // The target folder is created before the source is listed, so it may exist even when
            // there is nothing to move.
            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
            }

            File[] files = directory.listFiles();

            // listFiles returns null when the path is not a readable directory.
            if (files == null) {
                result.putBoolean("trash_migrated", true);
                result.putString("trash_status", "Not Exist");

                return result;
            }

            int faileds = 0;

            for (File file : files) {
                File target = new File(targetDirectory.getAbsolutePath() + "/" + file.getName());
                boolean renamed = false;

                // An exception from renameTo counts as a failed move, the same as a false return.
                try {
                    renamed = file.renameTo(target);
                } catch (Exception ex) {
                    // leave it as it is
                }

                if (!renamed) {
                    faileds++;
                }
            }

            if (faileds == 0) {
                // Also reached with an empty folder; File.delete removes a directory only when it
                // is empty, which holds once every file has moved.
                directory.delete();

                result.putBoolean("trash_migrated", true);
                result.putString("trash_status", "Success");
            } else {
                result.putBoolean("trash_migrated", false);
                result.putString("trash_status", "Failed to move");
            }

            return result;
        }

        /**
         * True means the record needs no more work: moved with its entry updated, or its file
         * already gone. False means a file of that name already sits in the recordings directory
         * and is never overwritten, or the rename failed.
         */
        private boolean migrateRecord (Record record) {
            String originalPath = record.getPath();
            File originalFile = new File(originalPath);
            String originalFileName = record.getFileName();
            // The new path keeps the file name and changes only the directory.
            String newPath = Utils.getRecordingsDir(this.context) + "/" + originalFile.getName();
            File targetFile = new File(newPath);

            if (targetFile.exists()) {
                return false;
            }

            if (!originalFile.exists()) {
                // ignore it.
                return true;
            }

            if (!originalFile.renameTo(targetFile)) {
                return false;
            }

            // Successfully moved the file, so update the metadata.
            this.trashStore.scanMediaFile(originalPath);
            this.recordDao.updatePathAndTitle(originalPath, newPath, record.getFileName());

            return true;
        }

        /**
         * Called on the background thread; the post hands the count to showProgress on the main
         * thread.
         */
        private void reportProgress (int they) {
            MigrationTask self = this;

            MigrationActivity.this.mainHandler.post(() -> {
                self.showProgress(they);
            });
        }

        public void run() {
            List records = RecordDatabase.getInstance(this.context).getAllRecords();
            this.reportProgress(records.size());

            double faileds = 0;

            // Walks from the last record to the first and reports i after each, so the status
            // counts down: five records show 5, then 4, 3, 2, 1 and 0.
            for (int i = records.size() - 1; i >= 0; i--) {
                boolean status = false;

                // An exception while moving one record counts as a failure and does not stop the
                // rest.
                try {
                    status = this.migrateRecord((Record) records.get(i));
                } catch (Exception e) {
                    // do nothing.
                }

                if (!status) {
                    faileds++;
                }

                this.reportProgress(i);
            }

            // Share of records that failed: 1 of 4 gives 0.25. An empty list gives 1, while
            // recordings_migrated is then true since no record failed.
            double recordStatus = records.size() > 0? faileds / records.size() : 1;
            Bundle bundle = new Bundle();
            bundle.putBoolean("recordings_migrated", faileds == 0);
            bundle.putDouble("recordings_status", recordStatus);

            // The trash step adds its keys to the same bundle, so the single analytics event holds
            // both outcomes.
            bundle = this.migrateTrash(bundle);

            // report the migration result to analytics.
            FirebaseAnalytics
                .getInstance(this.context)
                .logEvent("migration_completed", bundle);

            // Read back from the bundle because migrateTrash records its outcome there rather than
            // returning a flag.
            boolean trashMigrated = bundle.getBoolean("trash_migrated");
            boolean recordingsMigrated = faileds == 0;
            MigrationTask self = this;

            // Completion is posted to the main thread because finishMigration starts an activity
            // and finishes this one.
            MigrationActivity.this.mainHandler.post(() -> {
                self.onMigrationComplete(trashMigrated, recordingsMigrated);
            });
        }
    }

    public void finishMigration (boolean trashMigrated, boolean recordsMigrated) {
        AppPreferences prefs = new AppPreferences(this);
        prefs.saveMigrationState(trashMigrated, recordsMigrated);

        String message = "Loading main activity, trash migrated: " + trashMigrated + ", recordings migrated: " + recordsMigrated;

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Finishing removes this screen, so back from MainActivity does not return to it.
        this.finish();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for this request code retries, and startMigration checks permissions again
        // before doing anything.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            this.startMigration();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The storage permission's answer arrives here: granted, the migration starts.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode && LocationPermissions.checkPermissions(this, false, requestCode)) {
            this.startMigration();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);
        setContentView(R.layout.activity_files_migration);
        statusText = findViewById(R.id.migration_status);

        findViewById(R.id.migrate_button).setOnClickListener(this::onMigrateClicked);
    }

    @Override
    protected void onDestroy () {
        // shutdown accepts no new tasks but lets a migration already running finish.
        executor.shutdown();
        super.onDestroy();
    }
}
