package app.util2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.voicerecorder.ipc.RecordService2;

import com.pridedex.voicerecorder.services.RecordService;

import java.util.HashMap;

public abstract class RecordServiceConnector {

    public static RecordService2 recordService;
    private static HashMap bindings = new HashMap();
    static boolean bound = false;

    public static boolean bind(Context context, ServiceConnection sc) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(RecordService.class.getName() + ".BIND");
        intent.setClass(context, RecordService.class);
        boolean success = context.bindService(intent, new ForwardingConnection(sc),
                Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
        if (success) {
            try {
                // A plain start keeps the service running after clients unbind. On Android 8+ this
                // throws IllegalStateException when the app is in the background. The exception is
                // ignored, and the bind still counts as success.
                context.startService(new Intent(context, RecordService.class));
            } catch (IllegalStateException e) {

            }
            return true;
        }
        return false;
    }

    private static class ForwardingConnection implements ServiceConnection {
        ServiceConnection delegate;

        ForwardingConnection(ServiceConnection serviceConnection) {
            this.delegate = serviceConnection;
        }

        public void onBindingDied(ComponentName name) {
            if (this.delegate!= null) this.delegate.onBindingDied(name);
        }

        /**
         * The static interface is set before the delegate runs, so the delegate can use it at
         * once.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            RecordServiceConnector.recordService = RecordService2.RecordServiceStub.asInterface(service);
            if (this.delegate!= null) this.delegate.onServiceConnected(name, service);
        }

        /**
         * The delegate is notified before the static reference is cleared, so it can still read
         * recordService here.
         */
        public void onServiceDisconnected(ComponentName name) {
            if (this.delegate!= null) this.delegate.onServiceDisconnected(name);
            RecordServiceConnector.recordService = null;
        }
    }
}
