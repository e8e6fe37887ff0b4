package app.util2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.license.ScheduleDatabase;

import com.pridedex.voicerecorder.model.Schedule;
import com.pridedex.voicerecorder.services.RecordService;

import java.util.ArrayList;

public class AlarmScheduler {
    private final Context context;
    private ScheduleDatabase store;
    private final AlarmManager alarmManager;
    private ArrayList<Schedule> schedules;

    public AlarmScheduler(Context context) {
        this.context = context;
        this.store = new ScheduleDatabase(context);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        loadSchedules();
    }

    // Currently a no-op.
    private void notifyHasSchedules(boolean hasSchedules) {
    }

    private PendingIntent createPendingIntent(Schedule data) {
        ComponentName serviceName = new ComponentName(context, RecordService.class);
        // The action carries the serialized schedule. With the request code always 0, this is what
        // keeps each schedule's PendingIntent distinct. Cancelling matches only when the schedule
        // serializes exactly as it did at scheduling time.
        Intent intent = new Intent("_schedule" + data.serialize());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(serviceName);
        return PendingIntent.getForegroundService(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Old rows are deleted before loading, so the list never holds them. This runs database work
     * on the constructor's thread.
     */
    private void loadSchedules() {
        this.store.deleteOldSchedules();
        this.schedules = this.store.getAllSchedules();
        notifyHasSchedules(schedules.size() > 0);
    }

    public void addSchedule(Schedule schedule) {
        store.insertSchedule(schedule);
        schedules.add(schedule);

        scheduleAlarm(schedule, null);
        notifyHasSchedules(true);
    }

    public void removeSchedule(Schedule schedule) {
        store.deleteSchedule(schedule);
        schedules.remove(schedule);

        PendingIntent pendingIntent = createPendingIntent(schedule);
        alarmManager.cancel(pendingIntent);
        notifyHasSchedules(schedules.size() > 0);
    }

    /**
     * Returns the live list, not a copy. Changes made through it are not written to the store.
     */
    public ArrayList<Schedule> getSchedules() {
        return this.schedules;
    }

    public void close() {
        this.store.close();
    }

    /**
     * Builds the new PendingIntent before cancelling the old one. If both schedules serialize the
     * same, they share one PendingIntent, so the cancel must come before the set or it would clear
     * the new alarm.
     */
    public void scheduleAlarm(Schedule schedule, Schedule oldSchedule) {
        PendingIntent pendingIntent = createPendingIntent(schedule);
        if (oldSchedule != null) {
            PendingIntent oldPendingIntent = createPendingIntent(oldSchedule);
            alarmManager.cancel(oldPendingIntent);
        }
        // On API 23+ the alarm still fires in Doze; startTime is wall-clock milliseconds, because
        // of RTC_WAKEUP.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    schedule.startTime,
                    pendingIntent
            );
        } else {
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    schedule.startTime,
                    pendingIntent
            );
        }
    }

    public void updateSchedule(Schedule oldSchedule, Schedule schedule) {
        store.updateSchedule(oldSchedule, schedule);
        scheduleAlarm(schedule, oldSchedule);
    }
}
