package com.pridedex.voicerecorder.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RecordService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
