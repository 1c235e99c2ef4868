/*
 * Exercises the Prayer bridge with account "a" active and exact alarms allowed: its settings
 * checks, the prayer alarm and its notice, account switches, the prayer screen, the sound provider
 * and GPS. The fire helper stands in for the alarm coming due: it writes the expected trigger time
 * into "next" and broadcasts the armed intent, with the extras each case sets. Cases read the
 * "next" and "visible" settings to see what the receiver and the screen recorded.
 */
package com.melmedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The Prayer bridge, the prayer alarm and its screen, its sounds and the GPS position. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
    private final SharedPreferences settings = PrayerEngine.settings(app);
    private Activity screen;
    private PrayerEngine.Bridge prayer;

    @Before
    public void start() throws Exception {
        // Allowing exact alarms lets the prayer alarm be armed as an alarm clock, which
        // configure's case checks through getAlarmClockInfo.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        screen = Launcher.launch();
        prayer = (PrayerEngine.Bridge) Launcher.page(screen).getJavascriptInterface("Prayer");
        // The active account is "a", so configure and the alarm checks below treat "b" as not
        // active.
        new StateStore(app).switchTo("a");
    }

    @Test
    public void configureStoresGoodSettingsAndRefusesEachBadField() throws Exception {
        // The city is stored trimmed, the alarm is armed at the stored "next" time, and today
        // gives five HH:MM times and a zone.
        assertTrue(prayer.configure("a", " Jakarta ", -6.2, 106.8, true, false, 10));
        assertEquals("Jakarta", settings.getString("a.city", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm.getAlarmClockInfo());
        assertEquals(settings.getLong("next", 0), alarm.getTriggerAtMs());
        JSONObject today = new JSONObject(prayer.today("a"));
        assertEquals(5, today.getJSONArray("times").length());
        assertTrue(today.getString("times").matches(".*\"\\d\\d:\\d\\d\".*"));
        assertTrue(today.has("zone"));
        assertEquals("{}", prayer.today("b"));

        String longCity = "x".repeat(81);
        // Each refused call changes one field: an account that is not active, a blank, null or
        // 81-character city, a NaN latitude, latitude 65.1, longitude 180.1, and lead -1 or 121.
        // The stored city stays Jakarta.
        assertFalse(prayer.configure("b", "Bogor", -6.6, 106.8, true, false, 10));
        assertFalse(prayer.configure("a", " ", -6.6, 106.8, true, false, 10));
        assertFalse(prayer.configure("a", null, -6.6, 106.8, true, false, 10));
        assertFalse(prayer.configure("a", longCity, -6.6, 106.8, true, false, 10));
        assertFalse(prayer.configure("a", "Bogor", Double.NaN, 106.8, true, false, 10));
        assertFalse(prayer.configure("a", "Bogor", 65.1, 106.8, true, false, 10));
        assertFalse(prayer.configure("a", "Bogor", -6.6, 180.1, true, false, 10));
        assertFalse(prayer.configure("a", "Bogor", -6.6, 106.8, true, false, -1));
        assertFalse(prayer.configure("a", "Bogor", -6.6, 106.8, true, false, 121));
        assertEquals("Jakarta", settings.getString("a.city", null));
    }

    private Intent armed() {
        // The broadcast intent behind the next armed alarm, so a case can fire it again with its
        // own extras.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Delivers the alarm as if its time had just come. */
    private void fire(Intent alarm, long at) {
        // The receiver compares the alarm's "at" with "next". Writing "next" first makes this
        // delivery count as the one that is due.
        settings.edit().putLong("next", at).commit();
        app.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmPostsItsNoticeAndArmsTheNext() {
        prayer.configure("a", "Jakarta", -6.2, 106.8, true, false, 10);
        // A time one second ago, with which 0 and early false. That should give the Subuh notice
        // on the fajr channel.
        long at = System.currentTimeMillis() - 1000;
        Intent alarm = new Intent(armed()).putExtra("at", at).putExtra("early", false).putExtra("which", 0).putExtra("also", -1);
        // Both deliveries must post nothing: one names account "b" while "a" is active, and the
        // other's at is 200 000 ms earlier than "next".
        fire(new Intent(alarm).putExtra("account", "b"), at);
        fire(new Intent(alarm).putExtra("at", at - 200_000), at);
        assertNull(notices.getNotification("prayer", PrayerEvents.NOTICE));

        // The matching delivery posts the notice and records its time in "visible". It then arms a
        // later "next" that the new alarm carries.
        fire(alarm, at);
        Notification notice = notices.getNotification("prayer", PrayerEvents.NOTICE);
        assertEquals("prayer_fajr_1", notice.getChannelId());
        assertEquals(R.drawable.ic_notify, notice.getSmallIcon().getResId());
        assertEquals("Waktunya sholat Subuh", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PrayerScreen.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(at, settings.getLong("visible", 0));
        assertTrue(settings.getLong("next", 0) > at);
        assertEquals(settings.getLong("next", 0), armed().getLongExtra("at", 0));

        // STOP for a different time leaves the notice. STOP with the notice's own time removes it
        // and clears "visible".
        app.sendBroadcast(new Intent(app, PrayerEvents.class).setAction(PrayerEvents.STOP).putExtra("at", at - 1));
        ShadowLooper.idleMainLooper();
        assertNotNull(notices.getNotification("prayer", PrayerEvents.NOTICE));
        app.sendBroadcast(new Intent(app, PrayerEvents.class).setAction(PrayerEvents.STOP).putExtra("at", at));
        ShadowLooper.idleMainLooper();
        assertNull(notices.getNotification("prayer", PrayerEvents.NOTICE));
        assertFalse(settings.contains("visible"));
    }

    @Test
    public void accountSwitchClearsAndRearms() {
        // Gives both accounts settings. An early alarm for which 2 uses the prayer_early_1
        // channel, and switching to "b" clears that notice and re-arms the alarm for "b".
        new StateStore(app).switchTo("b");
        prayer.configure("b", "Bogor", -6.6, 106.8, true, false, 10);
        new StateStore(app).switchTo("a");
        assertTrue(prayer.configure("a", "Jakarta", -6.2, 106.8, true, false, 10));
        long at = System.currentTimeMillis() - 1000;
        fire(armed().putExtra("at", at).putExtra("early", true).putExtra("which", 2), at);
        assertEquals("prayer_early_1", notices.getNotification("prayer", PrayerEvents.NOTICE).getChannelId());
        new StateStore(app).switchTo("b");
        assertNull(notices.getNotification("prayer", PrayerEvents.NOTICE));
        assertEquals("b", armed().getStringExtra("account"));
    }

    @Test
    public void screenShowsTheAlarmAndClosesWithItsButton() {
        prayer.configure("a", "Jakarta", -6.2, 106.8, true, false, 10);
        // Without "visible" matching the intent's at, the screen closes at once. With it set, the
        // screen shows the city and the Zuhur title for which 1. Its button closes the screen and
        // clears "visible".
        long at = System.currentTimeMillis();
        Intent open = new Intent(app, PrayerScreen.class).putExtra("at", at).putExtra("which", 1).putExtra("account", "a");
        assertTrue(Robolectric.buildActivity(PrayerScreen.class, open).setup().get().isFinishing());
        settings.edit().putLong("visible", at).commit();
        PrayerScreen shown = Robolectric.buildActivity(PrayerScreen.class, open).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Jakarta", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("Waktunya sholat Zuhur", ((TextView) root.getChildAt(2)).getText().toString());
        assertFalse(shown.isFinishing());
        ((Button) root.getChildAt(3)).performClick();
        assertTrue(shown.isFinishing());
        assertFalse(settings.contains("visible"));
    }

    @Test
    public void soundsAreServedReadOnly() throws Exception {
        // Each sound is served as audio/mpeg with the same bytes as its asset, and opening it for
        // writing is refused. A path that climbs out with .. is refused too.
        for (String sound : new String[]{"adhan", "fajr"}) {
            Uri uri = Uri.parse("content://com.melmedor.app.prayersound/" + sound);
            assertEquals("audio/mpeg", app.getContentResolver().getType(uri));
            try (ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(uri, "r")) {
                assertArrayEquals(app.getAssets().open("prayer/" + sound + ".mp3").readAllBytes(),
                        new FileInputStream(file.getFileDescriptor()).readAllBytes());
            }
            assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(uri, "w"));
        }
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(
                Uri.parse("content://com.melmedor.app.prayersound/../databases"), "r"));
    }

    @Test
    public void gpsAsksForPermissionThenAnswersARecentFix() throws Exception {
        // Without permission, locate asks for fine location and no position is stored. After
        // permissions are granted and a fix stamped with the current elapsed time is set, locate
        // stores -7.8 for "a" only.
        prayer.locate("a", true);
        assertEquals(PrayerGps.FINE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new JSONObject(prayer.location("a")).has("lat"));

        shadowOf(app).grantPermissions(PrayerGps.FINE, PrayerGps.COARSE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-7.8);
        fix.setLongitude(110.4);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        prayer.locate("a", true);
        JSONObject found = new JSONObject(prayer.location("a"));
        assertEquals(-7.8, found.getDouble("lat"), 1e-9);
        assertEquals("{}", prayer.location("b"));
    }
}
