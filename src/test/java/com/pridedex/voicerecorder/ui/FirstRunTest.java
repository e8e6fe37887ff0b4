package com.pridedex.voicerecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.StartApp;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void aFreshInstallOpensTheIntroWhoseThemeAndContinueReachTheList() throws Exception {
        MainActivity main = StartApp.launch(intro -> intro.findViewById(R.id.dark_theme).performClick());

        assertTrue(Utils.isDarkTheme(main));
        assertEquals(2, main.state);
    }
}
