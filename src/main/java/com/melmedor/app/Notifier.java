/*
 * Creates two high-importance channels, "jobs" for reminders and ALARM_CHANNEL for alarms with the
 * system alarm sound, then posts notifications on them. Both show and showAlarm call channels
 * first, so the channel exists before it is checked or used. Notifications are keyed by
 * id.hashCode(), so a later post for the same id replaces the earlier one, and cancel removes it
 * and calls AlarmActivity.dismiss.
 */
package com.melmedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Posts reminder and alarm notifications. Alarms use a full-screen intent when
 * it is allowed and fall back to a plain notification otherwise.
 */
public final class Notifier {
	public static final String ALARM_CHANNEL = "job_alarms_v1";
	/**
	 * This runs before every post; re-creating an existing channel only updates its name and
	 * description, so sound and vibration take effect only at first creation.
	 */
	public static void channels(Context c) {
		NotificationManager n = c.getSystemService(NotificationManager.class);
		NotificationChannel jobs = new NotificationChannel("jobs","Pengingat Jobdesk",NotificationManager.IMPORTANCE_HIGH);
		jobs.setDescription("Pengingat pekerjaan dan pesan Do The Best");
		n.createNotificationChannel(jobs);
		NotificationChannel alarms = new NotificationChannel(ALARM_CHANNEL,"Alarm Jobdesk",NotificationManager.IMPORTANCE_HIGH);
		alarms.setDescription("Alarm pekerjaan terjadwal dan pengingat ulang sampai selesai");
		alarms.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
		alarms.enableVibration(true); alarms.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		n.createNotificationChannel(alarms);
	}
	/**
	 * A channel that doesn't exist yet counts as not blocked; only importance NONE, which the user
	 * sets by turning the channel off, counts.
	 */
	private static boolean blocked(NotificationManager n,String id) { NotificationChannel c=n.getNotificationChannel(id); return c!=null && c.getImportance()==NotificationManager.IMPORTANCE_NONE; }
	public static boolean canNotify(Context c) { NotificationManager n=c.getSystemService(NotificationManager.class); return n.areNotificationsEnabled() && !blocked(n,"jobs") && !blocked(n,ALARM_CHANNEL); }
	/**
	 * Below Android 14 the result is always true; from 14 on, the system decides through
	 * canUseFullScreenIntent.
	 */
	public static boolean canFullScreen(Context c) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || c.getSystemService(NotificationManager.class).canUseFullScreenIntent(); }
	/** Whether Do Not Disturb lets alarms through: off, alarms only, or priority only with alarms allowed (its default). */
	static boolean alarmsAllowed(NotificationManager n) { int f=n.getCurrentInterruptionFilter(); return f==NotificationManager.INTERRUPTION_FILTER_ALL || f==NotificationManager.INTERRUPTION_FILTER_ALARMS || f==NotificationManager.INTERRUPTION_FILTER_PRIORITY && (n.getNotificationPolicy().priorityCategories&NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS)!=0; }
	/** Returns the first blocked channel; null means neither channel is blocked. */
	public static String blockedChannel(Context c) { NotificationManager n=c.getSystemService(NotificationManager.class); return blocked(n,"jobs")?"jobs":(blocked(n,ALARM_CHANNEL)?ALARM_CHANNEL:null); }
	public static boolean show(Context c,String id,String title,String body) {
		channels(c); NotificationManager n=c.getSystemService(NotificationManager.class);
		// Only the jobs channel is checked, so a blocked alarm channel doesn't stop reminders;
		// false means nothing was posted.
		if(!n.areNotificationsEnabled() || blocked(n,"jobs")) return false;
		Intent open=new Intent(c,MainActivity.class).putExtra("jobId",id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code id.hashCode() gives each job its own PendingIntent, and UPDATE_CURRENT
		// refreshes the jobId extra when two ids share a hash.
		PendingIntent tap=PendingIntent.getActivity(c,id.hashCode(),open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b=new Notification.Builder(c,"jobs").setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(tap).setAutoCancel(true).setOnlyAlertOnce(false).setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE);
		c.getSystemService(NotificationManager.class).notify(id.hashCode(),b.build()); return true;
	}
	public static boolean showAlarm(Context c,String id,String account,String title,String body,boolean test) {
		channels(c); if(!canNotify(c)) return false;
		Intent screen=new Intent(c,AlarmActivity.class).setData(new Uri.Builder().scheme("dtb").authority("alarm").appendPath(account).appendPath(id).build()).putExtra("jobId",id).putExtra("account",account).putExtra("test",test).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent tap=PendingIntent.getActivity(c,0,screen,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b=new Notification.Builder(c,ALARM_CHANNEL).setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(tap).setAutoCancel(true).setOnlyAlertOnce(false).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PRIVATE);
		if(canFullScreen(c)) b.setFullScreenIntent(tap,true);
		try {
			c.getSystemService(NotificationManager.class).notify(id.hashCode(),b.build());
		} catch(SecurityException e) {
			b.setFullScreenIntent(null,false);
			c.getSystemService(NotificationManager.class).notify(id.hashCode(),b.build());
		}
		PrayerEngine.displayInApp(c,screen,ALARM_CHANNEL); return true;
	}
	/**
	 * Uses the same id.hashCode() key as show and showAlarm, so it cancels either kind of
	 * notification for that id.
	 */
	public static void cancel(Context c,String id) { c.getSystemService(NotificationManager.class).cancel(id.hashCode()); AlarmActivity.dismiss(id); }
}
