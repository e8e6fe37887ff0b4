package com.pridedex.voicerecorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pridedex.voicerecorder.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.license.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LicenseCallbackReceiverTest {

    @Test
    public void theSecretGoesToTheProPackageAndItsSignedResultIsRefused() throws Exception {
        Application app = AppProcess.start();
        LicenseCallbackReceiver receiver = new LicenseCallbackReceiver();

        receiver.onReceive(app, new Intent("com.pridedex.voicerecorder.LICENSE_CALLBACK"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent callback = sent.get(sent.size() - 1);
        assertEquals("com.pridedex.voicerecorderpro", callback.getComponent().getPackageName());
        String secret = callback.getStringExtra("secret");
        assertEquals(secret, new AppPreferences(app).getDataScheme());

        receiver.onReceive(app, new Intent("com.pridedex.voicerecorder.LICENSE_CHECK").putExtra("result", secret + ":pro"));
        assertNull(app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE).getString("DATA_VALUE", null));
        assertFalse(new AppPreferences(app).hasFullAccess());
    }
}
