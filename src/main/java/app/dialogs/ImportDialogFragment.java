/*
 * Copies the files behind a list of content URIs into the recordings folder on a background
 * thread, behind a dialog the user cannot cancel, and registers each copied file as a Record.
 * newInstance puts the URIs in the arguments, onCreateDialog reads them into uris, and onStart
 * hands an ImportTask to a single-thread executor. The task posts per-file problems as toasts
 * through the main-thread handler. After the loop it posts finishImport, which refreshes the
 * host's recordings and dismisses the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.license.RecordManager;

import app.util2.UriFiles;

public class ImportDialogFragment extends DialogFragment {
    /**
     * Shut down right after the first task is submitted, so its one thread ends once the import
     * finishes.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw list read in onCreateDialog; run casts it to a list of Uri, so newInstance must be given
     * Uri elements.
     */
    private ArrayList uris;

    public ImportDialogFragment() {
    }

    public static ImportDialogFragment newInstance(ArrayList list) {
        ImportDialogFragment frag = new ImportDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("uri_data", list);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog runs before onStart, so uris is filled before the task reads it.
        uris = getArguments().getParcelableArrayList("uri_data");
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_import_dialog, null, false);
        Dialog dialog = new MaterialAlertDialogBuilder(getActivity())
                .setView(view).setCancelable(false).create();
        // Cancelling is off so the dialog stays until finishImport dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private ImportTask importTask = null;

    /**
     * Compares canonical paths, so a display name with '..' or a link that resolves elsewhere
     * fails; the appended separator keeps a sibling like Recordings2 from matching Recordings. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator)
                    ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the fragment restarts; the field keeps the import from
        // being submitted twice.
        if (importTask == null) {
            importTask = new ImportTask();
            executor.execute(new ImportTask());
            ((ExecutorService) executor).shutdown();
        }
    }

    private class ImportTask implements Runnable {
        /**
         * Taken on the main thread when the task is built; the application context stays usable
         * from the worker even if the fragment detaches.
         */
        private final Context appContext = getContext().getApplicationContext();

        private void showToast(String message) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }

        private void postMessage(String message) {
            mainHandler.post(() -> showToast(message));
        }

        @Override
        public void run() {
            Context ctx = appContext;
            int importCount = 0;
            for (Uri uri : (ArrayList<Uri>) uris) {
                String displayName = app.util2.UriFiles.getDisplayName(ctx, uri);
                File folder = Utils.getRecordingsFolder(ctx, true);
                File file = new File(folder.getAbsolutePath()
                        + File.separator + displayName);
                if (!isInsideFolder(folder, file)) {
                    postMessage("Unable to import " + displayName);
                    continue;
                }
                // An existing file is never overwritten; the URI is skipped with a message.
                if (file.exists()) {
                    postMessage(displayName + " already exists");
                    continue;
                }
                InputStream inputStream = null;
                // Cleared when opening or copying fails so the record step is skipped; the stream
                // is closed in finally either way.
                boolean isSuccess = true;
                try {
                    inputStream = ctx.getContentResolver().openInputStream(uri);
                    try {
                        app.util2.UriFiles.copyToFile(inputStream, file);
                    } catch (IOException copyErr) {
                        isSuccess = false;
                        postMessage("Unable to import " + displayName);
                    }
                } catch (FileNotFoundException err) {
                    isSuccess = false;
                    postMessage(displayName + " does not exist");
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                if (!isSuccess) continue;

                int duration = Utils.getAudioDuration(file);
                String uuid = UUID.randomUUID().toString();
                // Duration is stored as its decimal string, the date is the import time and the id
                // a random UUID.
                Record record = new Record(displayName, System.currentTimeMillis(),
                        duration + "", file.getAbsolutePath(), file.length(), uuid);

                RecordManager.getInstance(ctx).saveRecord(record);
                importCount++;
            }
            // Posted before the completion toast, so the main queue runs the refresh first.
            mainHandler.post(() -> { finishImport(); });
            if (importCount > 0) postMessage("Import completed to the Recordings category");
        }

        private void finishImport() {
            // getActivity is null once the fragment is detached; the cast assumes the host is
            // MainActivity.
            if (getActivity() != null)
                ((MainActivity) getActivity()).refreshRecordings();
            // Posted rather than called directly, and with state loss allowed, since this can run
            // after the host has saved its state.
            mainHandler.post(ImportDialogFragment.this::dismissAllowingStateLoss);
        }
    }
}
