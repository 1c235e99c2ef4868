/*
 * Full-screen alarm activity that shows over the lock screen and turns the screen on for one
 * prayer event, displaying the city, the event's local time, its title and a stop button. It stays
 * only while the event is current and the stored "visible" value equals the intent's at, and
 * finishes itself one minute (early reminder) or five minutes after at. finish clears the
 * notification and the "visible" value when they still belong to this screen, and close lets other
 * code dismiss whichever instance is showing.
 */
package com.melmedor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Compact lock-screen alarm. */
public final class PrayerScreen extends Activity {
    /**
     * Weak so the static field doesn't keep a finished activity alive; close uses it to reach the
     * showing screen.
     */
    static WeakReference<PrayerScreen> visible = new WeakReference<>(null);
    final Handler timer = new Handler(Looper.getMainLooper());

    static void close() {
        var current = visible.get();
        // finish must run on the UI thread, so close posts it there.
        if (current != null) current.runOnUiThread(current::finish);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        display(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes finish compare against the new event's at.
        setIntent(intent);
        display(intent);
    }

    private void display(Intent intent) {
        // Cancels the auto-close armed for a previous intent before a new one is set.
        timer.removeCallbacksAndMessages(null);
        long at = intent.getLongExtra("at", 0);
        // Example: a regular alarm at 12:00:00 shown at 12:02:00 closes at 12:05:00 with delay
        // 180,000 ms; an early one at the same times would close at 12:01:00 and finish at once.
        long close = at + (intent.getBooleanExtra("early", false) ? 60_000 : 300_000);
        long delay = close - System.currentTimeMillis();
        // Expired, no longer current, or superseded by another stored visible time: close without
        // showing anything.
        if (delay <= 0 || !PrayerEvents.current(this, intent)
                || PrayerEngine.settings(this).getLong("visible", -1) != at) {
            finish();
            return;
        }
        visible = new WeakReference<>(this);
        // From API 27 these activity methods take the place of the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(32, 40, 32, 40);
        root.setBackgroundColor(0xFF104A37);
        // City comes from the active account's settings; empty when unset.
        var city = PrayerEngine.settings(this).getString(PrayerEngine.account(this) + ".city", "");
        label(root, city, 18);
        label(root, Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm")), 56);
        label(root, PrayerEvents.title(intent), 26);
        var stop = new Button(this);
        stop.setText("Hentikan");
        stop.setAllCaps(false);
        stop.setOnClickListener(view -> finish());
        root.addView(stop);
        setContentView(root);
        // Auto-close at the end of the window.
        timer.postDelayed(this::finish, delay);
    }

    private void label(LinearLayout root, String text, int size) {
        var view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(size);
        view.setText(text);
        view.setPadding(0, 12, 0, 12);
        root.addView(view);
    }

    @Override public void finish() {
        // Clears the shared notice and visible value only if they still refer to this screen's
        // event, so an old screen closing leaves a newer alarm's state intact.
        if (getIntent() != null && PrayerEngine.settings(this).getLong("visible", -1) == getIntent().getLongExtra("at", 0)) {
            PrayerEvents.notices(this).cancel("prayer", PrayerEvents.NOTICE);
            PrayerEngine.settings(this).edit().remove("visible").apply();
        }
        super.finish();
    }

    @Override protected void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        // Clears the static reference only if it still points here rather than to a newer
        // instance.
        if (visible.get() == this) visible.clear();
        super.onDestroy();
    }
}
