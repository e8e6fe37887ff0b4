package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.license.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void theIntroSavesTheChosenThemeAndOpensTheMainScreen() throws Exception {
        AppProcess.reset();
        shadowOf(AppProcess.application()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        intro.findViewById(R.id.light_theme).performClick();
        intro.findViewById(R.id.dark_theme).performClick();
        intro.findViewById(R.id.continue_button).performClick();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals("com.pridedex.voicerecorder.ui.MainActivity", next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertTrue(Utils.isDarkTheme(intro));
        assertFalse(new AppPreferences(intro).isFirstLaunch());
    }
}
