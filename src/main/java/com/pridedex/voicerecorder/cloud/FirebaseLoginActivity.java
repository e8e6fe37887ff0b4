/*
 * Email and password screen with three modes sharing one form and one button: sign-in, sign-up and
 * password reset. isSignInMode and isResetMode hold the mode; updateModeUi redraws the form for
 * sign-in or sign-up and leaves reset mode, while onPasswordForgot switches to reset. handleSubmit
 * checks the input and starts the matching FirebaseAuth call, showing a spinner in place of the
 * button text. The completion callbacks restore the button and then finish with RESULT_OK or show
 * a mapped error message. The result starts as RESULT_CANCELED, so leaving any other way reports a
 * cancel.
 */
package com.pridedex.voicerecorder.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseLoginActivity extends AppCompatActivity {

    /**
     * isResetMode is checked first in handleSubmit, so while it is set the sign-in or sign-up
     * choice is ignored.
     */
    boolean isSignInMode = true, isResetMode = false;
    /**
     * Taken when the activity object is constructed, before onCreate runs.
     */
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Assigned in onCreate; every method that shows an error relies on onCreate having run.
     */
    private TextView errorText;

    /**
     * Checks the exception types in order, and the first match wins. Any other type, or a null
     * exception, gets the generic message because instanceof is false for null.
     */
    private String mapAuthError(Exception e) {

        if (e instanceof FirebaseAuthInvalidCredentialsException)
            return "The password is invalid";

        if (e instanceof FirebaseAuthInvalidUserException)
            return "There is no user record corresponding to this identifier. The user may have been deleted.";

        if (e instanceof FirebaseNetworkException)
            return "Internet connection error";

        if (e instanceof FirebaseTooManyRequestsException)
            return "Requests blocked due to unusual activity. Try again later.";

        if (e instanceof FirebaseAuthUserCollisionException)
            return "The email address is already in use by another account.";

        return "Error occurred. Try again later.";
    }

    private void finishWithSuccess(FirebaseUser user) {

        // The result must be set before finish() for the caller to receive RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Checks run in a fixed order. The email is checked in every mode, and reset mode needs
     * nothing more. The password must be at least 8 characters, and only sign-up compares it with
     * the confirmation. For example, sign-up with "abc12345" and "abc12346" passes the length
     * check but fails the match.
     */
    private void handleSubmit(View view) {

        String email = ((EditText)findViewById(R.id.email)).getText().toString();
        String password = ((EditText)findViewById(R.id.password)).getText().toString();
        String confirm = ((EditText)findViewById(R.id.confirm)).getText().toString();

        // Clears the previous error so a new attempt starts from a clean form.
        errorText.setVisibility(View.GONE);

        if (!isValidEmail(email)) {

            errorText.setVisibility(View.VISIBLE);
            errorText.setText("The email is invalid");
            return;
        }

        if (isResetMode) {

            sendPasswordReset(email);
            return;
        }

        if (!isValidPassword(password)) {

            errorText.setVisibility(View.VISIBLE);
            errorText.setText("Password must be at least 8 characters");
            return;
        }

        if (isSignInMode) {

            signInWithEmail(email,  password);
        } else { //sign up

            if (!password.equals(confirm)) {

                errorText.setVisibility(View.VISIBLE);
                errorText.setText("The passwords entered do not match");
                return;
            }

            signUpWithEmail(email, password);
        }
    }

    /**
     * Restores the button label that signInWithEmail cleared and hides the spinner before it shows
     * the outcome.
     */
    private void onSignInComplete(Task task) {

        ((MaterialButton)findViewById(R.id.login_btn)).setText(getString(R.string.sign_in_button));
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);

        if (task.isSuccessful()) {

            finishWithSuccess(auth.getCurrentUser());
        } else {

            // The text is set before the view is shown, so the old message never flashes.
            errorText.setText(mapAuthError(task.getException()));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void onSignUpComplete(Task task) {

        ((MaterialButton)findViewById(R.id.login_btn)).setText(getString(R.string.sign_up_button));
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);

        if (task.isSuccessful()) {

            finishWithSuccess(auth.getCurrentUser());
        } else {

            errorText.setText(mapAuthError(task.getException()));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button text is emptied so the spinner shows in its place. The listener is scoped to this
     * activity, so it is removed when the activity stops and no callback reaches a stopped screen.
     */
    private void signInWithEmail(String email, String password) {

        ((MaterialButton)findViewById(R.id.login_btn)).setText("");
        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

        FirebaseLoginActivity signInActivity = FirebaseLoginActivity.this;

        auth.signInWithEmailAndPassword(email, password)
        .addOnCompleteListener(signInActivity, task -> signInActivity.onSignInComplete(task));
    }

    private void sendPasswordReset(String email) {

        ((MaterialButton)findViewById(R.id.login_btn)).setText("");
        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

        // Only the email is needed; the password fields are hidden in reset mode.
        auth.sendPasswordResetEmail(email)
        .addOnCompleteListener(FirebaseLoginActivity.this, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {

                // Restores the label to a fixed text, whatever the outcome.
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                ((MaterialButton) findViewById(R.id.login_btn)).setText("Send reset password email");

                if (task.isSuccessful()) {

                    ((MaterialButton) findViewById(R.id.login_btn)).setVisibility(View.GONE);
                    Toast.makeText(FirebaseLoginActivity.this, "Password reset link sent to the given email.", Toast.LENGTH_LONG).show();

                    // updateModeUi then shows the login button again and clears isResetMode, so
                    // the screen goes back to the sign-in form after the toast.
                    isSignInMode = true;
                    updateModeUi();
                } else {

                    errorText.setText(mapAuthError(task.getException()));
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void signUpWithEmail(String email, String password) {

        ((MaterialButton)findViewById(R.id.login_btn)).setText("");
        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

        // The listener is scoped to this activity like the sign-in call; onSignUpComplete restores
        // the sign-up label.
        FirebaseLoginActivity signUpActivity = FirebaseLoginActivity.this;

        auth.createUserWithEmailAndPassword(email, password)
        .addOnCompleteListener(signUpActivity, task -> signUpActivity.onSignUpComplete(task));
    }

    public boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile(
            "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$"
        );
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public boolean isValidPassword(String password) {

        // Null-safe; the length counts UTF-16 chars, so "1234567" fails and "12345678" passes.
        return password != null && password.length() >= 8;
    }

    /**
     * Redraws title, button text and the mode-switch texts for the current mode. The confirm field
     * is shown only for sign-up and the forgot-password link only for sign-in. It also undoes
     * everything onPasswordForgot hid and clears both password fields, leaving the email as typed.
     */
    public void updateModeUi() {

        errorText.setVisibility(View.GONE);

        if (isSignInMode) {

            findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_taskeditor_toolbar_confirm).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.login_title)).setText(getString(R.string.login_account_title));
            ((MaterialButton)findViewById(R.id.login_btn)).setText(getString(R.string.sign_in_button));

            ((TextView)findViewById(R.id.change_method_text)).setText(getString(R.string.create_account_hint));
            ((TextView)findViewById(R.id.change_method_button)).setText(getString(R.string.sign_up_button));
        } else {

            findViewById(R.id.forgot_password).setVisibility(View.GONE);
            findViewById(R.id.activity_taskeditor_toolbar_confirm).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.login_title)).setText(getString(R.string.create_account_title));
            ((MaterialButton)findViewById(R.id.login_btn)).setText(getString(R.string.sign_up_button));

            ((TextView)findViewById(R.id.change_method_text)).setText(getString(R.string.already_have_account_hint));
            ((TextView)findViewById(R.id.change_method_button)).setText(getString(R.string.sign_in_button));
        }

        // Any redraw leaves reset mode, so switching modes or a successful reset both return to
        // the normal form.
        isResetMode = false;

        findViewById(R.id.login_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.password_reset_text).setVisibility(View.GONE);
        findViewById(R.id.activity_taskeditor_toolbar_password).setVisibility(View.VISIBLE);
        findViewById(R.id.change_method_container).setVisibility(View.VISIBLE);

        ((EditText)findViewById(R.id.password)).setText("");
        ((EditText)findViewById(R.id.confirm)).setText("");
    }

    public void onChangeMethod(View view) {

        // Flips between sign-in and sign-up; the redraw also clears the typed passwords.
        isSignInMode = !isSignInMode;
        updateModeUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that back, up or any exit without success reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        Utils.applyTheme(this, false);

        this.setContentView(R.layout.activity_firebase_login);

        errorText = ((TextView)findViewById(R.id.login_error_text));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        // The extra defaults to true, so a missing extra opens sign-up and only an explicit false
        // opens sign-in.
        isSignInMode = !intent.getBooleanExtra("MODE_SIGN_UP", true);

        updateModeUi();

        FirebaseLoginActivity activity = FirebaseLoginActivity.this;
        // Every submit goes through handleSubmit, which picks the action from the current mode
        // flags.
        findViewById(R.id.login_btn).setOnClickListener(view -> activity.handleSubmit(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes with the RESULT_CANCELED set in onCreate.
        if (id == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPasswordForgot(View view) {

        // isSignInMode is left as it was; the reset completion and updateModeUi later set the form
        // back.
        isResetMode = true;

        ((TextView)findViewById(R.id.login_title)).setText(getString(R.string.reset_password_title));
        // Hides the view that was clicked, together with the password fields and the mode
        // switcher, so only the email field and the button remain.
        view.setVisibility(View.GONE);
        findViewById(R.id.change_method_container).setVisibility(View.GONE);
        findViewById(R.id.activity_taskeditor_toolbar_password).setVisibility(View.GONE);

        findViewById(R.id.password_reset_text).setVisibility(View.VISIBLE);
        ((MaterialButton)findViewById(R.id.login_btn)).setText(getString(R.string.password_reset_button));
    }
}
