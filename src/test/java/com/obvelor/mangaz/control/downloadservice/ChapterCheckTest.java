/*
 * Checks both ways the app looks for new chapters of favourite comics against pages on the local
 * test server. One way is a boot broadcast that queues the periodic work, followed by a one-time
 * LoadChapWorker run directly. The other is an alarm that starts SampleSchedulingService. The
 * setup stores comics 7 and 8, both pointing at one page, marks every comic favourite and gives
 * comic 7 its first chapter. Each way must then fill both comics and notify for comic 7 alone,
 * which the shared assertion checks by polling the chapter table, since the checks finish on other
 * threads.
 */
package com.obvelor.mangaz.control.downloadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.model.ComicDatabaseHelper;
import com.obvelor.mangaz.model.database.ChapDatabase;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The background checks of favourite comics: comic 7 has one chapter stored, comic 8 none, and
 * both pages list three.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterCheckTest {
    @Rule
    public final TestSupport host = new TestSupport();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both comics link to the same page, so each check sees the same three chapters for them.
        ArrayList<Manga> mangas = new ArrayList<>();
        for (int id : new int[]{7, 8}) {
            mangas.add(new Manga(new JSONObject().put("id", id).put("name", "Comic " + id)
                    .put("link", host.server.url("/blogtruyen.com/sky-pirates.html"))));
        }
        new MangaDatabase(app).addMangas(mangas);
        // Sets favorite on every row, so both comics take part in the checks.
        ComicDatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE Mangas SET favorite = 1");
        new ChapDatabase(app).addChaps(new ArrayList<>(Collections.singletonList(
                new Chap(1, 7, "Comic 7", "Sky Pirates 1", host.server.url("/blogtruyen.com/sky-pirates/1.html"), false, ""))));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void assertFavoritesFilledAndOnlyComicSevenNotified() throws Exception {
        // Polls until comic 8 holds all three chapters, since the check runs off the test thread;
        // the other assertions only run after that.
        TestSupport.waitUntil(() -> new ChapDatabase(app).getChaps(8, 0).size() == 3);
        // The first row returned for comic 7 must be the newest chapter, Sky Pirates 3, not the
        // Sky Pirates 1 stored in setUp.
        assertEquals("Sky Pirates 3", new ChapDatabase(app).getChaps(7, 0).get(0).getTitle());
        assertEquals(3, new ChapDatabase(app).getChaps(7, 0).size());
        List<Notification> notifications = shadowOf(notifications()).getAllNotifications();
        // Comic 8 started with no chapters and gets no notification, so only the one for comic 7
        // is posted.
        assertEquals(1, notifications.size());
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(ChapActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(7L, opens.getLongExtra(Utils.KEY_MANGA_ID, -1));
        // Three listed chapters minus the one stored in setUp gives a count of 2.
        assertEquals(2, opens.getIntExtra(Utils.KEY_NEW_CHAP_COUNT, -1));
    }

    @Test
    public void bootQueuesThePeriodicWorkerWhichChecksTheFavorites() throws Exception {
        // Clears the WorkManager singletons so initialize can run again; WorkManager.initialize
        // throws when an instance already exists.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The synchronous status query runs on its own executor thread rather than the test
        // thread; the wait ends once exactly one work tagged auto_update is queued.
        TestSupport.waitUntil(() -> Executors.newSingleThreadExecutor().submit(() ->
                WorkManager.getInstance().synchronous().getStatusesByTagSync("auto_update").size() == 1).get());

        // Rather than waiting for the periodic work, a one-time LoadChapWorker is enqueued to
        // perform the check now.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(LoadChapWorker.class).build());
        assertFavoritesFilledAndOnlyComicSevenNotified();
        // The notification for comic 7 is posted under id 7, on the manga_az channel.
        assertEquals("manga_az", shadowOf(notifications()).getNotification(7).getChannelId());
    }

    @Test
    public void alarmStartsTheServiceWhichChecksTheFavoritesAndBroadcastsItsStatus() throws Exception {
        app.sendBroadcast(new Intent(app, SampleAlarmReceiver.class));
        // Idles the main looper so the broadcast is delivered and the receiver starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), intent.getComponent().getClassName());
        // An id of -1 leads to a check of every favourite, as the shared assertion below shows.
        assertEquals(-1, intent.getLongExtra("MANGA_ID", -1));

        ServiceController<SampleSchedulingService> service = Robolectric.buildService(SampleSchedulingService.class, intent);
        service.create().startCommand(0, 1);
        assertFavoritesFilledAndOnlyComicSevenNotified();
        // The service stops itself after the check; destroying it afterwards must leave the wake
        // lock released.
        TestSupport.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        List<Integer> statuses = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.getAction() != null && broadcast.getAction().equals("Broadcast Service")) {
                statuses.add(broadcast.getIntExtra("Service callback", 0));
            }
        }
        // Exactly two status broadcasts are sent, 1 and then 3, in that order.
        assertEquals(Arrays.asList(1, 3), statuses);

        // A later check of comic 7 finds one more chapter: its notification opens with that count.
        host.server.put("/blogtruyen.com/sky-pirates.html", "<div class='list-wrap'><p id='c4'><span class='title'>"
                + "<a href='/4' title='Sky Pirates 4'></a></span></p></div>" + new String(Files.readAllBytes(
                new File("stubs/server/blogtruyen.com/sky-pirates.html").toPath()), StandardCharsets.UTF_8));
        // MANGA_ID 7 limits this run to comic 7, which now has three chapters stored against four
        // listed.
        ServiceController<SampleSchedulingService> again = Robolectric.buildService(SampleSchedulingService.class,
                new Intent(app, SampleSchedulingService.class).putExtra("MANGA_ID", 7L));
        again.create().startCommand(0, 2);
        TestSupport.waitUntil(() -> shadowOf(again.get()).isStoppedBySelf());
        // The new notification replaces the earlier one under id 7, so its intent carries the
        // latest count.
        Intent opens = shadowOf(shadowOf(notifications()).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(1, opens.getIntExtra(Utils.KEY_NEW_CHAP_COUNT, -1));
    }
}
