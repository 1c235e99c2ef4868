package com.melmedor.app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Events that can change wall-clock or exact-alarm behavior rebuild the reminders.
        List<String> supportedActions = Arrays.asList(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        // Any other broadcast action is ignored.
        if (!supportedActions.contains(intent.getAction())) return;
        try {
            // A failure is only logged, so the receiver never crashes and the existing alarms stay
            // as they were.
            Scheduler.rebuild(context, new StateStore(context).load());
        } catch (Exception error) {
            Log.e("MelmeDor", "Could not restore reminders", error);
        }
    }
}
