package app.loader;

import android.content.Context;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordScanner;

/**
 * Loads the records from the database and builds the category list: all recordings, favourites,
 * the default "records" category, then the user's categories in their saved order. Each
 * category's id holds its record count. With reload set, audio files in the recordings folders
 * that no record lists yet are added as records first (pendingId, the recording in progress, is
 * left out). The callback runs on the loading thread.
 */
public class RecordLoadTask implements Runnable {
    public String pendingId;
    public boolean reload;
    private final Context context;
    private final LoadCallback callback;

    public RecordLoadTask(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        RecordDatabase database = RecordDatabase.getInstance(context);
        List<Record> records = database.getAllRecords();
        String defaultCategory = context.getString(R.string.records);
        if (reload) {
            for (Object item : new RecordScanner(context).scanNewRecords(records, pendingId)) {
                Record record = (Record) item;
                record.note = defaultCategory;
                database.insertRecording(new File(record.getPath()), record.getDuration(), record.getFileName(), record.note,
                        record.bookmarks, record.getFolder(), false, null, record.getTimestamp());
                records.add(record);
            }
        }
        Collections.sort(records, Utils.getRecordComparator(context));

        List<Category> categories = new ArrayList<>();
        categories.add(new Category(records.size(), context.getString(R.string.all_record), true));
        categories.add(new Category(countFavourites(records), context.getString(R.string.fav_records), true));
        categories.add(new Category(countIn(records, defaultCategory), defaultCategory, true));
        List<Category> saved = new AppPreferences(context).loadCategories();
        Collections.sort(saved, new Utils.CategoryComparator());
        for (Category category : saved) {
            category.id = countIn(records, category.getName());
            categories.add(category);
        }
        callback.onDataLoaded(records, categories);
    }

    private static int countFavourites(List<Record> records) {
        int count = 0;
        for (Record record : records) if (record.favorite) count++;
        return count;
    }

    private static int countIn(List<Record> records, String category) {
        int count = 0;
        for (Record record : records) if (category.equals(record.getNote())) count++;
        return count;
    }

    public interface LoadCallback {
        void onDataLoaded(List records, List categories);
    }
}
