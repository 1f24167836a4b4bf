/*
 * Shows a chapter page by page. A ChapterImageLoader reads the chapter's images, and each image is
 * given its position and this activity as its status listener before being queued on a
 * ChapterLoader. Each status change then redraws the page view tagged with that image. The loader
 * is started in onCreate before any image is queued and stopped in onDestroy. images is shared by
 * the adapter and the callbacks, and it is replaced as a whole when the list arrives.
 */
package com.obvelor.mangaz.control.activity.core;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.loader.ChapterLoader;
import com.obvelor.mangaz.control.activity.core.loader.DiskCache;
import com.obvelor.mangaz.control.activity.list.ChapterImageLoader;
import com.obvelor.mangaz.control.activity.list.OnImagesLoadedListener;
import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;

import java.util.ArrayList;

/**
 * Reads one chapter: its pages in a ViewPager, each shown once ChapterLoader has it ready, with a
 * retry on a page that failed.
 */
public class ReaderActivity extends AppCompatActivity implements OnImagesLoadedListener, Image.StatusListener {
    private ViewPager pager;
    private ChapterLoader loader;
    /**
     * Starts empty, so the pager shows no pages until onImagesLoaded swaps in the chapter's list.
     */
    private ArrayList<Image> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new PageAdapter());

        loader = new ChapterLoader(this, new DiskCache(this));
        loader.start();

        // The chapter comes from the KEY_CHAP extra that ChapActivity puts on the intent.
        ChapterImageLoader imageLoader = new ChapterImageLoader((Chap) getIntent().getSerializableExtra(Utils.KEY_CHAP),
                null, new ImageStore(this));
        imageLoader.setListener(this);
        imageLoader.setContext(this);
        imageLoader.execute();
    }

    @Override
    public void onImagesLoaded(ArrayList<Image> images) {
        this.images = images;
        for (int i = 0; i < images.size(); i++) {
            Image image = images.get(i);
            // The position comes from the list index, so position 0 is the first image in the
            // order the loader returned them.
            image.setPosition(i);
            image.setStatusListener(this);
            loader.enqueue(image);
        }
        // Tells the pager that the page count went from zero to the size of the new list.
        pager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onStatusChanged(final Image image) {
        // A status change can arrive off the UI thread, so the view work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pages are tagged with their image, so only a page the adapter has built is
                // found; an image with no page is drawn later by createView.
                View page = pager.findViewWithTag(image);
                if (page != null) {
                    showPage(page, image);
                }
            }
        });
    }

    private void showPage(View page, final Image image) {
        // Status 3 is ready, and 4 or 5 is failed or no connection; any other status keeps the
        // spinner visible.
        boolean ready = image.status == 3;
        boolean failed = image.status == 4 || image.status == 5;
        // The bitmap is read from uri when it is set, and otherwise from the offline file path.
        if (ready) {
            ((ImageView) page.findViewById(R.id.page_image))
                    .setImageBitmap(BitmapFactory.decodeFile(image.uri != null ? image.uri.getPath() : image.getPath()));
        }
        page.findViewById(R.id.page_progress).setVisibility(ready || failed ? View.GONE : View.VISIBLE);
        View retry = page.findViewById(R.id.page_retry);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        // Asks the loader to refresh this image; the button is visible only while the image has
        // failed.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.refresh(image);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The loader started in onCreate is stopped here, pairing the two calls over the
        // activity's life.
        loader.stop();
        super.onDestroy();
    }

    private class PageAdapter extends ViewPagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        protected View createView(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.item_page, container, false);
            Image image = images.get(position);
            page.setTag(image);
            // The page is drawn from the image's status at the moment it is built, so a page made
            // after a change still shows that change.
            showPage(page, image);
            return page;
        }
    }
}
