/*
 * App widget provider for the small widget, which has a single record view. On a system update it
 * binds that view's click to the recording service and pushes the layout. When the service reports
 * a change, it swaps the icon between record and stop by the service's state and pushes the new
 * layout to every placed instance. getInstance gives one shared object for those service calls.
 */
package com.pridedex.voicerecorder.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.services.RecordService;

public class WidgetSmallControler extends AppWidgetProvider {

    String timerFormat = "%02d:%02d";

    /**
     * Shared object returned by getInstance, created on first use.
     */
    private static WidgetSmallControler instance = null;

    /**
     * Static, so all objects of this class see the last state read.
     */
    private static boolean isRecording = false;

    /**
     * Synchronized so concurrent first calls create only one object.
     */
    synchronized public static WidgetSmallControler getInstance( ) {

        if (instance == null)
            instance = new WidgetSmallControler();
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        buildAndUpdate(context, appWidgetIds);
    }

    /**
     * Only the click action is bound, so the icon shows the layout default until the service
     * reports a state.
     */
    private void buildAndUpdate(Context context, int[] widgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small); // get the remoteviews


        bindClickIntents(context, views, false);

        pushUpdate(context, widgetIds, views);
    }

    private boolean hasWidgetInstances(Context context){

        return AppWidgetManager.getInstance(context) // always use getInstance(context)
                .getAppWidgetIds( new ComponentName(context, this.getClass()) ).length > 0; // anything greater than zero
    }

    // Sends a click on the record view to the record service
    private void bindClickIntents(Context context, RemoteViews views, boolean isRecording) {

        ComponentName serviceName = new ComponentName(context, RecordService.class);

        // Same action, component and extra as the large widget's record click, so RecordService
        // receives the same start request from both widgets.
        Intent intent = new Intent("com.pridedex.voicerecorder.CLICK");
        intent.setComponent(serviceName);
        intent.putExtra("com.pridedex.voicerecorder.START_SERVICE", "com.pridedex.voicerecorder.EXTRA_START");

        // Request code 201 differs from the large widget's 301. PendingIntent matching ignores
        // extras, so with the same code the two identical intents would be one PendingIntent, and
        // FLAG_CANCEL_CURRENT would cancel the other widget's.
        PendingIntent startButtonIntent = PendingIntent.getService(context, 201,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.record_view, startButtonIntent);

    }

    private void updateRecordingViews(RecordService recorderService, int[] widgetIds) {
        RemoteViews contentView =
                new RemoteViews(recorderService.getPackageName(), R.layout.widget_small);

        int recorderState = recorderService.getState();
        // Only state 1 counts as recording and shows the stop icon.
        isRecording = recorderState == 1;

        if(isRecording)
            contentView.setImageViewResource(R.id.record_view, R.drawable.stop);
        else
            contentView.setImageViewResource(R.id.record_view, R.drawable.ic_recording);

        // The new RemoteViews replace the drawn ones, so the click must be bound again or the view
        // would stop responding.
        bindClickIntents(recorderService, contentView, isRecording);

        this.pushUpdate(recorderService, widgetIds, contentView);
    }

    private void pushUpdate(Context context, int[] widgetIds, RemoteViews views) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Null ids update every instance of this provider by component name.
        if (widgetIds != null)

            manager.updateAppWidget(widgetIds, views);
        else
            manager.updateAppWidget(new ComponentName(context, this.getClass()),  views);
    }

    public void onRecordingUpdate(RecordService recorderService, String action) {

        // Skips building views when no small widget is placed.
        if(!hasWidgetInstances(recorderService)) return;

        this.updateRecordingViews(recorderService, null);
    }
}
