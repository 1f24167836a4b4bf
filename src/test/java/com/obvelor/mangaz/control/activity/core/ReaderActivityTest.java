/*
 * Opens a comic's chapter list, taps a chapter, and drives the reader screen that the tap starts.
 * The tests check that pages are stored, downloaded to files, shown and retried, and the offline
 * case checks the error path. Pager children are found by the position in their Image tag, not by
 * child index.
 */
package com.obvelor.mangaz.control.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.control.activity.core.loader.ChapterLoader;
import com.obvelor.mangaz.control.activity.core.loader.DiskCache;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.activity.list.ChapActivityTest;
import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.object.Image;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    @Rule
    public final TestSupport host = new TestSupport();


    /**
     * Returns the pager child whose tagged Image has the given position, or null while that page
     * has no view; every child must carry an Image tag or the cast fails.
     */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((Image) pager.getChildAt(i).getTag()).getPosition() == position) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private ViewPager readFirstChapter() throws Exception {
        // openComic stores comic 7 and waits for its chapters. Position 2 is the last row, shown
        // as chapter 1 in the chapter list test.
        ChapActivity chapters = ChapActivityTest.openComic(host.server, "/blogtruyen.com/sky-pirates.html").get();
        ListView list = (ListView) chapters.findViewById(R.id.chap_list);
        list.performItemClick(null, 2, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());

        // The reader is built with the captured intent so that it receives the chapter tapped
        // above.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        return (ViewPager) reader.findViewById(R.id.pager);
    }

    @Test
    public void tapOnChapterStoresLoadsAndShowsItsPagesAndRetriesAFailedOne() throws Exception {
        // Removing the second page's file makes that page's download fail while the first page
        // still succeeds.
        host.server.remove("/pages/1-2.png");
        ViewPager pager = readFirstChapter();
        // The wait needs views for both pages, with the first page's status at 3 and the second's
        // at 4; the checks below rely on those two states.
        TestSupport.waitUntil(() -> pager.getChildCount() == 2
                && ((Image) page(pager, 0).getTag()).status == 3 && ((Image) page(pager, 1).getTag()).status == 4);

        Image first = (Image) page(pager, 0).getTag();
        // Both pages are stored for the chapter. The first keeps the served URL as its link, while
        // its uri points to a file that now exists.
        assertEquals(2, new ImageStore(pager.getContext()).getImages(first.getChapId()).size());
        assertEquals(host.server.url("/pages/1-1.png"), first.getUrl());
        assertTrue(new File(first.uri.getPath()).exists());
        assertNotNull(((ImageView) page(pager, 0).findViewById(R.id.page_image)).getDrawable());
        View retry = page(pager, 1).findViewById(R.id.page_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The file is served again from the stub folder before the click, so the retry succeeds;
        // then the retry view is hidden and an image is drawn.
        host.server.put("/pages/1-2.png", Files.readAllBytes(new File("stubs/server/pages/1-2.png").toPath()));
        retry.performClick();
        TestSupport.waitUntil(() -> ((Image) page(pager, 1).getTag()).status == 3);
        assertEquals(View.GONE, retry.getVisibility());
        assertNotNull(((ImageView) page(pager, 1).findViewById(R.id.page_image)).getDrawable());

        // A refresh of a page already shown drops its cached file and downloads it again.
        ChapterLoader loader = new ChapterLoader(pager.getContext(), new DiskCache(pager.getContext()));
        // This loader is separate from the screen's but refreshes the same Image object, so the
        // wait reads first's status and uri. start comes before refresh, and stop after the wait.
        loader.start();
        loader.refresh(first);
        TestSupport.waitUntil(() -> first.status == 3 && new File(first.uri.getPath()).exists());
        loader.stop();
    }

    @Test
    public void offlineShowsTheConnectionErrorAndOffersARetry() throws Exception {
        // Both network types report disconnected before the reader opens. The first page's status
        // then reaches 5, the connection error toast appears and its retry view is shown.
        TestSupport.goOffline();
        ViewPager pager = readFirstChapter();

        TestSupport.waitUntil(() -> pager.getChildCount() == 2 && ((Image) page(pager, 0).getTag()).status == 5);
        assertEquals(pager.getContext().getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.page_retry).getVisibility());
    }
}
