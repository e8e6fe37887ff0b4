/*
 * App widget provider for the large widget. When the system asks for an update, it pushes a fresh
 * layout with only its click actions bound. When the recording service reports a change through
 * onRecordingUpdate, it rebuilds the layout from the service's state: record or stop icon, pause
 * or play icon, an mm:ss timer and the recording's display name. It then pushes the result to
 * every placed instance. getInstance gives one shared object for those service calls, apart from
 * the instances the system creates to deliver widget broadcasts.
 */
package com.pridedex.voicerecorder.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.services.RecordService;
import com.pridedex.voicerecorder.ui.MainActivity;

import java.io.File;

import app.util2.FileNames;

public class WidgetControler extends AppWidgetProvider {

    /**
     * Static, so the last state read by updateRecordingViews is shared across all objects of this
     * class.
     */
    private static boolean isRecording  = false;
    private static WidgetControler instance = null;
    /**
     * Two zero-padded fields, minutes then seconds.
     */
    private String timerFormat = "%02d:%02d";

    // synchronized method to  control simultaneous access
    synchronized public static WidgetControler getInstance( ) {

        // Created on the first call; the method is synchronized so two threads calling it at once
        // share one object.
        if (instance == null)
            instance = new WidgetControler();
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        buildAndUpdate(context, appWidgetIds);
    }

    /**
     * A new RemoteViews with only the click actions bound, so icons and texts show their layout
     * defaults until the service reports a state.
     */
    private void buildAndUpdate(Context context, int[] widgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout); // get the remoteviews

        bindClickIntents(context, views, false);

        pushUpdate(context, widgetIds, views); // notify the widget to update changes
    }

    // true when at least one widget of this provider is placed
    private boolean hasWidgetInstances(Context context){

        return AppWidgetManager.getInstance(context) // always use getInstance(context)
                .getAppWidgetIds( new ComponentName(context, this.getClass()) ).length > 0; // anything greater than zero is considered true
    }

    /**
     * The three PendingIntents use distinct request codes, 301, 302 and 303, so none replaces
     * another. FLAG_CANCEL_CURRENT drops any earlier intent with the same code and intent before
     * creating the new one.
     */
    private void bindClickIntents(Context context, RemoteViews views, boolean isRecording) {
        // Intent to open app if user clicks any areas within widget panel instead of buttons
        Intent intent = new Intent(context, MainActivity.class);
        // Intent to if user hit button to pause active recording
        Intent pauseIntent = new Intent("com.pridedex.voicerecorder.PAUSE_RECORDING");

        ComponentName serviceName = new ComponentName(context, RecordService.class);
        // Intent to start of interrupt recording
        Intent recordIntent = new Intent("com.pridedex.voicerecorder.CLICK");
        // The explicit component sends the click straight to RecordService. The extra is the only
        // thing that marks it as a widget start request.
        recordIntent.putExtra("com.pridedex.voicerecorder.START_SERVICE", "com.pridedex.voicerecorder.EXTRA_START");
        recordIntent.setComponent(serviceName);
        PendingIntent recordServiceIntent = PendingIntent.getService(context, 301,
                recordIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent appIntent = PendingIntent.getActivity(context, 302,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The pause click is an implicit broadcast that carries only its action, with no component
        // set.
        views.setOnClickPendingIntent(R.id.pause_button, PendingIntent.getBroadcast(context, 303,
                pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.app_link, appIntent);

        views.setOnClickPendingIntent(R.id.record_button, recordServiceIntent);

    }

    private void pushUpdate(Context context, int[] widgetIds, RemoteViews views) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Null ids mean "all instances": the update goes to every widget of this provider, looked
        // up by its component name.
        if (widgetIds != null)

            manager.updateAppWidget(widgetIds, views);
        else
            manager.updateAppWidget(new ComponentName(context, this.getClass()),  views);
    }

    public void onRecordingUpdate(RecordService recorderService, String action) {

        // Nothing is built when no widget of this provider is placed.
        if (!hasWidgetInstances(recorderService)) return;

        updateRecordingViews(recorderService, null);
    }

    /**
     * Reads the service's state fresh on every call and replaces the whole drawn layout.
     */
    public void updateRecordingViews(RecordService recorderService, int[] widgetIds) {

        recorderService.getResources();
        RemoteViews contentView = new RemoteViews(recorderService.getPackageName(), R.layout.widget_layout);

        boolean isPaused = recorderService.isPaused();
        int recorderState = recorderService.getState();
        // Only state 1 counts as recording; any other value shows the record icon and hides the
        // pause button.
        isRecording = recorderState == 1;

        if(isRecording)
            contentView.setImageViewResource(R.id.record_button, R.drawable.stop);
        else
            contentView.setImageViewResource(R.id.record_button, R.drawable.ic_recording);

        if (isPaused)
            contentView.setImageViewResource(R.id.pause_button, R.drawable.play);
        else
            contentView.setImageViewResource(R.id.pause_button, R.drawable.pause);

        int timerSeconds = recorderService.getDuration();

        // The seconds are split into minutes and the remainder; for example, 125 s gives 2 and 5,
        // shown as "02:05". Minutes are not capped, so 6000 s shows "100:00".
        String timerValue = String.format(timerFormat, timerSeconds / 60, timerSeconds % 60);

        String recordingPath = recorderService.getRecordingPath();
        // Empty when the service has no path; otherwise only the file-name part is passed through
        // FileNames.toDisplayName.
        String recordingName = (recordingPath == null)? "":
                FileNames.toDisplayName(new File(recordingPath).getName());

        contentView.setTextViewText(R.id.widget_recording_name, recordingName);
        contentView.setTextViewText(R.id.widget_timer, timerValue);
        // The name row appears only while recording and when the name is non-empty.
        contentView.setViewVisibility(R.id.widget_recording_name, (isRecording && recordingName.length() > 0)? View.VISIBLE: View.GONE);
        contentView.setViewVisibility(R.id.pause_button, (isRecording)? View.VISIBLE: View.GONE);

        // The new RemoteViews replace the drawn ones, so the clicks are bound again as well.
        bindClickIntents(recorderService, contentView, isRecording);

        // Null ids send the result to every placed instance.
        pushUpdate(recorderService, widgetIds, contentView);
    }
}
