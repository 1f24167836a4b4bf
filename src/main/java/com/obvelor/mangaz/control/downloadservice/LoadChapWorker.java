/*
 * WorkManager job that checks for new chapters and stores them. It checks one manga when the input
 * carries a MANGA_ID, and every favorite otherwise. checkManga compares how many chapters
 * ChapDatabase holds with how many HttpServiceHandler.getChapters fetches, and adds only the
 * surplus. It posts a notification only when the manga already had stored chapters. The databases
 * are opened at the start of each doWork, before any check uses them.
 */
package com.obvelor.mangaz.control.downloadservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.work.Worker;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.data.HttpServiceHandler;
import com.obvelor.mangaz.model.database.ChapDatabase;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

public class LoadChapWorker extends Worker {
    private Context context;

    private MangaDatabase mangaDb;
    private ChapDatabase chapDb;
    private ArrayList<Manga> favorites;
    private NotificationManager notificationManager;
    private HttpServiceHandler handler;


    @Override
    public WorkerResult doWork() {

        // -1 is the "no id given" marker that selects the favorites path.
        long mangaId = getInputData().getLong("MANGA_ID", -1);
        Log.d("MANGAZ", "SampleSchedulingService Id Manga =  " + mangaId);
        context = getApplicationContext();
        mangaDb = new MangaDatabase(context);
        chapDb = new ChapDatabase(context);

        if (mangaId != -1) {
            Manga manga = mangaDb.getManga(mangaId);
            checkManga(manga);
        } else {
            checkFavorites();
        }

        // Reported no matter how many chapters were found or whether any fetch failed.
        return WorkerResult.SUCCESS;
    }

    private void checkFavorites() {
        Log.d("MANGAZ", "SampleSchedulingService checkUpdateForFavorite() ");
        favorites = mangaDb.getFavoriteMangas();
        for (Manga manga : favorites) {
            checkManga(manga);
        }
    }

    private void checkManga(Manga manga) {
        Log.d("MANGAZ", "SampleSchedulingService checkUpdateForManga() " + manga.getName());
        ArrayList<Chap> oldChapters = chapDb.getChaps(manga.getId(), manga.getSource());
        // A null list skips this manga. An empty list still goes on and counts as 0 old chapters.
        if (oldChapters == null) return;
        handler = new HttpServiceHandler(context);
        ArrayList<Chap> newChapters = handler.getChapters(manga);
        int chapCountOld = oldChapters.size();
        int chapCountNew = newChapters.size();
        // Only counts are compared. The surplus is taken from the front of the fetched list and
        // added back to front. Example: old 10, new 13 gives i = 2, 1, 0, so newChapters[2], [1],
        // [0] are added in that order.
        if (chapCountNew - chapCountOld > 0) {
            ArrayList<Chap> chapsNeedUpdate = new ArrayList<>();
            for (int i = chapCountNew - chapCountOld - 1; i >= 0; i--) {
                chapsNeedUpdate.add(newChapters.get(i));
            }
            chapDb.addChaps(chapsNeedUpdate);
            // The first sync fills an empty store silently. Example: old 0, new 13 adds all 13
            // without a notification.
            if (chapCountOld > 0) {
                notifyNewChapters(manga, chapCountNew - chapCountOld);
            }
        } else {
            Log.d("MANGAZ", "Chap Db doesn't need to be updated");
        }
    }

    private void notifyNewChapters(Manga manga, int newChapCount) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "manga_az";
        // Channels exist only from API 26 on. Creating the same "manga_az" channel on every call
        // is allowed and keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLightColor(Color.GREEN);
            // Alternating off and on durations in milliseconds, starting with a 100 ms delay.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 500, 200, 500});
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent notifyIntent = new Intent(context, ChapActivity.class);

        notifyIntent.putExtra(Utils.KEY_MANGA, manga);
        notifyIntent.putExtra(Utils.KEY_MANGA_ID, manga.getId());
        notifyIntent.putExtra(Utils.KEY_NEW_CHAP_COUNT, newChapCount);
        Log.d("MANGAZ", "id putExtra = " + manga.getId());
        // The manga id is both request code and notification id, so each manga keeps one
        // notification that newer ones replace. An existing matching PendingIntent gets the new
        // extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context,
                (int) manga.getId(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon_mangaz_blur)
                .setContentTitle(manga.getName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_chapter)))
                .setContentText(context.getString(R.string.new_chapter))
                .setAutoCancel(true);

        builder.setContentIntent(notifyPendingIntent);

        notificationManager.notify((int) manga.getId(), builder.build());
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d("MANGAZ", "onStopped: ");
    }
}
