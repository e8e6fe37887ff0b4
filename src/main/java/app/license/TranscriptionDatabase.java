package app.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The transcripts, one row per recording: the segments as JSON under the recording's audio uuid.
 */
public class TranscriptionDatabase extends SQLiteOpenHelper {
    private static TranscriptionDatabase instance;

    private TranscriptionDatabase(Context context) {
        super(context, "TranscriptionDatabase.db", null, 1);
    }

    public static synchronized TranscriptionDatabase getInstance(Context context) {
        if (instance == null) instance = new TranscriptionDatabase(context.getApplicationContext());
        return instance;
    }

    public static synchronized void initialize(Context context) {
        getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS transcriptions (_audio_uuid TEXT PRIMARY KEY, _segments TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void saveTranscription(String audioUuid, String segmentsJson) {
        ContentValues values = new ContentValues();
        values.put("_audio_uuid", audioUuid);
        values.put("_segments", segmentsJson);
        getWritableDatabase().insertWithOnConflict("transcriptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored segments JSON, or null when the recording has no transcript.
     */
    public synchronized String queryTranscription(String audioUuid) {
        if (audioUuid == null) return null;
        try (Cursor cursor = getReadableDatabase().query("transcriptions", new String[]{"_segments"},
                "_audio_uuid = ?", new String[]{audioUuid}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
