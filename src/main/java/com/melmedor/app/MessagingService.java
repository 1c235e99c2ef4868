/*
 * Saves each refreshed FCM token as "fcmToken" in the "dtb" preferences, and passes each received
 * message to Notifier.show, using fallback values for a missing id, title or body.
 */
package com.melmedor.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Stores the FCM token and shows each incoming message as a notification. */
public class MessagingService extends FirebaseMessagingService {
	@Override public void onNewToken(String token) { getSharedPreferences("dtb",MODE_PRIVATE).edit().putString("fcmToken",token).apply(); }
	@Override public void onMessageReceived(RemoteMessage m) {
		String id = m.getData().get("jobId"), title = m.getData().get("title"), body = m.getData().get("body");
		// A notification payload replaces the data title and body even when its getters return
		// null, in which case the defaults below apply.
		if(m.getNotification() != null) { title = m.getNotification().getTitle(); body = m.getNotification().getBody(); }
		Notifier.show(this,id!=null?id:"fcm",title!=null?title:"Do The Best",body!=null?body:"Ada pengingat baru");
	}
}
