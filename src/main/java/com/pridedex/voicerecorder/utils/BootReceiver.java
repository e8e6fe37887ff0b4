/*
 * Re-registers every stored recording schedule with the alarm system when this broadcast arrives,
 * scheduling each one through a single AlarmScheduler that is closed after the loop.
 */
package com.pridedex.voicerecorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridedex.voicerecorder.model.Schedule;

import app.util2.AlarmScheduler;

/**
 * Restores scheduled recording alarms after device boot.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    AlarmScheduler scheduler = new AlarmScheduler(context);
    for (Schedule schedule : scheduler.getSchedules()) {
      scheduler.scheduleAlarm(schedule, null);
    }
    scheduler.close();
  }
}
