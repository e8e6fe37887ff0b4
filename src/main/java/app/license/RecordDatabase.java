/*
 * Stores recording metadata in an SQLite database through one shared helper instance. The
 * recordings table holds one row per audio file, keyed by the file's absolute path in _data, and
 * the recentlyDeleted table pairs the paths of removed files with their cloud UUIDs. Most setters
 * update the row whose _data equals a given path, while the upload-session calls key rows by
 * _cloud_uuid instead. Readers build Record objects and take each file's size from disk, and
 * getAllRecords rewrites negative stored dates from file modification times. Schema changes run as
 * cumulative version steps in onUpgrade, and most public methods are synchronized on the one
 * instance.
 */
package app.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Location;
import com.pridedex.voicerecorder.model.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RecordDatabase extends SQLiteOpenHelper {

    /**
     * Process-wide instance, created lazily by getInstance or initialize because the constructor
     * is private.
     */
    private static RecordDatabase instance;
    /**
     * Holds the application context passed in by getInstance or initialize; insertRecording uses
     * it for the default category string, and transferRecords uses it to build its helpers.
     */
    private Context context;
    
    private RecordDatabase(Context context) {
        // A stored version below 6 makes the framework call onUpgrade with the old number on first
        // open.
        super(context, "RecordingDatabase.db", null, 6);
        this.context = context;
    }

    /**
     * Wraps the application context rather than the caller's, so the long-lived singleton does not
     * keep the caller's context alive; later calls ignore their argument and return the first
     * instance.
     */
    public static synchronized RecordDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Creates the instance the same way getInstance does, without returning it; once an instance
     * exists, this does nothing.
     */
    public static synchronized void initialize(Context context)
    {
        if (instance == null)
            instance = new RecordDatabase(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Builds the full version-6 schema at once, so a fresh install never runs onUpgrade; the
        // unique _data column allows only one row per file path.
        db.execSQL("CREATE TABLE IF NOT EXISTS recordings ("
                +"_title TEXT"
                +",_data TEXT unique"
                +",audio_id INTEGER"
                +",_date INTEGER" //in seconds
                +",_duration INTEGER"
                +",_category TEXT"
                +",_favourite INTEGER"
                +",_note_title TEXT DEFAULT NULL"
                +",_note TEXT"
                +",_bookmarks TEXT"
                +",_is_recoverable INTEGER DEFAULT 1"
                +",_location TEXT"
                +",_lat REAL"
                +",_long REAL"
                +",_extra1 TEXT"
                +",_cloud_uuid TEXT"
                +",_upload_session TEXT"
                +",_audio_uuid TEXT)");

        // SQLite lets a UNIQUE column hold several NULLs, so the constraint only stops two rows
        // with the same non-null cloud UUID.
        db.execSQL("CREATE TABLE IF NOT EXISTS recentlyDeleted (_path TEXT,_cloud_uuid TEXT unique)");
    }

    /**
     * Sets each record's stored _date to its file's modification time in seconds, one update per
     * path; the try wraps the whole loop, so the first exception silently skips every remaining
     * record.
     */
    private void updateDatesFromFiles(List<Record> records)
    {
        try {
            for (Record record : records) {
                File file = new File(record.getPath());
                long lastModified = file.lastModified();
                ContentValues cv = new ContentValues();

                // lastModified is in milliseconds and the column is in seconds, so 5,250 ms is
                // stored as 5; a missing file reports 0, which stores 0.
                cv.put("_date", lastModified / 1000);

                String[] args = new String[1];
                args[0] = record.getPath();

                this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The steps are cumulative: a database at version 3 runs the <4, <5 and <6 blocks in that
        // order.
        if (oldVersion < 2)
        {
            db.execSQL("ALTER TABLE recordings ADD COLUMN _is_recoverable INTEGER DEFAULT 1;");
        }

        if (oldVersion < 3)
        {
            db.execSQL("ALTER TABLE recordings ADD COLUMN _note_title TEXT DEFAULT NULL;");
        }

        if (oldVersion < 4)
        {
            db.execSQL("ALTER TABLE recordings ADD COLUMN _cloud_uuid TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE recordings ADD COLUMN _upload_session TEXT DEFAULT NULL;");
        }

        if (oldVersion < 5)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS recentlyDeleted (_path TEXT,_cloud_uuid TEXT unique)");
        }

        if (oldVersion < 6)
        {
            // Each step-6 statement gets its own try, because adding a column that already exists
            // (as _cloud_uuid does after step 4 or onCreate) throws, and catching it separately
            // lets the next statement still run.
            try
            {
                db.execSQL("ALTER TABLE recentlyDeleted ADD COLUMN _cloud_uuid TEXT;");
            }
            catch (Exception e)
            {
            }

            try
            {
                db.execSQL("ALTER TABLE recordings ADD COLUMN _cloud_uuid TEXT;");
            }
            catch (Exception e)
            {
            }

            try
            {
                db.execSQL("ALTER TABLE recordings ADD COLUMN _audio_uuid TEXT;");
            }
            catch (Exception e)
            {
            }

            try
            {
                // Copies values from a _uuid column when the old table has one; if it does not,
                // the statement throws and is skipped, leaving _audio_uuid null for the backfill
                // below.
                db.execSQL("UPDATE recordings SET _audio_uuid = _uuid;");
            }
            catch (Exception e)
            {
            }

            // Both columns exist by this point, so this runs unguarded, and it overwrites every
            // row's _cloud_uuid, including ones already set, with its _audio_uuid.
            db.execSQL("UPDATE recordings SET _cloud_uuid = _audio_uuid;");

            try
            {
                db.execSQL("UPDATE recentlyDeleted SET _cloud_uuid = _uuid;");
            }
            catch (Exception e)
            {
            }

            // Give every recording that still lacks an audio uuid a fresh one
            Cursor cursor = db.rawQuery("SELECT _data FROM recordings WHERE _audio_uuid IS NULL;", null);

            // The compiled statement is reused for every row, with clearBindings resetting both
            // parameters, and the single transaction commits all the per-row updates together.
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("UPDATE recordings SET _audio_uuid = ? WHERE _data = ?");
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(0);
                    String uuid = UUID.randomUUID().toString();
                    stmt.clearBindings();
                    stmt.bindString(1, uuid);
                    stmt.bindString(2, path);
                    stmt.execute();
                }
                // The cursor is closed only when it is non-null.
                cursor.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Adds one row for a new audio file; its path becomes the key that every path-based method
     * uses afterwards.
     */
    public synchronized void insertRecording(File outputFile, long duration, String filename, String category, ArrayList<Bookmark> bookmarks, String uuid, boolean favourite, Location location, long timestampInMills)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put("audio_id", -1);
        rowValues.put("_title", filename);
        // A positive millisecond timestamp wins, otherwise the file's modification time is used;
        // either way it is divided down to seconds, so 90,500 ms becomes 90.
        if (timestampInMills > 0)
            rowValues.put("_date", timestampInMills / 1000);
        else
            rowValues.put("_date", outputFile.lastModified() / 1000);

        rowValues.put("_duration", duration);
        rowValues.put("_data", outputFile.getAbsolutePath());
        // A null or empty category falls back to the R.string.records resource text.
        rowValues.put("_category", category != null && !category.isEmpty() ? category : context.getString(R.string.records));
        rowValues.put("_bookmarks", Bookmark.serialize(bookmarks));
        rowValues.put("_favourite", favourite ? 1 : 0);
        rowValues.put("_note", "");
        // A null location is stored as an empty name at 0,0, the same convention setLocation uses.
        if (location != null)
        {
            rowValues.put("_location", location.name);
            rowValues.put("_lat", location.latitude);
            rowValues.put("_long", location.longitude);
        }
        else
        {
            rowValues.put("_location", "");
            rowValues.put("_lat", 0);
            rowValues.put("_long", 0);
        }
        // _cloud_uuid is left unset (null) and _is_recoverable takes its column default of 1;
        // _note_title stays null while _note is an empty string.
        rowValues.put("_audio_uuid", uuid);
        // On a duplicate _data value SQLiteDatabase.insert returns -1 instead of throwing, and
        // since the result is ignored, the existing row stays unchanged.
        getWritableDatabase().insert("recordings", null, rowValues);
    }

    /**
     * Sets the recoverable flag to 0 for that path; an unknown path updates no rows.
     */
    public synchronized void markNotRecoverable(String path)
    {
        ContentValues cv = new ContentValues();
        cv.put("_is_recoverable", 0);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * Stored as 1 or 0, and the readers treat only 1 as favourite.
     */
    public synchronized void setFavourite(String path, boolean favorite)
    {
        ContentValues cv = new ContentValues();
        cv.put("_favourite", favorite ? 1 : 0);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * A second insert with an existing non-null cloud UUID hits the unique constraint and returns
     * -1, so the first row stays.
     */
    public synchronized void insertRecentlyDeleted(String path, String cloud_uuid)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put("_path", path);
        rowValues.put("_cloud_uuid", cloud_uuid);

        getWritableDatabase().insert("recentlyDeleted", null, rowValues);
    }

    /**
     * Removes every recentlyDeleted row carrying that cloud UUID.
     */
    public synchronized void deleteDeletedByUuid(String cloud_uuid)
    {
        String[] args = new String[1];
        args[0] = cloud_uuid;

        this.getWritableDatabase().delete("recentlyDeleted", "_cloud_uuid= ?", args);
    }

    /**
     * Returns null both when no row has this path and when the row's _cloud_uuid is null.
     */
    public synchronized String getCloudUuid(String path)
    {
        String[] args = new String[1];
        args[0] = path;
        String[] projection = { "_cloud_uuid" };
        Cursor cursor = this.getReadableDatabase().query("recordings",projection, "_data= ?", args, null, null, null);

        String res = null;

        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }

        cursor.close();
        return res;
    }

    /**
     * Looks the session up by cloud UUID, not by path; if several rows share the UUID, the first
     * one the cursor returns is used.
     */
    public synchronized String getUploadSession(String cloud_uuid)
    {
        String[] args = new String[1];
        args[0] = cloud_uuid;
        String[] projection = { "_upload_session" };
        Cursor cursor = this.getReadableDatabase().query("recordings",projection, "_cloud_uuid= ?", args, null, null, null);

        String res = null;

        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }

        cursor.close();
        return res;
    }

    /**
     * Removes only the database row; the audio file is not touched.
     */
    public synchronized void deleteRecording(String path)
    {
        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().delete("recordings", "_data= ?", args);
    }

    /**
     * Bookmarks are kept as one string made by Bookmark.serialize, and the readers turn it back
     * with Bookmark.deserialize.
     */
    public synchronized void setBookmarks(String path, ArrayList<Bookmark> bl)
    {
        ContentValues cv = new ContentValues();
        cv.put("_bookmarks", Bookmark.serialize(bl));

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    public synchronized void setCategory(String path, String categoryName)
    {
        ContentValues cv = new ContentValues();
        cv.put("_category", categoryName);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * Unlike setDuration, this also clears the recoverable flag in the same update.
     */
    public synchronized void updateDuration(String path, int duration)
    {
        ContentValues cv = new ContentValues();
        cv.put("_is_recoverable", 0);
        cv.put("_duration", duration);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * Changes only the duration and leaves _is_recoverable as it is.
     */
    public synchronized void setDuration(String path, int duration)
    {
        ContentValues cv = new ContentValues();
        cv.put("_duration", duration);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * Renames a category on every row whose category exactly equals oldName, so renaming "Work" to
     * "Office" moves all of those rows at once.
     */
    public synchronized void replaceCategory(String oldName, String newName)
    {
        ContentValues cv = new ContentValues();
        cv.put("_category", newName);

        String[] args = new String[1];
        args[0] = oldName;

        this.getWritableDatabase().update("recordings", cv, "_category= ?", args);
    }

    /**
     * Changes the row's key, so any later call for this recording must pass newPath.
     */
    public synchronized void updatePathAndTitle(String oldPath, String newPath, String title)
    {
        ContentValues cv = new ContentValues();
        cv.put("_title", title);
        cv.put("_data", newPath);

        String[] args = new String[1];
        args[0] = oldPath;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * A null noteTitle leaves the stored title untouched, while the note text is always
     * overwritten.
     */
    public synchronized void setNote(String path, String note, String noteTitle)
    {
        ContentValues cv = new ContentValues();
        if (noteTitle != null)
            cv.put("_note_title", noteTitle);
        cv.put("_note", note);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    public synchronized void setCloudUuid(String path, String uuid)
    {
        ContentValues cv = new ContentValues();
        cv.put("_cloud_uuid", uuid);

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * Keyed by cloud UUID, so every row carrying that UUID gets the session.
     */
    public synchronized void setUploadSession(String uuid, String session)
    {
        ContentValues cv = new ContentValues();
        cv.put("_upload_session", session);

        String[] args = new String[1];
        args[0] = uuid;

        this.getWritableDatabase().update("recordings", cv, "_cloud_uuid= ?", args);
    }

    /**
     * Read-only lookup; the pop methods below also delete the entry.
     */
    public synchronized String getDeletedPathByUuid(String uuid)
    {
        String[] args = new String[1];
        args[0] = uuid;
        String[] projection = { "_path" };
        Cursor cursor = this.getReadableDatabase().query("recentlyDeleted",projection, "_cloud_uuid= ?", args, null, null, null);

        String res = null;

        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }

        cursor.close();
        return res;
    }

    /**
     * Reads the first cloud UUID stored for the path, then deletes every recentlyDeleted row with
     * that path; when none exists it returns null and the delete removes nothing.
     */
    public synchronized String popDeletedCloudUuid(String path)
    {
        String[] args = new String[1];
        args[0] = path;
        String[] projection = { "_cloud_uuid" };
        Cursor cursor = this.getReadableDatabase().query("recentlyDeleted",projection, "_path= ?", args, null, null, null);

        String res = null;

        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }

        cursor.close();
        this.getWritableDatabase().delete("recentlyDeleted", "_path= ?", args);
        return res;
    }

    /**
     * Reads the path for a cloud UUID, then deletes every recentlyDeleted row with that UUID.
     */
    public synchronized String popDeletedPathByUuid(String uuid)
    {
        String[] args = new String[1];
        args[0] = uuid;
        String[] projection = { "_path" };
        Cursor cursor = this.getReadableDatabase().query("recentlyDeleted",projection, "_cloud_uuid= ?", args, null, null, null);

        String res = null;

        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }

        cursor.close();
        this.getWritableDatabase().delete("recentlyDeleted", "_cloud_uuid= ?", args);
        return res;
    }

    /**
     * Holds the note title and text returned by getNoteInfo; it is an inner class, so instances
     * are tied to this database object.
     */
    public class NoteInfo
    {
        public String title;
        public String note;

        public NoteInfo(String title, String note) {
            this.title = title;
            this.note = note;
        }
    }

    /**
     * Returns records whose _location is exactly "Unknown", each carrying only its path, audio
     * UUID and a location with an empty name and the stored coordinates.
     */
    public List listUnlocatedRecordings()
    {
        List<Record> records = new ArrayList<Record>();
        String[] projection = { "_data", "_lat", "_long", "_audio_uuid" };
        String[] args2 = new String[1];
        args2[0] = "Unknown";
        Cursor cursor = this.getReadableDatabase().query("recordings", projection,"_location= ?", args2, null, null, null);
        for (int i = 0; i < cursor.getCount(); i++)
        {
            cursor.moveToPosition(i);

            String data = cursor.getString(0);
            double lat = cursor.getDouble(1);
            double lng = cursor.getDouble(2);
            String uuid = cursor.getString(3);

            Record record = new Record(data, uuid);
            record.location = new Location("", lat, lng);
            records.add(record);
        }
        cursor.close();
        return records;
    }

    public synchronized String getPathByCloudUuid(String uuid)
    {
        String[] args = new String[1];
        args[0] = uuid;
        String[] projection = { "_data" };
        Cursor cursor = this.getReadableDatabase().query("recordings",projection, "_cloud_uuid= ?", args, null, null, null);

        String res = null;

        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }

        cursor.close();
        return res;
    }

    /**
     * A count above zero means the path is present; with _data unique, the count is at most 1.
     */
    public boolean hasRecording(String path)
    {
        String[] projection = { "_data" };
        String[] args = new String[1];
        args[0] = path;
        Cursor cursor = this.getReadableDatabase().query("recordings", projection,"_data= ?", args, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public synchronized void setLocation(String path, Location location) {
        ContentValues cv = new ContentValues();
        if (location != null)
        {
            cv.put("_location", location.name);
            cv.put("_lat", location.latitude);
            cv.put("_long", location.longitude);
        }
        else
        {
            cv.put("_location", "");
            cv.put("_lat", 0);
            cv.put("_long", 0);
        }

        String[] args = new String[1];
        args[0] = path;

        this.getWritableDatabase().update("recordings", cv, "_data= ?", args);
    }

    /**
     * Reads the first cloud UUID saved for the path and then deletes every recentlyDeleted row
     * with that path, so a second call returns null.
     */
    public synchronized String consumeDeletedCloudUuid(String path)
    {
        String[] args = new String[1];
        args[0] = path;
        String[] projection = { "_cloud_uuid" };
        Cursor cursor = this.getReadableDatabase().query("recentlyDeleted",projection, "_path= ?", args, null, null, null);

        String res = null;
        if (cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();

        this.getWritableDatabase().delete("recentlyDeleted", "_path= ?", args);

        return res;
    }

    /**
     * Reports whether any recording row currently carries this cloud UUID.
     */
    public synchronized boolean hasCloudUuid(String uuid)
    {
        String[] args = new String[1];
        args[0] = uuid;
        String[] projection = { "_cloud_uuid" };
        Cursor cursor = this.getReadableDatabase().query("recordings",projection, "_cloud_uuid= ?", args, null, null, null);

        boolean res = cursor.getCount() > 0;
        cursor.close();

        return res;
    }

    /**
     * Reports whether the cloud UUID is still held in recentlyDeleted.
     */
    public synchronized boolean hasDeletedCloudUuid(String uuid)
    {
        String[] args = new String[1];
        args[0] = uuid;
        String[] projection = { "_cloud_uuid" };
        Cursor cursor = this.getReadableDatabase().query("recentlyDeleted",projection, "_cloud_uuid= ?", args, null, null, null);

        boolean res = cursor.getCount() > 0;
        cursor.close();

        return res;
    }

    /**
     * Loads every recording row into a Record, sizing each from its file on disk, and queues rows
     * with negative dates for repair.
     */
    public synchronized List getAllRecords()
    {
        List<Record> records = new ArrayList<Record>();
        String[] projection = {"_title","_date","_duration","_data","_category","_bookmarks","_favourite","_location","_lat","_long","_is_recoverable","_cloud_uuid","_note","_audio_uuid"};
        Cursor cursor = this.getReadableDatabase().query("recordings",projection,null,null,null,null,null);

        boolean updateTimestamps = false;

        if (cursor.moveToFirst())
        {
            do {
                String title = cursor.getString(0);
                // Casting before the multiply keeps the arithmetic in long: 3,000,000 seconds
                // times 1000 is 3,000,000,000, which is past the int limit of 2,147,483,647.
                long timestamp = (long) cursor.getInt(1) * 1000;
                if (timestamp < 0)
                    updateTimestamps = true;
                long duration = cursor.getLong(2);
                String path = cursor.getString(3);
                String category = cursor.getString(4);
                String bookmarksStr = cursor.getString(5);
                boolean favourite = cursor.getInt(6) == 1;
                String locationName = cursor.getString(7);
                double lat = cursor.getDouble(8);
                double lng = cursor.getDouble(9);
                boolean isRecoverable = cursor.getInt(10) == 1;
                String cloudUuid = cursor.getString(11);
                String note = cursor.getString(12);
                String audioUuid = cursor.getString(13);

                File file = new File(path);
                // File.length returns 0 when the file is missing, so a vanished file still yields
                // a record with size 0.
                long size = file.length();

                Record record = new Record(title, timestamp, "" + duration, path, size, audioUuid);
                // Fields are filled as the code maps them: category into note, the note text into
                // transcript and the cloud UUID into summary; getRecordByPath uses the same
                // mapping.
                record.note = category;
                record.bookmarks = Bookmark.deserialize(bookmarksStr);
                record.favorite = favourite;
                record.location = new Location(locationName, lat, lng);
                record.recoverable = isRecoverable;
                record.transcript = note;
                record.summary = cloudUuid;
                records.add(record);
            } while(cursor.moveToNext());
        }

        cursor.close();

        // Only the stored rows are repaired; the Record objects already returned keep the negative
        // timestamps read above.
        if (updateTimestamps)
        {
            List<Record> badTimestamps = new ArrayList<Record>();
            for (Record record : records)
            {
                if (record.getTimestamp() < 0)
                    badTimestamps.add(record);
            }
            updateDatesFromFiles(badTimestamps);
        }

        return records;
    }

    public synchronized Record getRecordByPath(String path)
    {
        Record result = null;

        String[] projection = {"audio_id","_title","_date","_duration","_data","_category","_bookmarks","_favourite","_note","_location","_lat","_long","_cloud_uuid","_audio_uuid"};
        String args[] = new String[1];
        args[0] = path;
        // The query groups by _category, but since _data is unique, at most one row comes back and
        // the first is used.
        Cursor cursor = this.getReadableDatabase().query("recordings",projection,"_data = ?", args,"_category", null, null, null);
        if (cursor == null)
            return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToPosition(0);
        cursor.getInt(0);
        String name = cursor.getString(1);
        // The 1000L literal makes the multiplication run in long, so large second counts do not
        // overflow int.
        long timestamp = cursor.getInt(2) * 1000L;
        long duration = cursor.getLong(3);
        String dataPath = cursor.getString(4);
        String category = cursor.getString(5);
        String bookmarks = cursor.getString(6);
        boolean favourite = cursor.getInt(7) == 1;
        String note = cursor.getString(8);
        String locationName = cursor.getString(9);
        double lat = cursor.getDouble(10);
        double lng = cursor.getDouble(11);
        String cloudUuid = cursor.getString(12);
        String audioUuid = cursor.getString(13);

        File file = new File(dataPath);
        long size = file.length();

        result = new Record(name, timestamp, "" + duration, dataPath, size, audioUuid);
        result.note = category;
        result.bookmarks = Bookmark.deserialize(bookmarks);
        result.favorite = favourite;
        result.location = new Location(locationName, lat, lng);
        result.transcript = note;
        result.summary = cloudUuid;

        cursor.close();
        return result;
    }

    /**
     * Returns null when no row has this path; otherwise the title may still be null if it was
     * never set.
     */
    public NoteInfo getNoteInfo(String path)
    {
        String[] args = new String[1];
        args[0] = path;
        String[] projection = { "_note_title", "_note" };
        Cursor cursor = this.getReadableDatabase().query("recordings",projection, "_data= ?", args, null, null, null);

        NoteInfo res = null;

        if (cursor.moveToFirst()) {
            res = new NoteInfo(cursor.getString(0),cursor.getString(1));
        }

        cursor.close();
        return res;
    }

    /**
     * Inserts each given Record as a fresh row with a new random UUID, empty bookmarks, no
     * favourite and no location, and resets those fields on the Record to match.
     */
    public synchronized List transferRecords(List records)
    {
        boolean noError = true;

        List<Record> result = new ArrayList<Record>();

        NotesDatabaseHelper notes_db_helper = new NotesDatabaseHelper(context);
        AppPreferences settings = new AppPreferences(context);

        try
        {
            for (Object elem : records)
            {
                Record record = (Record) elem;
                ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
                File new_file = new File(record.getPath());
                // The record's duration is divided by 1000 before storing, so 65,400 becomes 65.
                long duration = record.getDuration() / 1000;
                String uuid = UUID.randomUUID().toString();
                // The -1 timestamp makes insertRecording date the row from the file's modification
                // time, and record.note supplies the category.
                insertRecording(new_file, duration, record.getFileName(), record.note, bookmarks, uuid, false, null, -1);
                record.favorite = false;
                record.location = null;
                record.bookmarks = bookmarks;
                result.add(record);
            }
        }
        catch (Exception ex)
        {
            // The first exception ends the loop; rows inserted before it stay in the database and
            // in the returned list.
            noError = false;
            ex.printStackTrace();
        }

        // markOutdated and clearRecordingPins run only when every record was inserted without an
        // exception.
        if (noError)
        {
            notes_db_helper.markOutdated();
            settings.clearRecordingPins();
        }

        // The notes helper is closed whether or not an error happened.
        notes_db_helper.close();

        return result;
    }
}
