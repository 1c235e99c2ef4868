/*
 * Arms and delivers the prayer alarm. schedule asks PrayerTimes for the active account's next
 * event, sets an alarm clock whose broadcast returns to onReceive, and records the event time
 * under "next". onReceive shows a notification only when that alarm is still current and on time,
 * then calls schedule again so the chain continues. A notice's stop button sends a second action,
 * honoured only while that notice's time is stored under "visible". clear and resume let
 * PrayerEngine cancel or re-arm the chain, and the channel helpers create the three channels and
 * report their state.
 */
package com.melmedor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.time.ZoneId;

/**
 * Receives the scheduled prayer alarm, posts its notification, and arms the next one.
 */
public final class PrayerEvents extends BroadcastReceiver {
    static final String FIRE = "com.melmedor.app.PRAYER";
    static final String STOP = "com.melmedor.app.PRAYER_STOP";
    /**
     * UPDATE_CURRENT makes a matching pending intent take the new extras, so each schedule
     * overwrites the previous payload. IMMUTABLE keeps other apps from filling in the intent.
     */
    static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /**
     * One request code and notification id serve the alarm, stop and open intents and the notice.
     * Intents therefore differ only by action or target, giving one alarm and one notice at a
     * time.
     */
    static final int NOTICE = 5263961;
    /**
     * Index 0 is the early warning, 1 the adhan and 2 the channel used for prayer index 0.
     * channels() and onReceive depend on this order, and the names array in channels() must stay
     * aligned with it.
     */
    static final String[] CHANNELS = {"prayer_early_1", "prayer_adhan_1", "prayer_fajr_1"};

    static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    static NotificationManager notices(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static boolean exact(Context context) {
        // Before Android 12, exact alarms need no separate grant, so true is returned without
        // asking AlarmManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(context).canScheduleExactAlarms();
    }

    /** Sound served by the app's own content provider. */
    private static Uri audio(Context context, String file) {
        return Uri.parse("content://" + context.getPackageName() + ".prayersound/" + file);
    }

    /** Creates any prayer channel that does not exist yet. */
    static void channels(Context context) {
        String[] names = {
                "Persiapan sholat", "Adzan", "Adzan Subuh"
        };
        for (int index = 0; index < CHANNELS.length; index++) {
            // Existing channels are left untouched, so the user's changes to their importance or
            // sound are kept.
            if (notices(context).getNotificationChannel(CHANNELS[index]) != null) continue;
            NotificationChannel channel = new NotificationChannel(
                    CHANNELS[index], names[index], NotificationManager.IMPORTANCE_HIGH);
            // The early channel uses the system notification tone, and the other two use the app's
            // own files. USAGE_ALARM makes the sound follow alarm volume and alarm rules.
            Uri sound = index == 0
                    ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    : audio(context, index == 2 ? "fajr" : "adhan");
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
            channel.enableVibration(true);
            notices(context).createNotificationChannel(channel);
        }
    }

    /**
     * Returns the first channel in CHANNELS order whose importance is below high, or null when all
     * are high or none has been created.
     */
    static String lowImportanceChannel(Context context) {
        for (String name : CHANNELS) {
            NotificationChannel channel = notices(context).getNotificationChannel(name);
            if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                return name;
            }
        }
        return null;
    }

    static boolean canNotify(Context context) {
        // Creating the channels first makes each of them exist for the getNotificationChannel
        // calls below.
        channels(context);
        if (!notices(context).areNotificationsEnabled()) return false;
        // False when any one of the three channels is turned off, since alerts on that channel
        // would post nothing.
        for (String name : CHANNELS) {
            if (notices(context).getNotificationChannel(name).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    /** The pending intent for the next prayer alarm. */
    static PendingIntent nextIntent(Context context, Intent payload) {
        // The payload gets the receiver class and the FIRE action. clear and schedule cancel with
        // an empty Intent, which still matches because extras are ignored when pending intents are
        // compared.
        return PendingIntent.getBroadcast(context, NOTICE,
                payload.setClass(context, PrayerEvents.class).setAction(FIRE), FLAGS);
    }

    static void clear(Context context) {
        // Removes the notice, the screen, the armed alarm and both stored times. A late delivery
        // of the old alarm then fails the "next" check in onReceive.
        notices(context).cancel("prayer", NOTICE);
        PrayerScreen.close();
        alarms(context).cancel(nextIntent(context, new Intent()));
        PrayerEngine.settings(context).edit().remove("next").remove("visible").apply();
    }

    /** Reschedules unless the stored alarm fired within the last two minutes. */
    static void resume(Context context) {
        // With no stored time, next is 0, late equals the current time, and the alarm is
        // rescheduled.
        long next = PrayerEngine.settings(context).getLong("next", 0);
        long late = System.currentTimeMillis() - next;
        // Example: fired 30 s ago gives late 30000, so nothing is done; 3 min ago gives 180000 and
        // a future next gives a negative late, and both reschedule. Skipping keeps a delivery
        // still in onReceive from failing its "next" check after schedule replaces that value.
        if (late >= 0 && late < 120000L) return;
        schedule(context);
    }

    /** Arms the next prayer alarm for the active account, or cancels it when disabled. */
    static synchronized void schedule(Context context) {
        SharedPreferences preferences = PrayerEngine.settings(context);
        String account = PrayerEngine.account(context);
        try {
            // When the alarm is disabled, exact alarms are not granted or notifications are off,
            // the alarm and its stored time are dropped instead of armed.
            if (!preferences.getBoolean(account + ".on", false)
                    || !exact(context) || !notices(context).areNotificationsEnabled()) {
                alarms(context).cancel(nextIntent(context, new Intent()));
                preferences.edit().remove("next").apply();
                return;
            }
            // A missing or malformed coordinate throws NumberFormatException. The catch below logs
            // it, and no new alarm is armed.
            double latitude = Double.parseDouble(preferences.getString(account + ".lat", ""));
            double longitude = Double.parseDouble(preferences.getString(account + ".lon", ""));
            int lead = preferences.getInt(account + ".lead", 5);
            PrayerTimes.Event event = PrayerTimes.next(System.currentTimeMillis(),
                    ZoneId.systemDefault(), latitude, longitude, lead);
            // No event means the previous alarm and its stored time are left as they were.
            if (event == null) return;
            Intent payload = new Intent()
                    .putExtra("early", event.early).putExtra("lead", lead)
                    .putExtra("at", event.at).putExtra("which", event.index)
                    .putExtra("also", event.simultaneousEarly)
                    // Ties the alarm to the account that armed it.
                    .putExtra("account", account);
            // Opened when the user taps the upcoming alarm that the system shows for this alarm
            // clock.
            PendingIntent opener = PendingIntent.getActivity(context, NOTICE,
                    new Intent(context, MainActivity.class), FLAGS);
            // With the shared request code and the FIRE action, this replaces any prayer alarm
            // armed earlier.
            alarms(context).setAlarmClock(new AlarmManager.AlarmClockInfo(event.at, opener),
                    nextIntent(context, payload));
            // onReceive accepts only a delivery whose "at" equals this stored value.
            preferences.edit().putLong("next", event.at).apply();
        } catch (RuntimeException error) {
            Log.w("MelmeDor", "Prayer scheduling", error);
        }
    }

    static String title(Intent intent) {
        // "also" is the index of a prayer whose early warning coincides, or negative. For early
        // with lead 10, which 2 and also 3, the title is "10 menit menuju " + NAMES[2] + " · 10
        // menit menuju " + NAMES[3].
        int also = intent.getIntExtra("also", -1);
        return (intent.getBooleanExtra("early", false)
                    ? intent.getIntExtra("lead", 5) + " menit menuju " : "Waktunya sholat ")
                + PrayerTimes.NAMES[intent.getIntExtra("which", 0)]
                + (also < 0 ? "" : " · " + intent.getIntExtra("lead", 5)
                    + " menit menuju " + PrayerTimes.NAMES[also]);
    }

    static boolean current(Context context, Intent intent) {
        int which = intent.getIntExtra("which", -1);
        String account = PrayerEngine.account(context);
        // Rejects a missing or out-of-range prayer index, an alarm armed for another account, and
        // an account whose alarm is now off.
        return which >= 0 && which < PrayerTimes.NAMES.length
                && account.equals(intent.getStringExtra("account"))
                && PrayerEngine.settings(context).getBoolean(account + ".on", false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the notice still on screen may be dismissed by its stop button.
        if (STOP.equals(action)) {
            // The defaults differ (0 and -1), so a value missing on either side never matches and
            // nothing is dismissed.
            if (intent.getLongExtra("at", 0)
                    == PrayerEngine.settings(context).getLong("visible", -1)) {
                notices(context).cancel("prayer", NOTICE);
                PrayerEngine.settings(context).edit().remove("visible").apply();
                PrayerScreen.close();
            }
            return;
        }
        // Other actions are ignored and do not reschedule.
        if (!FIRE.equals(action)) return;
        long at = intent.getLongExtra("at", -1);
        // skew is how late the delivery is. An alarm for T delivered at T+90 s gives 90000 and
        // passes; one at T+3 min is dropped, though schedule still runs below. The "next" default
        // of -2 never equals the "at" default of -1.
        long skew = System.currentTimeMillis() - at;
        // Only the alarm still scheduled for this account, delivered within two minutes, is shown.
        if (current(context, intent) && at == PrayerEngine.settings(context).getLong("next", -2)
                && skew >= 0 && skew < 120000L) {
            channels(context);
            boolean early = intent.getBooleanExtra("early", false);
            // Early warnings use channel 0, prayer index 0 uses channel 2, and every other prayer
            // uses channel 1.
            String channel = CHANNELS[early ? 0 : intent.getIntExtra("which", 0) == 0 ? 2 : 1];
            if (notices(context).areNotificationsEnabled()
                    && notices(context).getNotificationChannel(channel).getImportance() > NotificationManager.IMPORTANCE_NONE) {
                // Stored before posting so that a stop carrying this time matches it.
                PrayerEngine.settings(context).edit().putLong("visible", at).apply();
                // The screen receives every alarm extra. SINGLE_TOP with CLEAR_TOP reuses an
                // existing PrayerScreen instead of stacking a new one.
                Intent opener = new Intent(context, PrayerScreen.class).putExtras(intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent open = PendingIntent.getActivity(context, NOTICE, opener, FLAGS);
                Intent dismiss = new Intent(context, PrayerEvents.class)
                        .setAction(STOP).putExtra("at", at);
                // The STOP action keeps this pending intent separate from the alarm's FIRE intent,
                // even though both use the same request code.
                PendingIntent stop = PendingIntent.getBroadcast(context, NOTICE, dismiss, FLAGS);
                Notification.Builder builder = new Notification.Builder(context, channel)
                        .setSmallIcon(context.getResources().getIdentifier("ic_notify", "drawable", context.getPackageName()))
                        .setContentTitle(title(intent))
                        .setContentText(PrayerEngine.settings(context).getString(PrayerEngine.account(context) + ".city", ""))
                        .setContentIntent(open).setCategory(Notification.CATEGORY_ALARM)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setTimeoutAfter(early ? 60_000 : 5 * 60_000)
                        .addAction(0, "Hentikan", stop);
                // The full-screen intent is set only when allowed. If posting still throws
                // SecurityException, the notice is posted again without it.
                if (Notifier.canFullScreen(context)) builder.setFullScreenIntent(open, true);
                try {
                    // The previous notice is removed before the new one is posted under the same
                    // tag and id.
                    notices(context).cancel("prayer", NOTICE);
                    notices(context).notify("prayer", NOTICE, builder.build());
                } catch (SecurityException denied) {
                    notices(context).notify("prayer", NOTICE,
                            builder.setFullScreenIntent(null, false).build());
                }
                // Also opens the screen directly when the app is in front, subject to the checks
                // in PrayerEngine.displayInApp.
                PrayerEngine.displayInApp(context, opener, channel);
            }
        }
        // Runs after every FIRE delivery, shown or not, so a stale or late alarm still leads to
        // the next one being armed.
        schedule(context);
    }
}
