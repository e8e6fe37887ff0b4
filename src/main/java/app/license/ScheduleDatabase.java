/*
 * Stores scheduled recordings in a single SQLite table, writing each Schedule's title, startTime,
 * length, note, priority, repeatCount and colorIndex to the name, time, duration, category,
 * format, sample_rate and color columns, with tag always empty. Rows have no key column, so
 * lookup, update and delete all match on the time value. Any schema version change drops the table
 * and every stored schedule.
 */
package app.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridedex.voicerecorder.model.Schedule;

import java.util.ArrayList;

public class ScheduleDatabase extends SQLiteOpenHelper {
    private Context context;

    public ScheduleDatabase(Context context) {
        // Database file name and schema version 1; a different stored version triggers onUpgrade,
        // which drops the table.
        super(context, "VoiceRecorderSchedules.db", null, 1);

        this.context = context;
    }

    /**
     * Deletes schedules whose start time is already past, comparing time with the current
     * milliseconds; any exception is ignored.
     */
    public void deleteOldSchedules()
    {
        try {
            // The bound value is a string, but because time has INTEGER affinity, SQLite compares
            // it as a number.
            this.getWritableDatabase().delete("schedules", "time < ? ", new String[]{"" + System.currentTimeMillis()});
        } catch (Exception e) {}
    }

    /**
     * Reads every row and passes the columns to the Schedule constructor in the order title, time,
     * duration, color, format, sample rate, category.
     */
    public ArrayList<Schedule> getAllSchedules()
    {
        ArrayList<Schedule> schedules = new ArrayList<Schedule>();
        String[] projection = {"name","time","duration","tag","category","format","sample_rate","color"};
        Cursor cursor = this.getReadableDatabase().query("schedules",projection,null,null,null,null,null);
        for (int i = 0; i < cursor.getCount(); i++)
        {
            cursor.moveToPosition(i);

            String title = cursor.getString(0);
            long time = cursor.getLong(1);
            long duration = cursor.getLong(2);
            cursor.getString(3);
            String category = cursor.getString(4);
            int format = cursor.getInt(5);
            int sampleRate = cursor.getInt(6);
            int color = cursor.getInt(7);

            schedules.add(new Schedule(title, time, duration, color, format, sampleRate, category));
        }

        cursor.close();

        return schedules;
    }

    /**
     * Deletes by start time, so every schedule sharing that time is removed together.
     */
    public void deleteSchedule(Schedule schedule)
    {
        String[] key = { "" + schedule.startTime };
        this.getWritableDatabase().delete("schedules", "time = ? ", key);
    }

    /**
     * Finds the row by the old start time, so a schedule whose time changed is still replaced; all
     * rows sharing that old time receive the new values.
     */
    public void updateSchedule(Schedule schedule_old, Schedule schedule_new)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put("name", schedule_new.title);
        rowValues.put("time", schedule_new.startTime);
        rowValues.put("duration", schedule_new.length);
        rowValues.put("tag", "");
        rowValues.put("category", schedule_new.note);
        rowValues.put("format", schedule_new.priority);
        rowValues.put("sample_rate", schedule_new.repeatCount);
        rowValues.put("color", schedule_new.colorIndex);

        String[] key = { "" + schedule_old.startTime };

        this.getWritableDatabase().update("schedules", rowValues, "time = ? ", key);
    }

    /**
     * Adds a row without checking for an existing schedule at the same time, so duplicates are
     * possible.
     */
    public void insertSchedule(Schedule schedule)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put("name", schedule.title);
        rowValues.put("time", schedule.startTime);
        rowValues.put("duration", schedule.length);
        rowValues.put("tag", "");
        rowValues.put("category", schedule.note);
        rowValues.put("format", schedule.priority);
        rowValues.put("sample_rate", schedule.repeatCount);
        rowValues.put("color", schedule.colorIndex);
        getWritableDatabase().insert("schedules", null, rowValues);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE schedules (name TEXT,time INTEGER,duration INTEGER,tag TEXT,category TEXT,format INTEGER,sample_rate INTEGER,color INTEGER)");
    }

    /**
     * An upgrade drops the schedules table and rebuilds it empty through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS schedules");
        this.onCreate(db);
    }
}
