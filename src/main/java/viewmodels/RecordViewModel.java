package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Whether MainActivity holds a connection to the recording service; the record screen waits
 * for it before it reads the service.
 */
public class RecordViewModel extends ViewModel {
    private final MutableLiveData<Boolean> recorderReady = new MutableLiveData<>(false);

    public void setServiceConnected(boolean connected) {
        recorderReady.setValue(connected);
    }

    public LiveData<Boolean> getRecorderReady() {
        return recorderReady;
    }
}
