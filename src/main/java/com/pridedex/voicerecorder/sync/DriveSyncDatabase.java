/*
 * Keeps the Drive upload queue in SQLite, with one row per local file path holding upload status,
 * Drive id, resumable session URL, byte offset and file size. Callers share one instance through
 * getInstance. addItem queues a path, getAllItems hands the rows to the upload worker as SyncItem
 * objects sorted smallest first, updateItem writes the worker's progress back by path, and
 * removeCompleted deletes rows that reached SUCCESS. renameItem and dropTable keep the queue in
 * step with renamed files or clear it.
 */
package com.pridedex.voicerecorder.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveSyncDatabase extends SQLiteOpenHelper {
    private Context appContext;
    private static DriveSyncDatabase instance;
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "DriveSyncDatabase.db";
    private static final String DRIVE_TABLE = "driveSync";

    private static final String PATH = "path";
    private static final String LOCAL_ID = "localID";
    private static final String STATUS = "status";
    private static final String DRIVE_ID = "driveID";
    private static final String SESSION_URL = "sessionURL";
    private static final String CHUNK_POSITION = "chunkPosition";
    private static final String SIZE = "size";

    /**
     * Each status code is stored as an integer in the status column.
     */
    public enum SyncStatus {
        WAITING_FOR_SYNC(0), FILE_CREATED(1), PARTIALLY_UPLOADED(2), ERROR(-1), SUCCESS(5);

        public final int statusCode;

        SyncStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * Any code it does not know, including -1, maps to ERROR; for example, 3 becomes ERROR.
         */
        public static SyncStatus fromCode(int code){
            switch (code){
                case 0:
                    return WAITING_FOR_SYNC;
                case 1:
                    return FILE_CREATED;
                case 2:
                    return PARTIALLY_UPLOADED;
                case 5:
                    return SUCCESS;
            }
            return ERROR;
        }
    }

    /**
     * Path, local id and size are fixed at load time; status, Drive id, session URL and offset
     * change as an upload moves forward.
     */
    public class SyncItem{
        final String path;
        final String localId;
        final long size;

        SyncStatus status;
        String driveId;
        String sessionUrl;
        long chunkPosition;

        public SyncItem(String path, String localId, SyncStatus status, String driveId, String sessionUrl, long chunkPosition, long size) {
            this.path = path;
            this.localId = localId;
            this.status = status;
            this.driveId = driveId;
            this.sessionUrl = sessionUrl;
            this.chunkPosition = chunkPosition;
            this.size = size;
        }

        /**
         * The status is always replaced, while a null id or URL or a negative offset keeps the old
         * value; for example, (FILE_CREATED, null, url, -1) changes only the status and the
         * session URL.
         */
        public void updateProgress(SyncStatus status, String driveId, String sessionUrl, long chunkPosition){
            this.status = status;
            if (driveId != null) this.driveId = driveId;
            if (sessionUrl != null) this.sessionUrl = sessionUrl;
            if (chunkPosition >= 0) this.chunkPosition = chunkPosition;
        }
    }

    public DriveSyncDatabase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        appContext = context;
    }

    /**
     * synchronized so that concurrent first calls create a single instance; it holds the
     * application context rather than the caller's.
     */
    public static synchronized DriveSyncDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DriveSyncDatabase(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Upload Status 0 = Waiting for sync, 1 = File created, 2 = Partially uploaded, 5 = Success, -1 = Error
        //Note the path is always unique, so items are updated by their path
        String queryString = String.format("CREATE TABLE %s (%s TEXT unique,%s TEXT unique,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER)",
                DRIVE_TABLE, PATH, LOCAL_ID, STATUS, DRIVE_ID, SESSION_URL, CHUNK_POSITION, SIZE);
        db.execSQL(queryString);
    }

    /**
     * The local id is set to the path itself, and the size is the file length at queue time, which
     * is 0 for a missing file. Queuing a path twice breaks the unique constraint; insertOrThrow
     * throws, the exception is swallowed, and the rollback leaves the queue unchanged.
     */
    public void addItem(@NonNull String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            File file = new File(path);
            ContentValues values = new ContentValues();
            values.put(PATH, path);
            values.put(LOCAL_ID, path);
            values.put(STATUS, SyncStatus.WAITING_FOR_SYNC.statusCode);
            values.put(DRIVE_ID, "");
            values.put(SESSION_URL, "");
            values.put(CHUNK_POSITION, 0);
            values.put(SIZE, file.length());
            db.insertOrThrow(DRIVE_TABLE, null, values);
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves a queued path to the file's new name, with its progress; a row already at the new
     * path is replaced. A path not queued changes nothing.
     */
    public void renameItem(@NonNull String path, @NonNull String newPath) {
        ContentValues values = new ContentValues();
        values.put(PATH, newPath);
        // localID is unique as well, so it moves with the path; otherwise the replace could clash
        // on it.
        values.put(LOCAL_ID, newPath);
        getWritableDatabase().updateWithOnConflict(DRIVE_TABLE, values, PATH + "= ?", new String[]{path},
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeCompleted(){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes only rows whose stored code equals SUCCESS (5); rows in any other status
            // stay for the next upload run.
            db.delete(DRIVE_TABLE, STATUS+" = ?", new String[]{SyncStatus.SUCCESS.statusCode+""});
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the table with its rows and makes it again empty, since onCreate does not run again
     * for an existing database file.
     */
    public void dropTable(){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DRIVE_TABLE);
            onCreate(db);
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    @NonNull
    public List<SyncItem> getAllItems() {
        List<SyncItem> res = new ArrayList<>();

        // Sorting by size ascending uploads the smaller recordings first.
        String queryString = String.format("SELECT * FROM %s ORDER BY %s ASC", DRIVE_TABLE, SIZE);

        Cursor c = getReadableDatabase().rawQuery(queryString, null);

        //Guarantee cursor closure
        try {
            if (c.moveToFirst()) {
                do {
                    // The indexes depend on the column order fixed in onCreate.
                    String path = c.getString(0);
                    String localId = c.getString(1);
                    SyncStatus status = SyncStatus.fromCode(c.getInt(2));
                    String driveId = c.getString(3);
                    String sessionUrl = c.getString(4);
                    long chunkPosition = c.getLong(5);
                    long size = c.getLong(6);

                    SyncItem item = new SyncItem(path, localId, status, driveId, sessionUrl, chunkPosition, size);
                    res.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return res;
    }

    /**
     * Applies the same skip rules as updateProgress and never writes path or size. It returns true
     * only if a row with the item's path was found and updated, and false on any exception.
     */
    public boolean updateItem(@NonNull SyncItem item) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(STATUS, item.status.statusCode);
            if (item.driveId != null) values.put(DRIVE_ID, item.driveId);
            if (item.sessionUrl != null) values.put(SESSION_URL, item.sessionUrl);
            if (item.chunkPosition >= 0) values.put(CHUNK_POSITION, item.chunkPosition);

            int rows = db.update(DRIVE_TABLE, values, PATH + "= ?", new String[]{ item.path });
            db.setTransactionSuccessful();
            return rows > 0;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and builds it again, so queued uploads and their
        // progress are lost.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DRIVE_TABLE);
            onCreate(db);
        }
    }

}
