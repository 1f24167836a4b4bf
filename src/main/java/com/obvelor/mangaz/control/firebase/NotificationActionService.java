/*
 * Turns a queued intent carrying title and text extras into a system notification that opens
 * SplashActivity when tapped. onCreate fetches the NotificationManager once; each onHandleIntent
 * call copies the extras into mTitle and mText, and sendNotification then reads those fields, so
 * the two steps must stay in that order.
 */
package com.obvelor.mangaz.control.firebase;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.control.activity.SplashActivity;

public class NotificationActionService extends IntentService {
	private static final String TAG = "NotificationService";
	private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 21044;

	private NotificationManager mNotificationManager;

	private String mTitle;
	private String mText;
	private Context mContext;

	public NotificationActionService() {
		super("NotificationActionService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate: ");
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Senders are expected to put the title and text extras; an intent with no extras gives a
		// null Bundle here.
		Bundle extras = intent.getExtras();
		mTitle = extras.getString("title");
		mText = extras.getString("text");
		sendNotification(NotificationActionService.this);
	}

	/*
	 *   Shows a notification with the received title and text that opens the splash screen
	 */
	private void sendNotification(Context context) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1235,
				new Intent(this, SplashActivity.class), 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.icon_mangaz_blur)
				.setContentTitle(mTitle)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(mText))
				.setContentText(mText)
				.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		// The fixed id 1235 makes each new message replace the previous notification instead of
		// stacking.
		mNotificationManager.notify(1235, builder.build());
	}
}
