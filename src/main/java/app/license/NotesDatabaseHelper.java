/*
 * Owns a SQLite file at schema version 2 with a bookmarks table and a data table holding
 * coordinates, shared through one process-wide instance. A flag in the NotesDatabase preferences
 * marks the store as outdated. Once it is set, both tables are dropped, and the saved flag stops
 * the drop from being repeated after restarts.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

   public class NotesDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "VoiceRecorderBookmarks.db";
    /**
     * Mirrors the IS_OUTDATED preference. It is read in the constructor and set only by
     * markOutdated().
     */
    public boolean markOutdated;
    private SharedPreferences prefs;
    private Context context;
    private static NotesDatabaseHelper instance;

    public static synchronized NotesDatabaseHelper getInstance(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        if (instance == null) instance = new NotesDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    public NotesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 2);
        prefs = context.getSharedPreferences("NotesDatabase", 0);
        markOutdated = prefs.getBoolean("IS_OUTDATED", false);
        this.context = context;
    }

    public void markOutdated() {
        if (markOutdated)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_OUTDATED", true);
        editor.apply();
        markOutdated = true;
        // The flag is saved before the drop. SQLiteOpenHelper runs onCreate only for a new file,
        // so the tables are not recreated here.
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS bookmarks");
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS data");
    }

    @Override
    public void onCreate(SQLiteDatabase bookmarkDB) {
        String CREATE_DATABASE_TABLE = "CREATE TABLE " + "bookmarks" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id TEXT," +
                "note TEXT," +
                "time INTEGER)";
        bookmarkDB.execSQL(CREATE_DATABASE_TABLE);
        CREATE_DATABASE_TABLE = "CREATE TABLE " + "data" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "audio_id TEXT," +
                "location TEXT," +
                "lat REAL," +
                "long REAL," +
                "extra1 TEXT)";
        bookmarkDB.execSQL(CREATE_DATABASE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If version is > 1, add locations table
        if (newVersion > 1) {
            // Version 2 is the only target, so every upgrade creates the data table. CREATE TABLE
            // without IF NOT EXISTS requires the older file not to have it.
            String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + "data" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "audio_id TEXT," +
                    "location TEXT," +
                    "lat REAL," +
                    "long REAL," +
                    "extra1 TEXT)";
            db.execSQL(CREATE_LOCATIONS_TABLE);
        }
    }

}
