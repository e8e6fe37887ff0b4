package com.pridedex.voicerecorder.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;

import androidx.work.WorkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.TestWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Random;

import app.cloud.GoogleDriveManager;
import drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriveBackupTest.AccountToken.class)
public class DriveBackupTest {
    private Application app;
    private DriveServer server;

    /** The host has no Play services to hand out the account's token: the test does. */
    @Implements(GoogleAccountCredential.class)
    public static class AccountToken {
        @Implementation
        protected String getToken() {
            return "token-of-ann";
        }
    }

    @Before
    public void setUp() throws Exception {
        app = AppProcess.application();
        TestWork.init(app);
        AppProcess.start();
        server = new DriveServer();
        app.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("_DRIVE_ROOT_URL", server.getRootUrl()).apply();
        new GoogleDriveManager(app).saveAccount(GoogleSignInAccount.fromAccount(new Account("ann@example.com", "com.google")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewRecordingReachesDriveInChunksAndLeavesTheQueue() throws Exception {
        byte[] audio = new byte[5 * 1024 * 1024];
        new Random(3).nextBytes(audio);
        TestWork.saveRecording(app, "memo.m4a", audio);
        assertEquals(1, DriveSyncDatabase.getInstance(app).getAllItems().size());

        assertEquals(WorkInfo.State.SUCCEEDED, TestWork.run(app, "sync-drive"));

        assertArrayEquals(audio, server.content("memo.m4a"));
        assertEquals(3, server.requests().stream().filter(r -> r.equals("PUT /upload/drive/v3/files")).count());
        assertTrue(DriveSyncDatabase.getInstance(app).getAllItems().isEmpty());
    }
}
