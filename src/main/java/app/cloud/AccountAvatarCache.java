/*
 * Returns a local file path for an account avatar, reusing a copy in the app cache directory when
 * it is flagged as cached and still on disk, and otherwise downloading it on an AsyncTask.
 * driveMode picks both the file name and where the cached flag lives: in the Google Drive settings
 * through GoogleDriveManager, or else under a key in this class's own preferences. loadAvatar
 * chooses between the two paths, and the download task writes the file before setting the flag.
 */
package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AccountAvatarCache {
    private static final String ACCOUNT_AVATAR_FILE_NAME = "account-avatar.bmp";
    private static final String DRIVE_AVATAR_FILE_NAME = "photo.bmp";

    private final boolean driveMode;
    private static String CACHED_PHOTO_KEY = "_INTERNAL_CACHED_PHOTO";
    private Context context;
    private final SharedPreferences preferences;

    public AccountAvatarCache(Context context, boolean driveMode) {
        preferences = context.getSharedPreferences("VOICE_RECORDER_PREFERENCE",Context.MODE_PRIVATE);

        this.context = context;
        this.driveMode = driveMode;
    }

    public void clearCache()
    {
        // In drive mode nothing is cleared here, so the Drive flag and its file both stay.
        if(!driveMode) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(CACHED_PHOTO_KEY, false);
            editor.apply();

            File photoRemote = new File(context.getCacheDir(), ACCOUNT_AVATAR_FILE_NAME);
            photoRemote.delete();
        }
    }

    private class DownloadAvatarTask extends AsyncTask<Void, Void, Void> {
        final Uri url;
        AvatarCallback callback;

        public DownloadAvatarTask(Uri url, AvatarCallback callback)
        {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                java.net.URL url1 = new URL(url.toString());
                HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode; compress then throws, and
                // the catch skips both the flag and the callback.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                File photo = new File(context.getCacheDir(), driveMode ? DRIVE_AVATAR_FILE_NAME : ACCOUNT_AVATAR_FILE_NAME);
                if(!photo.exists())
                    photo.createNewFile();

                FileOutputStream stream = new FileOutputStream(photo);
                bitmap.compress(Bitmap.CompressFormat.PNG,100, stream);
                stream.flush();
                stream.close();

                // The flag is set only after the file has been written and closed, so a set flag
                // follows a complete file.
                if(driveMode) {
                    GoogleDriveManager.markPhotoCached(context);
                }
                else
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(CACHED_PHOTO_KEY, true);
                    editor.apply();
                }

                // This runs on the background thread, so the callback must not touch views
                // directly.
                callback.onAvatarReady(photo.getAbsolutePath());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }
    }

    public interface AvatarCallback {
        void onAvatarReady(String filePath);
    }

    public void loadAvatar(Uri url, AvatarCallback callback) {
        boolean photoCached = driveMode ? GoogleDriveManager.isPhotoCached(context) : preferences.getBoolean(CACHED_PHOTO_KEY,false);
        File photo = new File(context.getCacheDir(), driveMode ? DRIVE_AVATAR_FILE_NAME : ACCOUNT_AVATAR_FILE_NAME);

        // Both checks are needed: the flag alone may point to a file the system removed from the
        // cache directory. On this path the callback runs synchronously on the caller's thread.
        if (photoCached && photo.exists()) {
            callback.onAvatarReady(photo.getAbsolutePath());
        } else {
            new DownloadAvatarTask(url, callback).execute();
        }
    }
}
