/*
 * Receives FCM messages, logs them, and forwards the title and text from the data payload to
 * NotificationActionService, which builds the visible notification on its worker thread.
 */
package com.obvelor.mangaz.control.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyFMService";
	private Map<String, String> data;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
		Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
		Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());

		// A key missing from the data payload gives null, which is passed on as a null extra.
		data = remoteMessage.getData();
		String title = data.get("title");
		String text = data.get("text");

		Intent intentCreateNoti = new Intent(this, NotificationActionService.class);
		intentCreateNoti.putExtra("ACTION", "CREATE_NEW_NOTI");
		intentCreateNoti.putExtra("title", title);
		intentCreateNoti.putExtra("text", text);
		// The IntentService queues this intent and handles it off the main thread.
		this.startService(intentCreateNoti);
	}
}
