/*
 * Exercises the job reminders end to end through the launched screen's App bridge, with
 * Robolectric shadows standing in for the alarm and notification services. Saving through the
 * bridge runs Scheduler.rebuild, so each save re-arms the alarms. Firing a scheduled PendingIntent
 * and idling the main looper delivers it to Scheduler.onReceive, which rings and re-arms. The same
 * class also covers the boot receiver, the screen's bridges and page load, handing a job id to the
 * page, refused state, and push messages.
 */
package com.melmedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import com.google.firebase.messaging.RemoteMessage;

/** The job reminders, the screen and its App bridge, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows that record the alarms the scheduler arms and the notices Notifier posts, so cases
     * read them back instead of waiting on the system.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
    private MainActivity.Bridge bridge;

    @Before
    public void start() throws Exception {
        bridge = (MainActivity.Bridge) Launcher.page(Launcher.launch()).getJavascriptInterface("App");
        bridge.switchAccount("a@gmail.com");
    }

    /**
     * Builds one task as JSON with interval 10, so each repeat comes 600 000 ms later. The date is
     * concatenated through toString, and for a LocalDateTime that gives ISO text such as
     * 2026-01-01T08:00, which StateValidator and the scheduler parse back.
     */
    static String task(String id, Object date, boolean done) {
        return "{\"id\":\"" + id + "\",\"name\":\"Laporan " + id + "\",\"date\":\"" + date + "\",\"interval\":10,\"done\":" + done + "}";
    }

    @Test
    public void dueJobRingsEveryIntervalUntilTickedDone() throws Exception {
        // A date one second ahead is still in the future, and the first alarm is expected exactly
        // at it. The due value is computed with the scheduler's own conversion in the system zone.
        LocalDateTime date = LocalDateTime.now().plusSeconds(1);
        long due = date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals("true", bridge.save("{\"tasks\":[" + task("j1", date, false) + "]}"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());
        // Waits until 50 ms past the date, so that when onReceive checks the "at" extra the job is
        // already due.
        Thread.sleep(due - System.currentTimeMillis() + 50);
        // Delivers the broadcast to Scheduler.onReceive. That posts the alarm notice under the
        // id's hashCode and rebuilds, arming the next step at due plus 10 minutes.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification ring = notices.getNotification("j1".hashCode());
        assertEquals(Notifier.ALARM_CHANNEL, ring.getChannelId());
        Intent screen = shadowOf(ring.contentIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("j1", screen.getStringExtra("jobId"));
        assertEquals(due + 600_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        AlarmActivity open = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        assertFalse(open.isFinishing());
        // Ticking j1 done leaves rebuild with no steps. It cancels the old alarm and calls
        // Notifier.cancel for j1, so the notice goes and the open alarm screen finishes.
        assertEquals("true", bridge.save("{\"tasks\":[" + task("j1", date, true) + "]}"));
        ShadowLooper.idleMainLooper();
        assertTrue(open.isFinishing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notices.getNotification("j1".hashCode()));
    }

    @Test
    public void blockedAlarmChannelStillRemindsPlainly() throws Exception {
        // Setting the alarm channel to IMPORTANCE_NONE blocks it. Notifier.showAlarm then returns
        // false, as testAlarm shows.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(Notifier.ALARM_CHANNEL);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        app.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        assertEquals(Notifier.ALARM_CHANNEL, Notifier.blockedChannel(app));
        assertFalse(bridge.testAlarm());
        LocalDateTime date = LocalDateTime.now().plusSeconds(1);
        bridge.save("{\"tasks\":[" + task("j2", date, false) + "]}");
        Thread.sleep(1100);
        // With showAlarm refused, onReceive falls back to Notifier.show, which posts on the "jobs"
        // channel.
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("jobs", notices.getNotification("j2".hashCode()).getChannelId());
    }

    @Test
    public void testAlarmOpensItsOwnScreen() throws Exception {
        // testAlarm rings with the fixed id "tes-alarm" and a final true flag. The saved screen
        // intent carries the "test" extra, and Notifier.cancel for that id closes the screen.
        assertTrue(bridge.testAlarm());
        Intent screen = shadowOf(notices.getNotification("tes-alarm".hashCode()).contentIntent).getSavedIntent();
        assertTrue(screen.getBooleanExtra("test", false));
        AlarmActivity open = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        assertFalse(open.isFinishing());
        Notifier.cancel(app, "tes-alarm");
        ShadowLooper.idleMainLooper();
        assertTrue(open.isFinishing());
    }

    @Test
    public void priorityDoNotDisturbLettingAlarmsInStillRings() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Priority-only Do Not Disturb that admits alarms. Opening the alarm screen must still
        // start the vibrator.
        manager.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, 0, 0));
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertTrue(bridge.testAlarm());
        Robolectric.buildActivity(AlarmActivity.class, shadowOf(notices.getNotification("tes-alarm".hashCode()).contentIntent).getSavedIntent()).setup();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void bootRebuildsAndOtherActionsDoNot() throws Exception {
        // StateStore.save stores the task without rebuilding, so alarms appear only when a
        // receiver rebuilds. A battery-low intent must arm nothing, and BOOT_COMPLETED must arm
        // exactly one alarm.
        new StateStore(app).save("{\"tasks\":[" + task("j3", LocalDateTime.now().plusHours(1), false) + "]}");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void screenHasBothBridgesAndLoadsThePageOnce() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView page = Launcher.page(screen.get());
        assertNotNull(page.getJavascriptInterface("App"));
        assertNotNull(page.getJavascriptInterface("Prayer"));
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        ((WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).loadUrl("about:blank");
        screen.pause().stop().restart().start().resume();
        assertEquals("about:blank", page.getLastLoadedUrl());
    }

    @Test
    public void jobIdReachesThePage() {
        Intent open = new Intent(app, MainActivity.class).putExtra("jobId", "j4");
        // onCreate keeps the intent's jobId and jobId() hands it out once, then "". onNewIntent
        // stores the new id and calls openJob() on the loaded page.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity.Bridge page = (MainActivity.Bridge) Launcher.page(screen.get()).getJavascriptInterface("App");
        assertEquals("j4", page.jobId());
        assertEquals("", page.jobId());
        screen.newIntent(new Intent(open).putExtra("jobId", "j5"));
        assertTrue(Launcher.page(screen.get()).getLastEvaluatedJavascript().contains("openJob()"));
        assertEquals("j5", page.jobId());
    }

    @Test
    public void refusedStateIsNotStored() {
        bridge.save("{\"tasks\":[" + task("j6", LocalDateTime.now().plusHours(1), false) + "]}");
        String before = bridge.state();
        // A task without name or date fails StateValidator inside StateStore.put. rebuilt returns
        // the message before any commit or rebuild, so the stored state and j6's single alarm
        // stay.
        assertEquals("Data jobdesk tidak valid.", bridge.save("{\"tasks\":[{\"id\":\"j7\"}]}"));
        assertEquals(before, bridge.state());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        // Only the latest token is kept. A data message uses its own title. A notification message
        // without a body gets the default text, and an empty message gets the default title.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("t1");
        service.onNewToken("t2");
        assertEquals("t2", app.getSharedPreferences("dtb", 0).getString("fcmToken", null));
        Bundle data = new Bundle();
        data.putString("jobId", "j8");
        data.putString("title", "Rapat");
        data.putString("body", "Jam 9");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("Rapat", notices.getNotification("j8".hashCode()).extras.getString(Notification.EXTRA_TITLE));
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Dari server");
        service.onMessageReceived(new RemoteMessage(notification));
        Notification shown = notices.getNotification("fcm".hashCode());
        assertEquals("Dari server", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ada pengingat baru", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals("Do The Best", notices.getNotification("fcm".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }
}
