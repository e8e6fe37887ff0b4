/*
 * Receives recordings sent from a paired Wear device over a ChannelClient channel. When a channel
 * whose path starts with "/recording_transfer_" opens, onChannelOpened picks an unused "wear-" wav
 * name in the recordings folder and streams the file into it. A successful transfer is saved as a
 * Record, announced with a notification that opens MainActivity on that recording, and broadcast
 * so the open UI can refresh. A failed transfer's file is deleted. onCreate must have created the
 * notification manager and channel that postReceivedNotification uses.
 */
package com.pridedex.voicerecorder.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.ui.MainActivity;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import app.license.RecordManager;
import app.util2.FileNames;

public class DataLayerListenerService extends WearableListenerService {
    private NotificationManager notificationManager;
    private boolean isReady = true;

    /**
     * Tapping the notification opens MainActivity in a new, cleared task, with state 11 plus the
     * path and id of the recording.
     */
    private void postReceivedNotification(String title, String path, String recordingId){
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Voice_Recorder_finished_channel");
        builder.setContentTitle(title);
        builder.setContentText("Received recording from wear device");
        builder.setSmallIcon(R.drawable.notification_watch);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("_ACTION_NOTIFICATION_OPEN_RECORDING");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("com.pridedex.voicerecorder.NEW_STATE", 11);
        intent.putExtra("RECORDING_PATH", path);
        intent.putExtra("RECORDING_UUID", recordingId);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        final Notification notification = builder.build();
        // The fixed id 2001 makes each received recording replace the previous notification
        // instead of stacking.
        notificationManager.notify(2001, notification);
    }

    @Override
    public void onChannelOpened(ChannelClient.Channel channel) {
        String path = channel.getPath();
        super.onChannelOpened(channel);
        // Channels with any other path are left to the base class.
        if (path.startsWith("/recording_transfer_")){
            //Wear device wants to send us a file, so lets try to receive it
            File directory = Utils.getRecordingsFolder(getApplicationContext(), true);

            // Day, hour, minute and second are not zero-padded, so names are not fixed width, and
            // two transfers in the same second get the same stem; the loop below resolves that.
            DateFormat df = new SimpleDateFormat("y-MM-d H-m-s");
            String date = df.format(new Date());

            String fileName = String.format("%s/%s%s%s", directory.getAbsolutePath(), "wear-", date, ".wav");
            // When "wear-<date>.wav" exists, it tries "wear-<date>-1.wav", then "-2", and so on
            // until a name is free.
            for (int i = 1; new File(fileName).exists(); i++) {
                fileName = String.format("%s/%s%s-%d%s", directory.getAbsolutePath(), "wear-", date, i, ".wav");
            }

            // Each completion listener uses the file of its own transfer.
            final File receivedFile = new File(fileName);
            try {
                // Creating the file claims the name before the transfer starts; a failure here is
                // ignored and the transfer writes to the Uri anyway.
                receivedFile.createNewFile();
            }catch (IOException ignored){}

            // false means the received data overwrites the file instead of being appended to it.
            Wearable.getChannelClient(this).receiveFile(channel, Uri.fromFile(receivedFile), false)
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            if (task.isSuccessful()){
                                //Save to database
                                String id = UUID.randomUUID().toString();
                                Record record = new Record(receivedFile.getAbsolutePath(), id);
                                record.setFileName(FileNames.formatFileName(receivedFile.getName()));
                                record.note = "Wear";
                                // The duration is read from the finished file, which is why this
                                // runs only after a successful transfer.
                                record.setDuration(Utils.getAudioDuration(receivedFile));

                                RecordManager.getInstance(DataLayerListenerService.this).saveRecord(record);
                                postReceivedNotification(receivedFile.getName(), receivedFile.getAbsolutePath(), id);

                                //Update the UI
                                Intent broadcast = new Intent("_ACTION_NOTIFICATION_OPEN_RECORDING");
                                broadcast.putExtra("com.pridedex.voicerecorder.NEW_STATE", 0);
                                broadcast.putExtra("com.pridedex.voicerecorder.OLD_STATE", 1);
                                sendBroadcast(broadcast);
                            }else if (receivedFile!=null && receivedFile.exists()){
                                // Removes the partial or empty file left by a failed transfer.
                                Utils.deleteFile(receivedFile);
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel of the received recording's notification, as RecordService makes it: a
        // watch may send before any take.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("Voice_Recorder_finished_channel",
                    getString(R.string.finished_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
