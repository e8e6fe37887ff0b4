/*
 * Keeps the Google Drive backup link in the "_GOOGLE_DRIVE_PREFERENCES" file and builds the Drive
 * client and DriveUploader from it. saveAccount stores a signed-in account and sets the enabled
 * flag. isAccountLinked needs both that flag and an account name, and initDrive builds the client
 * once, and only when linked. checkFolderExists then finds, creates or verifies the "Recordings"
 * folder and keeps its id in the preferences. Static helpers read the same file given only a
 * Context, and the auto-upload and Wi-Fi setters also cancel or reschedule the upload worker.
 */
package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.pridedex.voicerecorder.sync.DriveSyncDatabase;
import com.pridedex.voicerecorder.sync.DriveUploadWorker;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class sets up and manages the Google Drive integration that allows users to backup their files
 * to a personal Google Drive account.
 */
public class GoogleDriveManager {
    private final String autoUploadKey = "_AUTOMATIC_UPLOAD_ENABLED";
    private final String accountIdKey = "_PREFERENCE_ACCOUNT_ID";
    private final String accountNameKey = "_PREFERENCE_ACCOUNT_NAME_V2";
    private final String accountTypeKey = "_PREFERENCE_ACCOUNT_TYPE";
    private final String personalEmailKey = "_PREFERENCE_PERSONAL_EMAIL_V2";
    private final String personalNameKey = "_PREFERENCE_PERSONAL_NAME_V2";
    private final String personalPhotoKey = "_PREFERENCE_PERSONAL_PHOTO";
    private final String folderIdKey = "_FOLDER_ID";
    private final String rootUrlKey = "_DRIVE_ROOT_URL";

    /**
     * SharedPreferences used to store Google Drive-related connection settings.
     */
    private final SharedPreferences preferences;

    private final Context context;

    private Drive drive = null;

    private final Executor executor = Executors.newSingleThreadExecutor();

    private DriveUploader uploader;

    public GoogleDriveManager(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Always returns true; a failed request instead surfaces as an IOException from the uploader.
     */
    private boolean createFolder() throws IOException
    {
        String folderId = uploader.createFolder("Recordings");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(folderIdKey, folderId);
        editor.apply();
        
        return true;
    }

    public static boolean isDriveEnabled(Context context)
    {
        // Reads the same file as instances of this class, so other components can check the flag
        // without building a manager.
        SharedPreferences preferences = context.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", Context.MODE_MULTI_PROCESS);

        return preferences.getBoolean("_IS_ENABLED_V2", false);
    }

    private boolean findOrCreateFolder() throws IOException
    {
        // findFolder orders results by modified time, newest first, so when several "Recordings"
        // folders exist the most recent one is used. Its id is saved in both branches, so later
        // checks skip the search.
        String folderId = uploader.findFolder("Recordings");
        if(folderId == null) {
            return createFolder();
        }
        else
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(folderIdKey, folderId);
            editor.apply();
        }

        return true;
    }

    /**
     * AccountAvatarCache sets this in drive mode after it writes the avatar file; disconnect
     * resets it to false.
     */
    public static void markPhotoCached(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("_PREFERENCE_CACHED_PHOTO",true);
        editor.apply();
    }

    public static boolean isSyncWifiOnly(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", Context.MODE_MULTI_PROCESS);
        // Defaults to true when the key has never been set, the same default isWifiOnly uses.
        return preferences.getBoolean("_SYNC_ONLY_OVER_WIFI", true);
    }

    public static boolean isPhotoCached(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("_GOOGLE_DRIVE_PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getBoolean("_PREFERENCE_CACHED_PHOTO",false);
    }

    /**
     * Creates a 'Drive' instance for querying Google Drive.
     */
    public void initDrive()
    {
        // Returning early once a Drive exists means the client and uploader are built only once
        // per instance. Until this runs with a linked account, drive and uploader stay null.
        if(!isAccountLinked() || drive != null)
            return;

        // The drive.file scope limits the credential to files the app created or was given.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        String accountName = preferences.getString(accountNameKey, null);

        if(accountName == null)
            Log.e(getClass().getName(), "Invalid account name");

        credential.setSelectedAccountName(accountName);

        // The Drive server is reached at the root URL the settings hold (a replacement on this
        // machine in tests), else at Google's.
        drive = new Drive.Builder(new NetHttpTransport(),
                new GsonFactory(), credential)
                .setRootUrl(preferences.getString(rootUrlKey, Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Voice Recorder")
                .build();

        try {
            this.uploader = new DriveUploader(drive);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void disconnect() {
        SharedPreferences.Editor editor = preferences.edit();

        // Clearing the account name and the enabled flag makes isAccountLinked return false. The
        // folder id and root URL stay stored, and the display strings fall back to generic Google
        // Drive text.
        editor.putString(accountNameKey, null);
        editor.putString(accountTypeKey, null);
        editor.putString(personalEmailKey, "Connected to Google Drive");
        editor.putString(personalNameKey, "Google Drive");
        editor.putString(personalPhotoKey, null);
        editor.putBoolean(autoUploadKey, true);
        editor.putBoolean("_IS_ENABLED_V2", false);
        editor.putBoolean("_PREFERENCE_CACHED_PHOTO", false);
        editor.apply();
    }

    public GoogleAccountCredential createCredential() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        // Unlike initDrive, this builds a credential even when no account is linked, and the
        // account name is then null.
        credential.setSelectedAccountName(preferences.getString(accountNameKey, null));

        return credential;
    }

    public String getFolderId() {
        return preferences.getString(folderIdKey, null);
    }

    public String getPersonalName() {
        return preferences.getString(personalNameKey,"Google Drive");
    }

    public String getPersonalPhoto() {
        return preferences.getString(personalPhotoKey, null);
    }

    /**
     * This is null until initDrive has built a client for a linked account.
     */
    public DriveUploader getUploader() {
        return uploader;
    }

    public Boolean checkFolderExists()
    {
        String folderId = preferences.getString(folderIdKey,null);

        try
        {
            // With no stored id, the folder is searched for or created, which needs initDrive to
            // have run first. Otherwise the stored id is checked with a metadata request. Any
            // failure, including an unknown id or a null drive, is printed and returned as false.
            if(folderId == null)
                return findOrCreateFolder();

            // Retrieve the metadata for a file.
            File file = drive.files().get(folderId).execute();

            return file != null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean isAutoUpload() {
        return preferences.getBoolean(autoUploadKey, true);
    }

    public boolean isAccountLinked()
    {
        // For example, a saved account followed by disconnect leaves the flag false, so this
        // returns false at the first check.
        boolean enabled = preferences.getBoolean("_IS_ENABLED_V2", false);
        if(!enabled)
            return false;

        String accountName = preferences.getString(accountNameKey, null);

        return accountName != null;
    }

    public void setAutoUpload(boolean autoUpload) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(autoUploadKey, autoUpload);
        editor.apply();

        // Only turning auto upload off has side effects: it drops the sync table and cancels the
        // upload worker. Turning it on schedules nothing here.
        if(!autoUpload) {
            DriveSyncDatabase.getInstance(context).dropTable();
            DriveUploadWorker.cancelUpload(context);
        }
    }

    public void setSyncWifiOnly(boolean wifiOnly) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("_SYNC_ONLY_OVER_WIFI", wifiOnly);
        editor.apply();

        // apply updates the in-memory preferences at once, so work rescheduled in this process
        // sees the new value before it reaches disk.
        DriveUploadWorker.rescheduleIfPending(context);
    }

    public void saveAccount(GoogleSignInAccount sign_in_account) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("_IS_ENABLED_V2", true);
        editor.putString(accountIdKey, sign_in_account.getId());

        String name = sign_in_account.getAccount().name;
        String type = sign_in_account.getAccount().type;

        // Linking always turns auto upload back on. A missing photo URL is stored as null, which
        // getPersonalPhoto then returns.
        editor.putBoolean(autoUploadKey, true);
        editor.putString(accountNameKey, name);
        editor.putString(accountTypeKey, type);
        editor.putString(personalEmailKey, sign_in_account.getEmail());
        editor.putString(personalNameKey, sign_in_account.getDisplayName());
        editor.putString(personalPhotoKey, sign_in_account.getPhotoUrl() != null ? sign_in_account.getPhotoUrl().toString() : null);
        editor.apply();
    }

    public boolean isWifiOnly() {
        return preferences.getBoolean("_SYNC_ONLY_OVER_WIFI", true);
    }
}
