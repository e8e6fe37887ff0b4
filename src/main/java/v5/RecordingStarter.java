package v5;

import android.os.RemoteException;

import app.voicerecorder.ipc.RecordService2;

/**
 * Starts a recording on the bound recording service, which records with the current settings.
 */
public class RecordingStarter {
    private static final RecordingStarter instance = new RecordingStarter();

    public static RecordingStarter getInstance() {
        return instance;
    }

    public void start(RecordService2 service) throws RemoteException {
        // pause() is the service's start; start() right after a stop() would drop the saved take.
        service.pause();
    }
}
