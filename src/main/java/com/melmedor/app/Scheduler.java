package com.melmedor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arms one alarm for each job of the active account that is not done, and rings it: at the job's
 * date, then every interval until it is ticked done.
 */
public final class Scheduler extends BroadcastReceiver {
    static final String FIRE = "com.melmedor.app.JOB";

    /** One pending intent per job, told apart by its data URI. */
    private static PendingIntent intent(Context context, String account, String id, long at) {
        Uri job = new Uri.Builder().scheme("dtb").authority("job").appendPath(account).appendPath(id).build();
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Scheduler.class).setAction(FIRE)
                .setData(job).putExtra("account", account).putExtra("jobId", id).putExtra("at", at),
                PrayerEvents.FLAGS);
    }

    /**
     * Cancels the alarms armed before, whose job ids are kept in the "dtb" preferences, and arms
     * the next step of each job that is not done. A job that is done or gone gets Notifier.cancel.
     * The tasks are read first, so a state that cannot be read cancels nothing.
     */
    static synchronized void rebuild(Context context, JSONObject state) throws Exception {
        String account = new StateStore(context).account();
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        JSONArray tasks = state.optJSONArray("tasks");
        Map<String, Long> steps = new HashMap<>();
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.optBoolean("done")) continue;
            long date = LocalDateTime.parse(task.getString("date")).atZone(zone).toInstant().toEpochMilli();
            steps.put(task.getString("id"), ReminderPolicy.next(date, false, null, task.optInt("interval", 15), now, zone));
        }
        SharedPreferences preferences = context.getSharedPreferences("dtb", Context.MODE_PRIVATE);
        AlarmManager alarms = PrayerEvents.alarms(context);
        for (String before : preferences.getStringSet("jobAlarms", new HashSet<>())) {
            String[] job = before.split("\n", 2);
            alarms.cancel(intent(context, job[0], job[1], 0));
            if (!job[0].equals(account) || !steps.containsKey(job[1])) Notifier.cancel(context, job[1]);
        }
        Set<String> armed = new HashSet<>();
        for (String id : steps.keySet()) {
            long at = steps.get(id);
            PendingIntent ring = intent(context, account, id, at);
            if (PrayerEvents.exact(context)) {
                PendingIntent opener = PendingIntent.getActivity(context, id.hashCode(),
                        new Intent(context, MainActivity.class).putExtra("jobId", id), PrayerEvents.FLAGS);
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, opener), ring);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, ring);
            }
            armed.add(account + "\n" + id);
        }
        preferences.edit().putStringSet("jobAlarms", armed).apply();
    }

    /** Rings the job while its account is active and it is still due, then arms its next step. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FIRE.equals(intent.getAction())) return;
        String account = intent.getStringExtra("account"), id = intent.getStringExtra("jobId");
        try {
            synchronized (StateStore.LOCK) {
                StateStore store = new StateStore(context);
                JSONObject state = store.load();
                JSONArray tasks = state.optJSONArray("tasks");
                for (int i = 0; account.equals(store.account()) && tasks != null && i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    if (!id.equals(task.getString("id")) || !ReminderPolicy.shouldNotify(intent.getLongExtra("at", 0),
                            task.optBoolean("done"), System.currentTimeMillis())) continue;
                    String text = "Pengingat berulang setiap " + task.optInt("interval", 15) + " menit sampai dicentang selesai.";
                    // A blocked alarm channel does not stop plain reminders.
                    if (!Notifier.showAlarm(context, id, account, task.getString("name"), text, false)) {
                        Notifier.show(context, id, task.getString("name"), text);
                    }
                }
                rebuild(context, state);
            }
        } catch (Exception error) {
            Log.e("MelmeDor", "Could not ring reminder", error);
        }
    }
}
