package com.pridedex.voicerecorder.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    private FirebaseLoginActivity submit(boolean signUp, String email, String password, String confirm) {
        Intent intent = new Intent(AppProcess.application(), FirebaseLoginActivity.class).putExtra("MODE_SIGN_UP", signUp);
        FirebaseLoginActivity activity = Robolectric.buildActivity(FirebaseLoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm)).setText(confirm);
        activity.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signUpThenSignInAndAWrongPasswordIsRefused() {
        FirebaseLoginActivity signUp = submit(true, "ann@example.com", "secret-123", "secret-123");
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        FirebaseAuth.getInstance().signOut();
        FirebaseLoginActivity wrong = submit(false, "ann@example.com", "secret-124", "");
        assertFalse(wrong.isFinishing());
        assertEquals("The password is invalid", ((TextView) wrong.findViewById(R.id.login_error_text)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        FirebaseLoginActivity signIn = submit(false, "ann@example.com", "secret-123", "");
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }
}
