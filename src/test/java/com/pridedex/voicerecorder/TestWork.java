package com.pridedex.voicerecorder;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import app.license.RecordManager;

/**
 * Test support: new recordings, and WorkManager's test driver with workers on a background thread (the workers wait
 * for their transfers, which may not be done on the main thread).
 */
public final class TestWork {

    private TestWork() {
    }

    public static void init(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /** Runs the unique work of this name as if its constraints were met, and waits for its end. */
    public static WorkInfo.State run(Context context, String uniqueName) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        AppProcess.await(() -> !workManager.getWorkInfosForUniqueWork(uniqueName).get().isEmpty());
        WorkInfo work = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        AppProcess.await(() -> workManager.getWorkInfoById(work.getId()).get().getState().isFinished());
        return workManager.getWorkInfoById(work.getId()).get().getState();
    }

    /** A new recording in the recordings folder, saved as the recorder saves it. */
    public static Record saveRecording(Context context, String name, byte[] audio) throws Exception {
        File file = new File(Utils.getRecordingsFolder(context, false), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        Record record = new Record(file.getAbsolutePath(), "audio-" + name);
        record.setDuration(4000);
        RecordManager.getInstance(context).saveRecord(record);
        return record;
    }
}
