package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.TestWork;
import com.pridedex.voicerecorder.model.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteRecordingsTest {
    private Application app;
    private RecordManager manager;

    @Before
    public void setUp() throws Exception {
        app = AppProcess.application();
        TestWork.init(app);
        new AppPreferences(app).setUseRemoteRecordings(true);
        AppProcess.start();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret-123");
        manager = RecordManager.getInstance(app);
        AppProcess.await(() -> !manager.isInitialized());
    }

    @Test
    public void aChangeOfASignedInRecordReachesTheRemoteRecords() throws Exception {
        Record record = TestWork.saveRecording(app, "memo.m4a", new byte[100]);

        manager.setRecordFavorite(record.getPath(), true);
        manager.setRecordName(record.getPath(), "Work");
        manager.setRecordLocation(record.getPath(), "<b>call Bob</b>", "Note");

        DataSnapshot remote = AuthSession.getInstance(app).database.child(record.summary).get().getResult();
        assertEquals("memo.m4a", remote.child("fileName").getValue());
        assertEquals(true, remote.child("favourite").getValue());
        assertEquals("Work", remote.child("category").getValue());
        assertEquals("<b>call Bob</b>", remote.child("description").getValue());
    }

    @Test
    public void anUploadedRecordingIsDownloadedWithTheSameBytes() throws Exception {
        byte[] audio = new byte[600 * 1024];
        new Random(7).nextBytes(audio);
        Record record = uploadedAndGoneHere("lecture.m4a", audio);
        String uuid = record.summary;
        File file = new File(record.getPath());

        // The recording is gone from this device; turning remote recordings on brings it back.
        AuthSession.init(app);

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "remote-download-" + uuid));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(manager.hasRecord(uuid));
    }

    @Test
    public void anUploadThatFailsForAWhileIsRetriedAndThenStored() throws Exception {
        // The storage can't take the object for a while: its folder is in the way.
        File objects = new File(app.getFilesDir(), "firebase-storage/objects");
        objects.getParentFile().mkdirs();
        assertTrue(objects.createNewFile());
        byte[] audio = new byte[1000];
        new Random(5).nextBytes(audio);
        Record record = TestWork.saveRecording(app, "call.m4a", audio);

        assertEquals(WorkInfo.State.ENQUEUED, attempt("remote-upload"));
        assertTrue(objects.delete());
        assertEquals(WorkInfo.State.SUCCEEDED, attempt("remote-upload"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertArrayEquals(audio, Files.readAllBytes(new File(objects, uid + "/" + record.summary + ".bin").toPath()));
    }

    @Test
    public void aDownloadThatFailsForAWhileIsRetriedAndThenDone() throws Exception {
        byte[] audio = new byte[1000];
        new Random(3).nextBytes(audio);
        Record record = uploadedAndGoneHere("call.m4a", audio);
        String uuid = record.summary;
        File file = new File(record.getPath());

        // The storage can't hand the object out for a while.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        File object = new File(app.getFilesDir(), "firebase-storage/objects/" + uid + "/" + uuid + ".bin");
        File away = new File(object.getPath() + ".away");
        assertTrue(object.renameTo(away));
        AuthSession.init(app);
        assertEquals(WorkInfo.State.ENQUEUED, attempt("remote-download-" + uuid));
        assertTrue(away.renameTo(object));
        assertEquals(WorkInfo.State.SUCCEEDED, attempt("remote-download-" + uuid));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(manager.hasRecord(uuid));
    }

    /** A recording saved, uploaded, then removed from this device. */
    private Record uploadedAndGoneHere(String name, byte[] audio) throws Exception {
        Record record = TestWork.saveRecording(app, name, audio);
        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "remote-upload"));
        File file = new File(record.getPath());
        RecordDatabase.getInstance(app).deleteRecording(file.getAbsolutePath());
        assertTrue(file.delete());
        return record;
    }

    /**
     * Runs the unique work of this name once more, as if its constraints were met: the state it is left in, ended or
     * queued again for a retry.
     */
    private WorkInfo.State attempt(String uniqueName) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        AppProcess.await(() -> !workManager.getWorkInfosForUniqueWork(uniqueName).get().isEmpty());
        UUID work = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0).getId();
        int attempts = workManager.getWorkInfoById(work).get().getRunAttemptCount();
        AppProcess.await(() -> {
            WorkInfo info = workManager.getWorkInfoById(work).get();
            if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == attempts) {
                // Until it starts: a retried work is scheduled anew, with its constraints unmet.
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work);
            }
            return info.getState().isFinished() || info.getRunAttemptCount() > attempts && info.getState() == WorkInfo.State.ENQUEUED;
        });
        return workManager.getWorkInfoById(work).get().getState();
    }
}
