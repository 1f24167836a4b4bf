/*
 * Feeds a data message to MyFirebaseMessagingService and follows it to the posted notification.
 * The messaging service hands the message on by starting NotificationActionService, which this
 * test then runs with the same intent. The notification, found under id 1235, must carry the
 * message's title and text and open SplashActivity.
 */
package com.obvelor.mangaz.control.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.control.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void messagePostsANotificationWithItsTitleAndTextThatOpensTheSplash() throws Exception {
        Bundle data = new Bundle();
        data.putString("title", "New comics");
        data.putString("text", "Three comics were added");
        // Robolectric records started services instead of running them, so the intent is fetched
        // and that service is built by hand below.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationActionService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(NotificationActionService.class, intent).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls, since the notification may be posted off the test thread.
        TestSupport.waitUntil(() -> notifications.getNotification(1235) != null);

        Notification notification = notifications.getNotification(1235);
        assertEquals("New comics", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three comics were added", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
