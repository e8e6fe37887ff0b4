/*
 * Account screen that switches between signed-in and signed-out layouts and handles Firebase
 * e-mail sign-up, Google One Tap sign-in, sign-out and account deletion. E-mail sign-up runs in
 * FirebaseLoginActivity under request code 1. Google sign-in flows from beginSignIn to
 * launchSignInIntent (request code 2), then onActivityResult, linkCredential and
 * onCredentialLinked. The currentUser field is the shared state: successful auth results refresh
 * it, sign-out and deletion null it, and each change is followed by updateAccountView. Two
 * switches persist the remote-recording and Wi-Fi-only sync preferences, and the Wi-Fi switch is
 * enabled only while remote recording is on.
 */
package com.pridedex.voicerecorder.ui;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.cloud.FirebaseLoginActivity;
import com.pridedex.voicerecorder.ui.views.CircularImageView;
import com.pridedex.voicerecorder.utils.TextFormatUtils;
import com.pridedex.voicerecorder.utils.Utils;

import app.cloud.AccountAvatarCache;
import app.license.AppPreferences;
import app.ui.DialogBuilder;

public class AccountActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private SignInClient signInClient;
    /**
     * Read from AppPreferences in onCreate before the first updateAccountView call. It decides
     * whether a signed-in user sees pro_label or remote_recording_toggle.
     */
    private boolean isPro = false;
    /**
     * Initialised when the activity object is constructed, so it holds whoever was signed in at
     * that moment. onCreate uses it unchanged, and later auth results overwrite it.
     */
    FirebaseUser currentUser = firebaseAuth.getCurrentUser();
    private AppPreferences preferences;
    private CircularImageView avatarView;

    /**
     * Every view is toggled on isLogin alone, except the pro pair. Example: isLogin true and isPro
     * false shows the e-mail, avatar, account and pro_label views and hides login_container,
     * benefits_text, the remote toggle and its icon. With isLogin true, currentUser is
     * dereferenced, so callers pass true only after setting a non-null currentUser.
     */
    public void updateAccountView(boolean isLogin) {
        int visibleLoggedIn = isLogin ? View.VISIBLE : View.GONE;
        int visibleNotLoggedIn = isLogin ? View.GONE : View.VISIBLE;
        findViewById(R.id.sync_wifi_container).setVisibility(visibleLoggedIn);
        findViewById(R.id.display_email).setVisibility(visibleLoggedIn);
        findViewById(R.id.avatar_circular).setVisibility(visibleLoggedIn);
        findViewById(R.id.account_container).setVisibility(visibleLoggedIn);

        findViewById(R.id.login_container).setVisibility(visibleNotLoggedIn);
        findViewById(R.id.benefits_text).setVisibility(visibleNotLoggedIn);

        findViewById(R.id.pro_label).setVisibility((isLogin && !isPro) ? View.VISIBLE : View.GONE);
        findViewById(R.id.remote_recording_toggle).setVisibility((isLogin && isPro) ? View.VISIBLE : View.GONE);
        findViewById(R.id.remote_recording_icon).setVisibility(isLogin ? View.GONE : View.VISIBLE);

        if (isLogin) {
            ((TextView)findViewById(R.id.display_email)).setText(currentUser.getEmail());
            if (currentUser.getDisplayName() != null) {
                ((TextView)findViewById(R.id.display_name)).setText(currentUser.getDisplayName());
            }

            //Load profile photo from internet
            Uri profileUrl = currentUser.getPhotoUrl();
            if (profileUrl != null) {
                // The photo URL text has its "s96-c" segment replaced by "s192-c" before loading.
                // A URL without that segment is loaded unchanged.
                loadAvatar(Uri.parse(profileUrl.toString().replace("s96-c", "s192-c")));
            }
        } else {
            ((TextView)findViewById(R.id.display_name)).setText(getString(R.string.welcome));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from openEmailSignUp and 2 from launchSignInIntent; any other code
        // is ignored. For code 1, only RESULT_OK changes anything.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    currentUser = firebaseAuth.getCurrentUser();
                    updateAccountView(currentUser != null);
                    Toast.makeText(getApplicationContext(),"Welcome Back " + currentUser.getEmail(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                try {
                    // getSignInCredentialFromIntent throws ApiException when no credential can be
                    // extracted from the returned intent, and that case is reported through
                    // onSignInFailed.
                    SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    // A credential without a Google ID token is ignored, with no message shown.
                    if (idToken != null) {
                        // Got an ID token from Google. Use it to sign in to Firebase.

                        AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                        // The ID token alone, with no access token, becomes the Firebase
                        // credential. linkCredential signs in asynchronously, and the view
                        // refreshes later in onCredentialLinked.
                        linkCredential(firebaseCredential);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    onSignInFailed(e);
                }
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);

        setContentView(R.layout.activity_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        avatarView = findViewById(R.id.avatar_circular);

        // The sign-in client and preferences are created here because the click handlers and
        // switch listeners registered below depend on them.
        signInClient = Identity.getSignInClient(this);
        preferences = new AppPreferences(this);
        isPro = preferences.hasFullAccess();

        TextFormatUtils.formatText(findViewById(R.id.remote_summary_text));
        TextFormatUtils.formatText(findViewById(R.id.privacy));

        boolean isLoggedIn = currentUser != null;
        updateAccountView(isLoggedIn);
        findViewById(R.id.sign_up_email).setOnClickListener(this::openEmailSignUp);
        findViewById(R.id.sign_in_google).setOnClickListener(this::onGoogleSignInClick);
        findViewById(R.id.log_out).setOnClickListener(this::onLogOutClick);
        findViewById(R.id.delete_account).setOnClickListener(this::onDeleteAccountClick);
        // The remote-recording preference gates the Wi-Fi switch. When it is off, the switch is
        // disabled and its container dimmed to 0.6 alpha, the same rule onRemoteRecordingChanged
        // applies.
        boolean isAutoSyncEnabled = preferences.isUseRemoteRecordings();
        findViewById(R.id.sync_only_wifi).setEnabled(isAutoSyncEnabled);
        // The Wi-Fi switch gets its listener before its stored value is restored, so restoring it
        // writes the same value back through onAutoSyncChanged. The remote toggle is set before
        // its listener is attached, so restoring it writes nothing.
        findViewById(R.id.sync_wifi_container).setAlpha(isAutoSyncEnabled ? 1f : 0.6f);
        ((SwitchMaterial)findViewById(R.id.sync_only_wifi)).setOnCheckedChangeListener(this::onAutoSyncChanged);
        ((SwitchMaterial)findViewById(R.id.sync_only_wifi)).setChecked(preferences.isSyncOnlyOverWifi());
        ((SwitchMaterial)findViewById(R.id.remote_recording_toggle)).setChecked(isAutoSyncEnabled);
        ((SwitchMaterial)findViewById(R.id.remote_recording_toggle)).setOnCheckedChangeListener(this::onRemoteRecordingChanged);
    }

    private void openEmailSignUp(View v) {
        Intent signUpIntent = new Intent(getApplicationContext(), FirebaseLoginActivity.class);
        signUpIntent.putExtra("MODE_SIGN_UP", true);
        // The result comes back to onActivityResult under request code 1.
        startActivityForResult(signUpIntent, 1);
    }
    private void onGoogleSignInClick(View v) {
        startGoogleSignIn();
    }

    private void onLogOutClick(View v) {
        signOut();
    }

    private void onDeleteAccountClick(View v) {
        showDeleteAccountDialog();
    }

    /**
     * Stores the sync_only_wifi switch as the Wi-Fi-only sync preference and leaves the
     * remote-recording flag alone.
     */
    private void onAutoSyncChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.setSyncOnlyOverWifi(isChecked);
    }

    /**
     * Persists the remote-recording choice and immediately enables or dims the Wi-Fi-only switch
     * to match, so both controls stay in step.
     */
    private void onRemoteRecordingChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.setUseRemoteRecordings(isChecked);
        findViewById(R.id.sync_wifi_container).setAlpha(isChecked ? 1f : 0.6f);
        findViewById(R.id.sync_only_wifi).setEnabled(isChecked);
    }



    /**
     * Runs on the activity's main thread via the listener registered in linkCredential. A failed
     * sign-in leaves currentUser and the view unchanged and shows no message.
     */
    private void onCredentialLinked(@NonNull Task<AuthResult> task) {
        if (task.isSuccessful()) {
            // Sign in success, update UI with the signed-in user's information
            currentUser = firebaseAuth.getCurrentUser();
            updateAccountView(currentUser != null);
        }
    }

    /**
     * Clears the Firebase session and currentUser, then switches remote recordings off and clears
     * the avatar cache before drawing the signed-out view. deleteAccount repeats the same local
     * steps after a successful deletion.
     */
    private void signOut() {
        firebaseAuth.signOut();
        currentUser = null;
        // Disable remote recording when user log out
        preferences.setUseRemoteRecordings(false);
        new AccountAvatarCache(this, false).clearCache();
        updateAccountView(false);
    }

    // show dialog to delete account
    private void showDeleteAccountDialog() {
        String title = "Delete Account";
        DialogBuilder deleteDialog = DialogBuilder.createWithText(this, title, null);
        // Custom view
        View customView = View.inflate(this, R.layout.dialog_delete_account, null);
        deleteDialog.setCustomView(customView);

        customView.findViewById(R.id.cancel_button).setOnClickListener(v -> deleteDialog.buildDialog().dismiss());
        // listener for enabling delete button
        ((AppCompatCheckBox)customView.findViewById(R.id.checkbox)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean checked = isChecked;
            // Each tick or untick of the confirmation checkbox enables or disables the delete
            // button to match.
            customView.findViewById(R.id.delete_button).setEnabled(checked);
        });
        // The confirmation dialog is dismissed before deletion starts, because deleteAccount shows
        // its own progress dialog.
        customView.findViewById(R.id.delete_button).setOnClickListener(v -> {
            deleteDialog.buildDialog().dismiss();
            deleteAccount();
        });

        deleteDialog.show();
    }

    /**
     * Does nothing without a signed-in Firebase user. Otherwise a non-cancelable progress dialog
     * stays up until the asynchronous delete completes, whatever the outcome.
     */
    private void deleteAccount() {
        if (firebaseAuth.getCurrentUser() == null) {
            return;
        }
        DialogBuilder progressDialog = DialogBuilder.createWithText(this, null,"Processing...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        firebaseAuth.getCurrentUser().delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressDialog.buildDialog().dismiss();
                        if (task.isSuccessful()) {
                            currentUser = null;
                            preferences.setUseRemoteRecordings(false);
                            new AccountAvatarCache(AccountActivity.this, false).clearCache();
                            updateAccountView(false);
                        } else if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
                            // Firebase raises FirebaseAuthRecentLoginRequiredException when the
                            // sign-in is too old to allow deletion. The user is asked to log in
                            // again, and the account and view stay as they were.
                            Toast.makeText(AccountActivity.this, "Recent login is required. We require you to re-login to proceed with the account deletion process.", Toast.LENGTH_LONG).show();
                        } else {
                            // Every other failure gets the generic network message.
                            Toast.makeText(AccountActivity.this, "Failed to delete account. Check network connection.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }




    /**
     * Builds a One Tap request for Google ID tokens. On success the returned pending intent is
     * launched, and on failure the error text is shown as a toast.
     */
    private void startGoogleSignIn() {
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        // Show all accounts, not only the ones previously used to sign in.
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(this, result -> launchSignInIntent(result))
                .addOnFailureListener(this, e -> onSignInFailed(e));
    }
    /**
     * Request code 2 routes the picker's result back to onActivityResult. If the intent cannot be
     * sent, the error is only logged and the user sees nothing.
     */
    private void launchSignInIntent(BeginSignInResult result) {
        try {
            startIntentSenderForResult(
                    result.getPendingIntent().getIntentSender(),
                    2,
                    null,
                    0,
                    0,
                    0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void onSignInFailed(Exception e) {
        Toast.makeText(getApplicationContext(),
                "Failed to sign in: " + e.getLocalizedMessage(),
                Toast.LENGTH_SHORT).show();
    }

    // sign in to Firebase with the Google credential
    private void linkCredential(AuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> onCredentialLinked(task));
    }

    /**
     * A null link shows the bundled photo drawable. Otherwise AccountAvatarCache loads the image
     * and hands decodeAvatar a local file path. Any exception is logged and the avatar keeps its
     * current image.
     */
    private void loadAvatar(Uri photoLink) {
        try {
            if (photoLink != null) {
                AccountAvatarCache helper = new AccountAvatarCache(this, false);
                helper.loadAvatar(photoLink, this::decodeAvatar);

            } else {
                avatarView.setImageResource(R.drawable.photo);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * BitmapFactory.decodeFile returns null for an unreadable file, which clears the image. The
     * bitmap is posted to avatarView so setImageBitmap runs on the UI thread, whichever thread
     * called back.
     */
    private void decodeAvatar(String filepath) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            avatarView.post(() -> setAvatarBitmap(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAvatarBitmap(Bitmap bitmap) {
        avatarView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Up navigation finishes this activity outright.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
