package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pridedex.voicerecorder.model.Record;

import java.util.List;

import app.license.RecordManager;

/**
 * The record open in the player and the records of its category, which previous and next step
 * through. MainActivity, the list and the player share it through the activity's
 * ViewModelProvider.
 */
public class PlaybackViewModel extends ViewModel {
    private final MutableLiveData<List<Record>> records = new MutableLiveData<>();
    private final MutableLiveData<Record> currentRecord = new MutableLiveData<>();

    /**
     * Opens the record in the player; previous and next then move within its category.
     */
    public void setRecord(Record record, RecordManager recordManager) {
        records.setValue(recordManager.getRecordsInSameCategory(record));
        currentRecord.setValue(record);
    }

    public void setCurrentRecord(Record record) {
        currentRecord.setValue(record);
    }

    public LiveData<List<Record>> getRecords() {
        return records;
    }

    public LiveData<Record> getCurrentRecord() {
        return currentRecord;
    }
}
