/*
 * Covers the chapter screen. Opening a stored comic starts a scheduling service that fetches
 * chapters from the comic's link, and long-pressing a chapter queues its pages with the platform
 * download manager. openComic is shared with the reader and comment tests, so its comic id 7 and
 * its service checks apply to them too. The last test drives the page loader and download manager
 * directly, without a screen.
 */
package com.obvelor.mangaz.control.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.data.ImageDownloadManager;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;
import com.obvelor.mangaz.model.database.ChapDatabase;
import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ChapActivityTest {
    @Rule
    public final TestSupport host = new TestSupport();


    /**
     * Stores a comic whose link is the local copy of a supported site's page and opens its
     * chapters, running the service the screen starts as the host would.
     */
    public static ActivityController<ChapActivity> openComic(LocalServer server, String link) throws Exception {
        // The comic is stored in the database before the screen opens. The intent also carries it
        // as an object and as its id.
        Manga manga = new Manga(new JSONObject().put("id", 7).put("name", "Sky Pirates").put("link", server.url(link)));
        new MangaDatabase(RuntimeEnvironment.getApplication()).addMangas(new ArrayList<>(Collections.singletonList(manga)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapActivity.class)
                .putExtra(Utils.KEY_MANGA, manga).putExtra(Utils.KEY_MANGA_ID, manga.getId());
        ActivityController<ChapActivity> controller = Robolectric.buildActivity(ChapActivity.class, intent).setup();

        // Robolectric records started services without running them. The test takes the recorded
        // intent, checks its target and comic id, then runs create and startCommand itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), service.getComponent().getClassName());
        assertEquals(7L, service.getLongExtra("MANGA_ID", -1));
        Robolectric.buildService(SampleSchedulingService.class, service).create().startCommand(0, 1);
        ListView list = (ListView) controller.get().findViewById(R.id.chap_list);
        // Waits until at least one chapter row exists; callers then read the full list.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() > 0);
        return controller;
    }

    @Test
    public void storesAndShowsTheComicsChapters() throws Exception {
        ChapActivity activity = openComic(host.server, "/blogtruyen.com/sky-pirates.html").get();

        ListView list = (ListView) activity.findViewById(R.id.chap_list);
        // Item 0 is chapter 3 and item 2 is chapter 1, so chapters are shown newest first. The
        // database holds the same three for comic 7.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sky Pirates 3", list.getAdapter().getItem(0));
        assertEquals("Sky Pirates 1", list.getAdapter().getItem(2));
        assertEquals(3, new ChapDatabase(activity).getChaps(7, 0).size());
    }

    @Test
    public void downloadQueuesEachPageOnceAndStoresItsOfflineLink() throws Exception {
        ChapActivity activity = openComic(host.server, "/blogtruyen.com/sky-pirates.html").get();
        ListView list = (ListView) activity.findViewById(R.id.chap_list);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The id is read from the third stored chapter, which matches the third row long-pressed
        // below.
        long chapId = new ChapDatabase(activity).getChaps(7, 0).get(2).getId();

        // The first long press queues two requests, the first for page 1-1. Each stored page's
        // offline link then ends in Download/7/chapter id/image id.jpg, for example
        // /files/Download/7/12/40.jpg for chapter 12 and image 40.
        list.getChildAt(2).performLongClick();
        TestSupport.waitUntil(() -> downloads.getRequestCount() == 2);
        assertEquals(host.server.url("/pages/1-1.png"), shadowOf(downloads.getRequest(0)).getUri().toString());
        for (Image image : new ImageStore(activity).getImages(chapId)) {
            assertTrue(image.getOfflineLink().endsWith("/files/Download/7/" + chapId + "/" + image.getId() + ".jpg"));
        }
        // After the press, the screen's message view shows the check_notification text.
        TextView message = (TextView) activity.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.check_notification), message.getText().toString());

        // A second long press on the same chapter must not queue again. Once both images are
        // stored and the looper has idled, the count is still 2.
        list.getChildAt(2).performLongClick();
        TestSupport.waitUntil(() -> new ImageStore(activity).getImages(chapId).size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void downloadWithoutAScreenQueuesThePagesAndLeavesAPageItCouldNotQueueForLater() throws Exception {
        Context context = TestSupport.context();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        ImageDownloadManager manager = new ImageDownloadManager(context);
        // Chapter 1 of comic 7 has only a URL, and null is passed where a screen would be; with
        // notification on, execute queues both pages without any view.
        ChapterImageLoader loader = new ChapterImageLoader(new Chap(1, 7, "", "", host.server.url("/blogtruyen.com/sky-pirates/1.html"),
                false, ""), null, new ImageStore(context), manager, null);
        loader.setNotifyEnabled(true);
        loader.execute();
        TestSupport.waitUntil(() -> downloads.getRequestCount() == 2);

        // An image built with the text "not a link" is passed twice. It stays in the list, gets no
        // offline link and adds no request, so the count stays at 2.
        ArrayList<Image> images = new ArrayList<>(Collections.singletonList(new Image(0L, 7, 1, "not a link")));
        manager.updateImages(images);
        manager.updateImages(images);
        assertEquals(1, images.size());
        assertNull(images.get(0).getOfflineLink());
        assertEquals(2, downloads.getRequestCount());
    }
}
