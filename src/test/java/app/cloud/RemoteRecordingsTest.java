package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.WorkInfo;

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
        Record record = TestWork.saveRecording(app, "lecture.m4a", audio);
        String uuid = record.summary;

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "remote-upload"));

        // The recording is gone from this device; turning remote recordings on brings it back.
        File file = new File(record.getPath());
        RecordDatabase.getInstance(app).deleteRecording(file.getAbsolutePath());
        assertTrue(file.delete());
        AuthSession.init(app);

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "remote-download-" + uuid));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(manager.hasRecord(uuid));
    }
}
