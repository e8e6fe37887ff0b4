package app.voicerecorder.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The recorder's binder interface, as its callers (RecordFragment, MainActivity,
 * RecordingWaveFormSurface) use it. Its names are crossed, the same way in every caller:
 * getDuration() answers the state (0 idle, 5 starting, 1 recording), getState() the elapsed
 * milliseconds, getMaxDuration() the next level of the live waveform, getAmplitude() the elapsed
 * seconds a bookmark is placed at, isMuted() whether silence is being skipped, getLastError() the
 * current (or last saved) recording's path. pause() starts a recording, reset() pauses it, resume()
 * resumes it, stop() saves it, and start() right after stop() drops the take just saved and starts
 * a new one. saveSegment() adds a bookmark; configure() sets whether the save screen is asked for
 * and the category of what is saved next; setOutputPath() names a file the next recording
 * continues; rename(), delete() and release() report what the save screen did with the take.
 * The app binds in its own process, so asInterface hands back the service's stub itself.
 */
public interface RecordService2 extends IInterface {
    void start() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void reset() throws RemoteException;

    void release() throws RemoteException;

    void delete(String uuid) throws RemoteException;

    void rename(String name, String path) throws RemoteException;

    void setOutputPath(String path) throws RemoteException;

    void configure(boolean askOnSave, String category) throws RemoteException;

    void saveSegment(String name, int position) throws RemoteException;

    long getState() throws RemoteException;

    int getDuration() throws RemoteException;

    int getMaxDuration() throws RemoteException;

    int getAmplitude() throws RemoteException;

    int[] getWaveform(int count) throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isMuted() throws RemoteException;

    String getLastError() throws RemoteException;

    abstract class RecordServiceStub extends Binder implements RecordService2 {
        private static final String DESCRIPTOR = "app.voicerecorder.ipc.RecordService2";

        public RecordServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RecordService2 asInterface(IBinder binder) {
            return binder == null ? null : (RecordService2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
