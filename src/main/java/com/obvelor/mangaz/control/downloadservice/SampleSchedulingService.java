/*
 * IntentService that runs the chapter check on its worker thread, one intent at a time, and
 * reports progress. Progress goes through an optional Messenger taken from the intent extras (arg1
 * 1 at start, 2 after a single-manga check). It also goes out as broadcasts with action "Broadcast
 * Service" (1 when checking starts, 3 on destroy). The static handlingIntent flag is true from the
 * first handled intent until destroy. The static enabled flag makes checkManga return at once
 * while false, and onDestroy resets it to true.
 */
package com.obvelor.mangaz.control.downloadservice;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.data.HttpServiceHandler;
import com.obvelor.mangaz.model.database.ChapDatabase;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

public class SampleSchedulingService extends IntentService {

    /**
     * Static, so other components can read it. It is set on the worker thread and cleared in
     * onDestroy.
     */
    public static boolean handlingIntent = false;

    /**
     * volatile, so a write made on another thread is seen by the worker thread on its next
     * checkManga.
     */
    public static volatile boolean enabled = true;

    private MangaDatabase mangaDb;
    private ChapDatabase chapDb;
    private ArrayList<Manga> favorites;
    private NotificationManager notificationManager;
    private Context context;
    private HttpServiceHandler handler;
    /**
     * Replaced by each intent's extras. It is null when the caller passed none, and then
     * sendStatus sends nothing.
     */
    private Messenger messenger;

    public SampleSchedulingService() {
        super("SchedulingService");
    }

    @Override
    public void onCreate() {
        Log.d("MANGAZ", "onCreate");
        // The databases are created once per service instance and reused for every queued intent.
        context = this;
        mangaDb = new MangaDatabase(context);
        chapDb = new ChapDatabase(context);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handlingIntent = true;
        Log.d("MANGAZ", "onHandleIntent");
        if (intent!=null) {
            Bundle bundle = intent.getExtras();
            // Both extras are optional here. A missing MANGA_ID gives -1 and selects the favorites
            // path.
            messenger = (Messenger) bundle.get("MESSENGER");
            long mangaId = bundle.getLong("MANGA_ID", -1);
            Log.d("MANGAZ", "SampleSchedulingService Id Manga =  " + mangaId);
            sendStatus(1);
            if (mangaId != -1) {
                // The single-manga path broadcasts 1 here, and the favorites path does so in
                // checkFavorites. Only this path sends status 2 through the messenger.
                broadcastStatus(1);
                Manga manga = mangaDb.getManga(mangaId);
                checkManga(manga);
                sendStatus(2);
            } else {
                checkFavorites();
            }
            // Releases the wake lock the alarm receiver took; other starts hold none.
            SampleAlarmReceiver.completeWakefulIntent(intent);
        }
    }

    private void sendStatus(int state) {
        // An obtained Message starts with arg1 0, so any state other than 1 or 2 sends arg1 0.
        Message message = Message.obtain();
        switch (state) {
            case 1:
                message.arg1 = 1;
                break;
            case 2:
                message.arg1 = 2;
                break;
            default:
                break;
        }
        try {
            if (messenger != null) {
                messenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void checkFavorites() {
        Log.d("MANGAZ", "SampleSchedulingService checkUpdateForFavorite() ");
        broadcastStatus(1);
        favorites = mangaDb.getFavoriteMangas();
        for (Manga manga : favorites) {
            checkManga(manga);
        }
    }

    private void checkManga(final Manga manga) {
        // While disabled, each favorite in the loop returns here at once, before any database or
        // network access.
        if (!enabled) {
            return;
        }
        Log.d("MANGAZ", "SampleSchedulingService checkUpdateForManga() " + manga.getName());
        ArrayList<Chap> oldChapters = chapDb.getChaps(manga.getId(), manga.getSource());
        if (oldChapters == null) return;
        handler = new HttpServiceHandler(this.context);
        ArrayList<Chap> newChapters = handler.getChapters(manga);
        int chapCountOld = oldChapters.size();
        int chapCountNew = newChapters.size();
        // Same count rule as the worker. Example: old 5, new 7 adds newChapters[1], then [0].
        if (chapCountNew - chapCountOld > 0) {
            ArrayList<Chap> chapsNeedUpdate = new ArrayList<>();
            for (int i = chapCountNew - chapCountOld - 1; i >= 0; i--) {
                chapsNeedUpdate.add(newChapters.get(i));
            }
            chapDb.addChaps(chapsNeedUpdate);
            // Zero stored chapters means a first fill, which adds everything without notifying.
            if (chapCountOld > 0) {
                notifyNewChapters(manga, chapCountNew - chapCountOld);
            }
        } else {
            Log.d("MANGAZ", "Chap Db doesn't need to be updated");
        }
    }

    private void notifyNewChapters(Manga manga, int newChapCount) {
        // The manga id, cast to int, is also the notification id, so a newer notice for the same
        // manga replaces the older one.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(this, ChapActivity.class);
        notifyIntent.putExtra(Utils.KEY_MANGA, manga);
        notifyIntent.putExtra(Utils.KEY_MANGA_ID, manga.getId());
        notifyIntent.putExtra(Utils.KEY_NEW_CHAP_COUNT, newChapCount);
        Log.d("MANGAZ", "id putExtra = " + manga.getId());
        // The manga id as request code keeps one pending intent per manga; an existing one gets
        // the new extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, (int) manga.getId(), notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon_mangaz_blur)
                .setContentTitle(manga.getName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(this.context.getString(R.string.new_chapter)))
                .setContentText(this.context.getString(R.string.new_chapter))
                .setAutoCancel(true);

        builder.setContentIntent(notifyPendingIntent);

        notificationManager.notify((int) manga.getId(), builder.build());
    }

    private void broadcastStatus(int status) {
        // Implicit broadcast. The "Service callback" extra carries 1 (checking started) or 3
        // (service finished).
        Intent localIntent = new Intent("Broadcast Service");
        localIntent.putExtra("Service callback", status);
        sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        // Runs once the intent queue is empty. Resetting enabled lets the next start check again
        // after a stop, and 3 tells listeners the service has ended.
        handlingIntent = false;
        enabled = true;
        broadcastStatus(3);
        super.onDestroy();
    }
}
