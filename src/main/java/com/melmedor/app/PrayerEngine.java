/*
 * Hooks the prayer feature into the activity lifecycle and exposes it to a web page. When a
 * MainActivity starts, the first WebView in its window gets a Bridge named Prayer and loads the
 * bundled index page. The page then reads settings and today's times through today, stores them
 * with configure, and drives location through locate and location. Each attached activity's
 * PrayerGps sits in a weak map: it is started on resume when the account has GPS on, and stopped
 * on stop and destroy. The resumed activity is tracked for displayInApp, and an account change
 * clears and re-arms the alarm through PrayerEvents.
 */
package com.melmedor.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-lifetime home of the prayer engine: attaches the page bridge to each
 * {@link MainActivity} and keeps the prayer alarm in step with the active account.
 */
public class PrayerEngine extends MelmeDorApp implements Application.ActivityLifecycleCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Weakly keyed, so an activity held only here can still be collected. An entry also marks its
     * activity as already wired to its WebView.
     */
    private final WeakHashMap<Activity, PrayerGps> attached = new WeakHashMap<>();
    /**
     * The activity between its resume and pause callbacks, or null. PrayerEvents reads it through
     * displayInApp when an alarm is delivered.
     */
    private Activity resumed;

    /**
     * Per-account values live here under the account name plus a suffix such as .gps, .lat, .lon,
     * .city, .on or .lead.
     */
    static SharedPreferences settings(Context context) {
        return PrayerBackup.preferences(context);
    }

    /**
     * The active account name; every per-account key and every bridge call is checked against it.
     */
    static String account(Context context) {
        return new StateStore(context).account();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate so onActivityStarted already sees the first MainActivity.
        registerActivityLifecycleCallbacks(this);
        // Only the "dtb" file is watched. A change of its "account" key drops the old account's
        // alarm and notice and arms one for the new account.
        getSharedPreferences("dtb", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key, as when the file is cleared, does not match. clear runs first: it cancels
        // the alarm and removes the stored times, which schedule then replaces for the new
        // account.
        if ("account".equals(key)) {
            PrayerEvents.clear(this);
            PrayerEvents.schedule(this);
        }
    }

    /** Depth-first search for the first {@link WebView} in a view tree. */
    private static WebView findWeb(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched in index order, so when there are several WebViews the first
            // one reached depth-first wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView child = findWeb(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Attaching once per activity keeps a restart from adding the interface again and
        // reloading the page.
        if (!(activity instanceof MainActivity) || attached.containsKey(activity)) {
            return;
        }
        // The decor view is the window's root. When no WebView exists yet, nothing is stored in
        // the map, so the next start of the same activity tries again.
        WebView web = findWeb(activity.getWindow().getDecorView());
        if (web == null) {
            return;
        }
        PrayerGps gps = new PrayerGps(activity);
        attached.put(activity, gps);
        // Added before loadUrl because an added interface becomes visible to the page only from
        // its next load.
        web.addJavascriptInterface(new Bridge(activity, gps), "Prayer");
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Opens the prayer screen directly when the focused, non-finishing {@link MainActivity} is
     * in front and the channel and interruption settings would let a full-screen notice show.
     */
    static void displayInApp(Context context, Intent intent, String channel) {
        // Does nothing when the application object is of another class, since the resumed activity
        // is only tracked here.
        if (!(context.getApplicationContext() instanceof PrayerEngine)) {
            return;
        }
        Activity current = ((PrayerEngine) context.getApplicationContext()).resumed;
        // Without window focus, or when the activity is finishing, the posted notification is left
        // to alert on its own.
        if (!(current instanceof MainActivity) || !current.hasWindowFocus() || current.isFinishing()) {
            return;
        }
        // Only while Do Not Disturb lets alarms through.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A missing channel, or one below high importance, would not show a full-screen notice
        // either, so the screen is not forced open here.
        NotificationChannel ch = manager.getNotificationChannel(channel);
        if (!Notifier.canFullScreen(context) || ch == null || ch.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
            return;
        }
        if (Notifier.alarmsAllowed(manager)) {
            current.startActivity(intent);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set for every activity, not just MainActivity, so displayInApp can tell when something
        // else is in front.
        resumed = activity;
        if (!(activity instanceof MainActivity)) {
            return;
        }
        // Re-arms the alarm each time the main screen returns, unless the stored alarm fired under
        // two minutes ago (see PrayerEvents.resume).
        PrayerEvents.resume(this);
        // Restart location updates when the account has GPS enabled.
        PrayerGps gps = attached.get(activity);
        String account = account(this);
        // GPS defaults to off, so an account that never enabled it starts no location updates.
        if (gps != null && settings(this).getBoolean(account + ".gps", false)) {
            gps.start(account, false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is the one recorded, so a pause of another
        // activity leaves the record intact.
        if (resumed == activity) {
            resumed = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Updates stop whenever the activity leaves the screen and restart from onActivityResumed.
        PrayerGps gps = attached.get(activity);
        if (gps != null) {
            gps.stop();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing the entry here drops the activity from the map at once instead of waiting for
        // the weak key to clear, and stops its updates.
        PrayerGps gps = attached.remove(activity);
        if (gps != null) {
            gps.stop();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle out) {
    }

    /** The object exposed to the page as {@code Prayer}. */
    public static final class Bridge {
        private final Activity activity;
        private final PrayerGps gps;
        /**
         * The application context is used for settings and system services, so those calls do not
         * depend on the activity's state.
         */
        private final Context context;

        Bridge(Activity activity, PrayerGps gps) {
            this.activity = activity;
            this.gps = gps;
            this.context = activity.getApplicationContext();
        }

        /** Requests a location fix; the page polls {@link #location} for the result. */
        @JavascriptInterface
        public void locate(final String account, final boolean ask) {
            // JavaScript interface methods run on a WebView background thread, so the request is
            // posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gps.start(account, ask);
                }
            });
        }

        @JavascriptInterface
        public String location(String account) {
            return gps.result(account);
        }

        /**
         * Settings and today's prayer times for the given account as JSON; {@code {}} when the
         * account is no longer the active one.
         */
        @JavascriptInterface
        public String today(String account) {
            JSONObject json = new JSONObject();
            try {
                String active = account(context);
                // The page passes the account it shows. Any account other than the active one gets
                // an empty object, so values from a switched-away account are never returned.
                if (!active.equals(account)) {
                    return "{}";
                }
                SharedPreferences preferences = settings(context);
                json.put("gps", preferences.getBoolean(active + ".gps", false));
                // These defaults match PrayerEvents.schedule: a 5-minute lead, with the alarm and
                // GPS off.
                json.put("lead", preferences.getInt(active + ".lead", 5));
                json.put("enabled", preferences.getBoolean(active + ".on", false));
                // Without stored coordinates, only the three settings above are returned and no
                // times are computed.
                if (!preferences.contains(active + ".lat")) {
                    return json.toString();
                }
                // Coordinates are stored as strings. A malformed value throws here and is logged
                // below, and the JSON filled so far is still returned.
                double lat = Double.parseDouble(preferences.getString(active + ".lat", ""));
                double lon = Double.parseDouble(preferences.getString(active + ".lon", ""));
                json.put("city", preferences.getString(active + ".city", ""));
                json.put("lat", lat);
                json.put("lon", lon);
                JSONArray times = new JSONArray();
                ZoneId zone = ZoneId.systemDefault();
                // Times are computed for today's date in the device zone and formatted in that
                // same zone, so the list matches the device clock.
                for (long at : PrayerTimes.day(LocalDate.now(zone), lat, lon)) {
                    // A time that cannot be computed is shown as a dash.
                    times.put(at < 0 ? "–" : DateTimeFormatter.ofPattern("HH:mm").format(
                            Instant.ofEpochMilli(at).atZone(zone)));
                }
                json.put("times", times);
                json.put("zone", zone.getId());
                // Reports what may block alarms. highImportance is true only when no prayer
                // channel has importance below high, which includes the case where none exist yet.
                json.put("exact", PrayerEvents.exact(context));
                json.put("notify", PrayerEvents.canNotify(context));
                json.put("highImportance", PrayerEvents.lowImportanceChannel(context) == null);
            } catch (Exception error) {
                Log.w("MelmeDor", "Prayer display", error);
            }
            return json.toString();
        }

        /** Validates and stores the account's prayer settings in one commit, then reschedules. */
        @JavascriptInterface
        public synchronized boolean configure(String account, String city, double latitude,
                                              double longitude, boolean enabled, boolean gpsEnabled, int minutes) {
            String active = account(context);
            // Accepts only a lead of 0 to 120 minutes, the active account, a non-blank city of at
            // most 80 untrimmed characters, and finite coordinates within ±65° latitude and ±180°
            // longitude. For example, minutes 121 or latitude 66.5 returns false and stores
            // nothing.
            if (minutes < 0 || minutes > 120 || !active.equals(account)
                    || city == null || city.trim().isEmpty() || city.length() > 80
                    || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || Math.abs(latitude) > 65 || Math.abs(longitude) > 180) return false;
            // commit, not apply, so the write's result is known before rescheduling and is
            // returned to the page. Double.toString round-trips the exact double that today and
            // schedule parse back.
            boolean stored = settings(context).edit()
                    .putString(active + ".city", city.trim())
                    .putString(active + ".lat", Double.toString(latitude))
                    .putString(active + ".lon", Double.toString(longitude))
                    .putBoolean(active + ".on", enabled)
                    .putBoolean(active + ".gps", gpsEnabled)
                    .putInt(active + ".lead", minutes)
                    .commit();
            if (stored) {
                // Posted to the UI thread like gps.start, since this method runs on a WebView
                // background thread.
                if (!gpsEnabled) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gps.stop();
                        }
                    });
                }
                // Cancels the alarm and removes any visible notice from the old settings before
                // arming one from the new values.
                PrayerEvents.clear(context);
                PrayerEvents.schedule(context);
            }
            return stored;
        }

        @JavascriptInterface
        public void openAlarmSettings() {
            activity.runOnUiThread(() -> {
                // Channels must exist before their importance is read.
                PrayerEvents.channels(context);
                String uri = "package:" + context.getPackageName();
                Intent screen;
                // Screens are chosen by what blocks alerts first: notifications off, then the
                // full-screen permission (a settings screen that exists only on Android 14 and
                // later), then a lowered channel.
                if (!PrayerEvents.notices(context).areNotificationsEnabled()) {
                    screen = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                } else if (!Notifier.canFullScreen(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    screen = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse(uri));
                } else {
                    // Point at the channel whose importance is too low, if any.
                    String channel = PrayerEvents.lowImportanceChannel(context);
                    String action = channel == null ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                                   : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS;
                    // When no channel is low, the channel extra is null and the app-level
                    // notification screen opens.
                    screen = new Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, channel);
                }
                try {
                    activity.startActivity(screen);
                } catch (ActivityNotFoundException ignored) {
                    // Fall back to the App Info screen.
                    activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(uri)));
                }
            });
        }

        @JavascriptInterface
        public boolean openDeveloperSite() {
            Intent site = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://developer.example"));
            // Returns false when no app can handle the link or starting it is refused, so the page
            // can react.
            try {
                activity.startActivity(site);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                return false;
            }
        }
    }
}
