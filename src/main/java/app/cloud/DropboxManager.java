/*
 * Wraps a Dropbox client built from an access token that is either read from the
 * "VOICE_RECORDER_PREFERENCE" file or passed in, and runs the account lookup and the file upload
 * as AsyncTasks. The token decides everything: isLinked checks only the token, initClient builds a
 * client only when the token is non-null, and uploadFile returns early without one. Account
 * details fetched from Dropbox are written back into the same preferences, and unlink clears the
 * token in memory and in storage.
 */
package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxManager {
    private DbxClientV2 client;
    private String accessToken = null;
    private SharedPreferences preferences;

    public DropboxManager(Context context) {
        preferences = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
        // The token must be loaded before initClient runs; with no stored token, client stays
        // null.
        loadAccessToken();
        initClient();

    }

    public void initClient() {
        String PROJECT_NAME = "VoiceRecorder/2.0";

        // Auto-retry lets the SDK repeat some failed requests itself before an exception reaches a
        // task.
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(PROJECT_NAME).withAutoRetryEnabled().build();
        if(accessToken != null)
           client = new DbxClientV2(requestConfig, accessToken);
    }

    public DropboxManager(Context context, String accessToken)
    {
        preferences = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);

        this.accessToken = accessToken;
        initClient();
    }

    public boolean isLinked(){
        return accessToken != null;
    }

    public String loadAccessToken()
    {
        return accessToken = preferences.getString("CCESS_TOKEN_PREF", null);
    }

    public void fetchAccountInfo() {
        new AccountInfoTask().execute();
    }

    private class AccountInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A manager with no token never built a client, so the task ends without a network
            // call. A later failure is only printed and leaves the stored values unchanged.
            if (client == null)
                return null;
            if (isLinked()) {
                try {
                    // Retrieve the corresponding Dropbox Account information to put
                    // into Android preferences
                    FullAccount account = client.users().getCurrentAccount();

                    SharedPreferences.Editor editor = preferences.edit();
                    // apply writes asynchronously, so code that reads these keys right after the
                    // task may still see the old values.
                    editor.putString("_DROPBOX_PREFERENCE_PERSONAL_EMAIL", account.getEmail());
                    editor.putString("_DROPBOX_PREFERENCE_PERSONAL_NAME", account.getName().getDisplayName());
                    editor.putString("_DROPBOX_PREFERENCE_PERSONAL_PHOTO", account.getProfilePhotoUrl());
                    editor.apply();

                } catch (DbxException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

    }

    public void uploadFile(File file) {
        if(!isLinked())
            return;

        new UploadFileTask(file).execute();
    }


    private class UploadFileTask extends AsyncTask<String, Void, String> {
        private File file;

        public UploadFileTask(File file) {
            this.file = file;
        }

        private void onUploadProgress() {

        }

        @Override
        protected String doInBackground(String... str) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                // Every file goes into /Records under its local name. With WriteMode.ADD and
                // autorename, a name that already exists produces a renamed copy instead of an
                // overwrite.
                String destination = "/Records/" + file.getName();

                client.files()
                        .uploadBuilder(destination)
                        .withMode(WriteMode.ADD)
                        .withAutorename(true)
                        .uploadAndFinish(fileInputStream);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally {
                // The stream is closed whether or not the upload failed; a close error is ignored
                // because the task returns null either way.
                if(fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return null;
        }

        private void onUploaded() {

        }

        @Override
        protected void onPostExecute(String s) {
            onUploaded();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onUploadProgress();
        }
    }

    public void unlink() {
        // isLinked reports false at once from this field, while the preference changes below are
        // written asynchronously.
        accessToken = null;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("_DROPBOX_PREFERENCE_CACHED_PHOTO",false);
        editor.putString("_DROPBOX_PREFERENCE_PERSONAL_PHOTO",null);
        editor.putString("CCESS_TOKEN_PREF",null);

        editor.apply();
    }
}
