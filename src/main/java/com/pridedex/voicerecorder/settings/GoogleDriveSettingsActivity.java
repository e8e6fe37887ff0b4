/*
 * Lets the user link a Google account so new recordings are uploaded to Drive, and shows or
 * changes the sync settings. The turn-on button runs startSignIn, which asks for Drive file
 * access; the result comes back through onActivityResult to onAccountReceived, which saves the
 * account and shows the settings pane. The turn-off button asks for confirmation, then signs out,
 * disconnects and shows the enable pane again. refreshScreen picks which pane is visible and fills
 * it from the saved GoogleDriveManager state. The pending count is read from DriveSyncDatabase on
 * a worker thread.
 */
package com.pridedex.voicerecorder.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.sync.DriveSyncDatabase;
import com.pridedex.voicerecorder.sync.DriveUploadWorker;
import com.pridedex.voicerecorder.ui.views.CircularImageView;
import com.pridedex.voicerecorder.utils.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cloud.AccountAvatarCache;
import app.cloud.GoogleDriveManager;
import app.ui.DialogBuilder;

public class GoogleDriveSettingsActivity extends AppCompatActivity {

    /**
     * Request code for the Play services error dialog; onActivityResult swallows results carrying
     * it instead of passing them to super.
     */
    private final int settingsRequestCode = 1;
    /**
     * Request code that marks a result as coming from the sign-in screen.
     */
    private final int signInRequestCode = 1001;
    /**
     * Built in onCreate only when Drive is already enabled, and rebuilt by startSignIn; signOut
     * relies on one of these having run.
     */
    private GoogleSignInClient signInClient;

    private CircularImageView avatarView;
    private SwitchCompat wifiOptionSwitch;
    private AppCompatButton button;
    private GoogleDriveManager prefs;
    private TextView headerTitle, recordingsToSyncText, recordingsCountText;

    /**
     * Turns the saved photo string into a Uri; when there is one, AccountAvatarCache hands back a
     * path p that loadAvatar decodes, otherwise the placeholder drawable is shown. Any exception
     * is only printed.
     */
    public void loadSavedAvatar(){
        try {
            String d = prefs.getPersonalPhoto();
            Uri uri = d != null ? Uri.parse(d) : null;

            if (uri != null){
                AccountAvatarCache avatarCache = new AccountAvatarCache(this, true);

                avatarCache.loadAvatar(uri, p->{
                    loadAvatar(p);
                });
            }else{
                avatarView.setImageResource(R.drawable.photo);
            }

        }catch (Exception e){e.printStackTrace();}
    }

    public void startSignIn(){
        //Set up sign-in with Drive scopes
        final int resultCode =GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // When Play services are missing or unusable, only the platform error dialog is shown and
        // sign-in does not start.
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this, resultCode, settingsRequestCode);
        }else{
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestScopes(new Scope(Scopes.DRIVE_FILE)) //Get file level permission on drive. Can only access files created by the app.
                    .build();

            signInClient = GoogleSignIn.getClient(this, signInOptions);
            // The chosen account comes back through onActivityResult under signInRequestCode.
            startActivityForResult(signInClient.getSignInIntent(), signInRequestCode);
        }
    }

    public void signOut(){
        signInClient.signOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //On Sign In Result
        if(requestCode == signInRequestCode){
            // Only a successful sign-in reaches onAccountReceived; a cancelled or failed sign-in
            // leaves the screen unchanged.
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(this::onAccountReceived);
        }else if(requestCode != settingsRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated views use it.
        Utils.applyTheme(this, false);

        setContentView(R.layout.activity_drive_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = new GoogleDriveManager(this);

        // Builds a client up front when Drive is already enabled, so turning sync off can call
        // signOut without a new sign-in in this session.
        if (GoogleDriveManager.isDriveEnabled(this)) {

            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            signInClient = GoogleSignIn.getClient(this, signInOptions);
        }

        headerTitle = findViewById(R.id.header_title);
        avatarView = findViewById(R.id.avatar_circular);
        recordingsToSyncText = findViewById(R.id.recordings_to_sync_text);
        recordingsCountText = findViewById(R.id.recordings_to_sync_count);
        button = findViewById(R.id.sync_now_button);
        wifiOptionSwitch = findViewById(R.id.wifi_option_switch);

        TextView secondHeader = findViewById(R.id.second_header);
        secondHeader.setText(Html.fromHtml("All new recordings will be uploaded to <font color=\"#E53935\"><b>Recordings</b></font> Drive folder."));

        findViewById(R.id.turn_on_button).setOnClickListener(turnOnListener);
        findViewById(R.id.turn_off_button).setOnClickListener(turnOffListener);
        findViewById(R.id.sync_now_button).setOnClickListener(syncNowListener);
        wifiOptionSwitch.setOnCheckedChangeListener(wifiOptionListener);

        // The settings pane shows when an account is linked; sync counts as enabled only when auto
        // upload is also on.
        refreshScreen(prefs.isAccountLinked(), prefs.isAccountLinked() && prefs.isAutoUpload());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves like the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * showSettings picks the pane and enableSync picks the content. For example, a linked account
     * with auto upload off gets an "Enable" button and the disabled text, and a tap on that button
     * goes through the auto-upload-off path of onSyncNowClicked.
     */
    private void refreshScreen(boolean showSettings, boolean enableSync){
        View enableScreen = findViewById(R.id.enable_screen);
        View settingsScreen = findViewById(R.id.settings_screen);

        if (showSettings){
            loadSavedAvatar();
            wifiOptionSwitch.setChecked(prefs.isWifiOnly());

            button.setVisibility(enableSync?View.INVISIBLE: View.VISIBLE);
            if (enableSync){
                button.setText("Sync Now");
                recordingsToSyncText.setText(getString(R.string.recordings_in_queue));
                // The count arrives later from a worker thread; showPendingCount then sets the
                // text and whether the button is visible.
                refreshPendingCount();
            }else {

                recordingsCountText.setText("");
                recordingsToSyncText.setText(getString(R.string.automatic_sync_disabled));
                button.setEnabled(true);
                button.setText("Enable");
            }

            headerTitle.setText(prefs.getPersonalName());
            avatarView.setImageResource(R.drawable.photo);
        }else{
            headerTitle.setText(getString(R.string.google_drive));
            avatarView.setImageResource(R.drawable.photo);
        }

        // Exactly one of the two panes is visible at a time.
        enableScreen.setVisibility(showSettings?View.GONE:View.VISIBLE);
        settingsScreen.setVisibility(showSettings?View.VISIBLE:View.GONE);
    }


    private void showDisableDialog() {
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.folder_drive_dark);
        // Tints the folder icon with the theme's colorOnBackground so that it matches light and
        // dark themes.
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, Utils.getThemeResourceId(this, R.attr.colorOnBackground)));

        DialogBuilder builder = DialogBuilder.createDestructiveText(this, getString(R.string.disable_drive_sync_dialog), null);
        builder.setNegativeButtonRes(android.R.string.cancel);
        // Only the positive button goes on to onDisableConfirmed; cancel just closes the dialog.
        builder.setPositiveButtonTextAndListener(getString(android.R.string.yes), this::onDisableConfirmed);
        builder.show();
    }

    /**
     * Saves the account, prepares Drive through prefs, then shows the settings pane with sync on.
     */
    private void enableSyncForAccount(GoogleSignInAccount account) {
        prefs.saveAccount(account);
        prefs.initDrive();
        refreshScreen(true, true);
    }

    /**
     * Counts every row in the queue table, whatever its status. It does database work, so it runs
     * off the main thread.
     */
    private Integer countPendingRecordings() {
        DriveSyncDatabase databaseHelper = DriveSyncDatabase.getInstance(this);
        return databaseHelper.getAllItems().size();
    }

    private void refreshPendingCount() {
        ExecutorService e = Executors.newSingleThreadExecutor();
        // Tasks.call runs the count on the executor; the success listener, added without an
        // executor, runs on the main thread, so showPendingCount can touch views.
        Tasks.call(e, this::countPendingRecordings)
                .addOnSuccessListener(this::showPendingCount);
        // shutdown lets the task already submitted finish, then frees the single thread.
        e.shutdown();
    }

    /**
     * For example, a count of 3 shows "3" and a visible button, while 0 hides the button because
     * there is nothing to sync.
     */
    private void showPendingCount(Integer pendingCount) {
        recordingsCountText.setText(pendingCount + "");
        button.setVisibility(pendingCount == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void loadAvatar(String p){
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(p);
            // The cache callback may arrive off the main thread, so setting the bitmap is posted
            // to the view's thread.
            avatarView.post(()->showAvatarBitmap(bitmap));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showAvatarBitmap(Bitmap bitmap){
        avatarView.setImageBitmap(bitmap);
    }



    /**
     * Signs out of Google, clears the saved Drive link, then shows the enable pane.
     */
    private void onDisableConfirmed(DialogInterface d, int i) {
        signOut();
        prefs.disconnect();
        refreshScreen(false, false);
    }

    private void onAccountReceived(GoogleSignInAccount account) {
        enableSyncForAccount(account);
    }

    private void onSyncNowClicked(View v){
        // Ignored when no account is linked.
        if (!prefs.isAccountLinked()) return;
        boolean autoUpload = prefs.isAutoUpload();
        // With auto upload on, this starts the upload worker at once and marks the button as busy.
        // Otherwise it turns auto upload on and redraws the pane, so the button becomes "Sync
        // Now".
        if (autoUpload){
            DriveUploadWorker.scheduleUploadNow(getApplicationContext());
            ((AppCompatButton)v).setText("Syncing...");
            v.setEnabled(false);
        }else{
            prefs.setAutoUpload(true);
            ((AppCompatButton)v).setText("Sync Now");
            refreshScreen(true, true);
        }
    }

    private void onWifiOptionChanged(CompoundButton buttonView, boolean isChecked) {
        // The saved choice is read by DriveUploadWorker.scheduleUpload the next time an upload is
        // scheduled.
        prefs.setSyncWifiOnly(isChecked);
    }

    private void onTurnOnClicked(View view) {
        startSignIn();
    }

    /**
     * These listeners are created with the instance, before onCreate, and onCreate attaches them
     * to the views.
     */
    private CompoundButton.OnCheckedChangeListener wifiOptionListener = this::onWifiOptionChanged;
    private View.OnClickListener turnOnListener = this::onTurnOnClicked;
    private View.OnClickListener turnOffListener = (v)->showDisableDialog();
    private View.OnClickListener syncNowListener = this::onSyncNowClicked;
}
