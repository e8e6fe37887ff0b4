/*
 * Starts a Bluetooth SCO audio link and reports progress to a listener as integer status codes.
 * start sets connecting (1), registers a receiver for SCO state broadcasts, starts SCO if it is
 * not already on, and starts a five-second timer. The receiver ends in connected (2), or in -1
 * after repeated disconnects, while the timer's finish gives -2. The receiver and timer share the
 * context, the retry counter and the audio manager.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.CountDownTimer;

public class ScoConnector {

    public interface StatusListener{
        void onStatusChanged(int status);
    }

    private int status =  0;
    /**
     * Reset to 0 by start and after giving up, and raised on each disconnect report.
     */
    private int retryCount = 0;
    private final int timeoutMillis = 5000;
    private final int intervalMillis = 1000;

    private final AudioManager audioManager;
    private final StatusListener listener;

    private Context context;

    /**
     * A local status variable here shadows the field; the value comes from the broadcast extra,
     * with -1 when the extra is missing.
     */
    private BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == status) {
                // Cancelling the timer keeps onFinish from reporting a timeout after a successful
                // connection.
                timer.cancel();
                context.unregisterReceiver(this);
                setStatus(2); // connected
            } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                // The counter starts at 0, so the first four disconnect reports only count up and
                // the fifth, seen with the count at 4, gives up.
                if (retryCount > 3) {
                    context.unregisterReceiver(this);
                    audioManager.stopBluetoothSco();
                    retryCount = 0;
                    timer.cancel();
                    setStatus(-1); // gave up after repeated disconnects
                } else {
                    retryCount++;
                }
            }
        }
    };

    /**
     * Runs for five seconds, ticking each second; only the finish does any work.
     */
    private CountDownTimer timer = new CountDownTimer(timeoutMillis, intervalMillis) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // The receiver may already have been removed, in which case unregisterReceiver throws
            // IllegalArgumentException, which is ignored.
            try {
                context.unregisterReceiver(scoReceiver);
            } catch (IllegalArgumentException e) {

            }
            audioManager.stopBluetoothSco();
            setStatus(-2); // timed out
        }
    };


    public ScoConnector(Context context, StatusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.context = context;
    }


    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private boolean isBluetoothDisabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && !bluetoothAdapter.isEnabled();
    }


    /**
     * Status is set to connecting before the adapter is checked, so the listener sees 1 even when
     * it is then told -3 or -4.
     */
    public void start() {
        setStatus(1); // connecting
        if (isBluetoothEnabled()) {
            retryCount = 0;
            context.registerReceiver(scoReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            if (!this.audioManager.isBluetoothScoOn()) {
                this.audioManager.startBluetoothSco();
            }
            timer.start();
        } else if (isBluetoothDisabled()) {
            setStatus(-4); // bluetooth turned off
        } else {
            setStatus(-3); // no bluetooth adapter
        }
    }

    public int getStatus(){
        return status;
    }

    /**
     * The listener is called synchronously on every call, including when the value repeats.
     */
    public void setStatus(int status) {
        this.status = status;
        listener.onStatusChanged(status);
    }
}
