/*
 * Tracks the device's location for the account that PrayerEngine reports as active, keeping the
 * newest fix no older than fifteen minutes and a status string for the user. start checks the
 * account and location permission, seeds the fix from last-known positions, subscribes to every
 * enabled provider, asks once for a current fix and arms a 25-second timeout. onLocationChanged
 * takes fresher fixes and, when the account has GPS mode on, saves coordinates that moved and
 * reschedules events. result reports the state as JSON. stop ends the search, and the generation
 * counter makes callbacks from an earlier start ignore themselves.
 */
package com.melmedor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.function.Consumer;

import org.json.JSONObject;

final class PrayerGps implements LocationListener {
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    /**
     * Fifteen minutes in nanoseconds (15 × 60 × 10^9), compared with elapsed-realtime ages so
     * wall-clock changes don't affect it.
     */
    private static final long MAX_AGE = 15L * 60L * 1_000_000_000L;
    private final Activity activity;
    private final LocationManager manager;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Account that the current fix and subscription belong to; empty until the first start.
     */
    private String owner = "";
    private Location fix;
    private CancellationSignal oneShot;
    private boolean watching;
    /**
     * True from each start until a fresh update arrives; while true the timeout may fire and
     * result reports cached as true.
     */
    private boolean cached;
    /**
     * Set when the 25-second timeout fires without a fresh update; it blocks non-manual restarts
     * until stop clears it.
     */
    private boolean timedOut;
    private String status = "";
    /**
     * Incremented by every stop; callbacks capture it during start and do nothing once it has
     * moved on.
     */
    private int generation;

    PrayerGps(Activity activity) {
        this.activity = activity;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Accepts a fix only if its age is from zero up to just under fifteen minutes and its latitude
     * is within ±65 degrees; null is rejected.
     */
    private boolean recent(Location location) {
        if (location == null) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age < MAX_AGE
                && Math.abs(location.getLatitude()) <= 65.0
                && Math.abs(location.getLongitude()) <= 180.0;
    }

    /**
     * Either coarse or fine permission is enough here; GPS itself needs fine, which start checks
     * separately.
     */
    boolean allowed() {
        return activity.checkSelfPermission(COARSE) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(FINE) == PackageManager.PERMISSION_GRANTED;
    }

    synchronized void stop() {
        // Bumping the counter first makes a pending one-shot result or timeout from the earlier
        // start discard itself even if it is already queued.
        generation++;
        timer.removeCallbacksAndMessages(null);
        if (oneShot != null) {
            oneShot.cancel();
            oneShot = null;
        }
        // Clearing timedOut lets the next start subscribe again.
        timedOut = false;
        if (watching) {
            // A SecurityException here is ignored so the watching flag is still reset.
            try { manager.removeUpdates(this); } catch (SecurityException ignored) { }
            watching = false;
        }
    }

    private void openSettings(String action, boolean app) {
        Intent intent = new Intent().setAction(action);
        // The package: URI points the app-details screen at this app; the location-source screen
        // takes no data.
        if (app) intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // A missing settings screen is ignored.
        try { activity.startActivity(intent); } catch (ActivityNotFoundException ignored) { }
    }

    synchronized void start(String username, boolean manual) {
        String active = PrayerEngine.account(activity);
        // Calls for an account other than the active one do nothing; switching owner drops the old
        // subscription and fix so the previous account's position isn't carried over.
        if (!active.equals(username)) return;
        if (!owner.equals(username)) {
            stop();
            owner = username;
            fix = null;
        }
        if (!allowed()) {
            stop();
            fix = null;
            status = "Izinkan lokasi saat aplikasi digunakan.";
            if (manual) {
                var permissions = activity.getSharedPreferences("prayer-permissions", Activity.MODE_PRIVATE);
                // Asked before and neither rationale shown is treated as a lasting denial, so the
                // app's settings screen opens instead; otherwise the request is recorded and the
                // system dialog shown with request code 86.
                if (permissions.getBoolean("requested", false)
                        && !activity.shouldShowRequestPermissionRationale(FINE)
                        && !activity.shouldShowRequestPermissionRationale(COARSE)) {
                    openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
                } else {
                    permissions.edit().putBoolean("requested", true).apply();
                    activity.requestPermissions(new String[]{FINE, COARSE}, 86);
                }
            }
            return;
        }
        // A manual call always restarts from scratch and clears a timeout; an automatic call
        // leaves a running or timed-out search alone.
        if (manual) stop();
        if (watching || timedOut) return;
        status = "Mencari lokasi HP…";
        // Marks that no fresh update has arrived yet for this search.
        cached = true;
        // A stale fix from the last search is dropped before last-known positions are compared.
        if (!recent(fix)) fix = null;
        boolean found = false;
        String first = null;
        // Providers are tried in this order; the first one subscribed also serves the one-shot
        // request.
        for (String provider : new String[]{LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            // GPS is skipped without fine permission.
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    && activity.checkSelfPermission(FINE) != PackageManager.PERMISSION_GRANTED) continue;
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                var last = manager.getLastKnownLocation(provider);
                // Keeps the newest recent last-known position across all providers.
                if (recent(last) && (fix == null || last.getElapsedRealtimeNanos() > fix.getElapsedRealtimeNanos())) fix = last;
                // The passive provider only contributes its last-known position and is not
                // subscribed.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                // Updates at most every 10 seconds with no minimum distance, delivered on the main
                // thread.
                manager.requestLocationUpdates(provider, 10_000, 0, this, Looper.getMainLooper());
                watching = true;
                found = true;
                if (first == null) first = provider;
            } catch (RuntimeException ignored) { }
        }
        // Nothing could be subscribed; on a manual call with no usable fix the system location
        // settings are opened.
        if (!found) {
            status = "Aktifkan lokasi HP atau pilih kota manual.";
            if (manual && fix == null) openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS, false);
            return;
        }
        // One-shot request for a fresh fix alongside the continuous updates.
        var token = generation;
        // getCurrentLocation exists from Android 11 (API R); earlier versions rely on the
        // subscriptions alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && first != null) {
            oneShot = new CancellationSignal();
            try {
                manager.getCurrentLocation(first, oneShot, activity.getMainExecutor(), location -> {
                    synchronized (this) {
                        // A result arriving after stop or a later start is dropped; otherwise it
                        // passes through the same checks as a regular update.
                        if (token != generation) return;
                        if (location != null) onLocationChanged(location);
                    }
                });
            } catch (RuntimeException ignored) { }
        }
        // After 25 seconds with no fresh update the search stops and is marked timed out; stop
        // clears timedOut, so it is set afterwards. The status then depends on whether a recent
        // last-known fix remains.
        timer.postDelayed(() -> {
            synchronized (this) {
                if (token != generation || !cached) return;
                stop();
                timedOut = true;
                status = recent(fix)
                        ? "Lokasi terakhir HP tersedia."
                        : "Belum mendapat lokasi dalam 25 detik. Ketuk Coba lagi atau pilih kota manual.";
            }
        }, 25_000);
    }

    @Override public synchronized void onLocationChanged(Location location) {
        // Drops updates for a changed account, after permission loss, after stop, or when older
        // than fifteen minutes or beyond ±65° latitude.
        if (!owner.equals(PrayerEngine.account(activity)) || !allowed() || !watching || !recent(location)) return;
        // Also drops an update older than the fix already held, since several providers feed this
        // listener.
        if (fix != null && fix.getElapsedRealtimeNanos() > location.getElapsedRealtimeNanos()) return;
        // A fresh update ends the cached phase and cancels the pending timeout.
        cached = false;
        timer.removeCallbacksAndMessages(null);
        fix = location;
        status = "Lokasi HP ditemukan.";
        var settings = PrayerEngine.settings(activity);
        // Coordinates are persisted only for an account whose gps setting is on.
        if (!settings.getBoolean(owner + ".gps", false)) return;
        var latitude = location.getLatitude();
        var longitude = location.getLongitude();
        if (Math.abs(latitude) > 65.0) return;
        // Missing stored coordinates default to 0,0.
        var oldLatitude = Double.parseDouble(settings.getString(owner + ".lat", "0"));
        var oldLongitude = Double.parseDouble(settings.getString(owner + ".lon", "0"));
        // Saves only when the latitude and longitude changes sum to at least 0.005°; a move of
        // 0.003° north and 0.001° east (0.004) is ignored, avoiding a reschedule for small jitter.
        if (Math.abs(latitude - oldLatitude) + Math.abs(longitude - oldLongitude) < .005) return;
        settings.edit()
                .putString(owner + ".lat", Double.toString(latitude))
                .putString(owner + ".lon", Double.toString(longitude)).apply();
        // New coordinates change the prayer times, so events are scheduled again.
        PrayerEvents.schedule(activity);
    }

    /**
     * Returns {} for another account or when the active account differs; otherwise status, retry
     * (timed out) and cached, plus lat and lon only while permission holds and the fix is recent.
     */
    synchronized String result(String username) {
        var json = new JSONObject();
        try {
            if (!owner.equals(username) || !username.equals(PrayerEngine.account(activity))) return "{}";
            json.put("status", status);
            json.put("retry", timedOut);
            json.put("cached", cached);
            // When a fresh update came but has aged past fifteen minutes while still subscribed,
            // the status is replaced with a prompt to search again.
            if (!recent(fix) && !cached && watching) json.put("status", "Menunggu pembaruan lokasi. Ketuk Cari lokasi saya untuk mencari lagi.");
            if (allowed() && recent(fix)) {
                json.put("lat", fix.getLatitude());
                json.put("lon", fix.getLongitude());
            }
        } catch (Exception ignored) { }
        return json.toString();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
}
