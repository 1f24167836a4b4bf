/*
 * Shows one comic's chapters from ChapDatabase. A tapped chapter opens ReaderActivity, and a
 * long-pressed one is loaded by a ChapterImageLoader given an ImageDownloadManager. The activity
 * also sets up the comments fragment for the comic. It starts SampleSchedulingService with the
 * comic id and a Messenger to handler, so the service can ask for the list to be reloaded. chaps
 * and the list rows are refilled together by showChaps, so a row position indexes chaps directly.
 */
package com.obvelor.mangaz.control.activity.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanhuong.manga.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.ReaderActivity;
import com.obvelor.mangaz.control.comments.CommentsFragment;
import com.obvelor.mangaz.control.data.ImageDownloadManager;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;
import com.obvelor.mangaz.model.database.ChapDatabase;
import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

/**
 * The chapters of one comic and its comments. New chapters are checked for on start; a tap reads
 * a chapter, a long press downloads it.
 */
public class ChapActivity extends AppCompatActivity {
    private Manga manga;
    private ListView chapList;
    private ArrayList<Chap> chaps = new ArrayList<>();

    /**
     * Bound to the main looper, so messages sent through the Messenger are handled on the UI
     * thread, where the list can be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only a message whose arg1 is 2 reloads the list; any other message is ignored.
            if (msg.arg1 == 2) {
                showChaps();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chap);
        manga = (Manga) getIntent().getSerializableExtra(Utils.KEY_MANGA);
        // Falls back to looking the comic up by the id extra, using -1 when that extra is absent
        // too; getManga returns null when no row matches.
        if (manga == null) {
            manga = new MangaDatabase(this).getManga(getIntent().getLongExtra(Utils.KEY_MANGA_ID, -1));
        }
        setTitle(manga.getName());

        chapList = findViewById(R.id.chap_list);
        chapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChapActivity.this, ReaderActivity.class);
                intent.putExtra(Utils.KEY_CHAP, chaps.get(position));
                startActivity(intent);
            }
        });
        chapList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the reader's loader, this one gets a download manager and the list's
                // parent view, and its notifications are turned on.
                ChapterImageLoader loader = new ChapterImageLoader(chaps.get(position), null,
                        new ImageStore(ChapActivity.this), new ImageDownloadManager(ChapActivity.this),
                        (ViewGroup) chapList.getParent());
                loader.setNotifyEnabled(true);
                loader.setContext(ChapActivity.this);
                loader.execute();
                return true;
            }
        });
        showChaps();

        // The image loader is a singleton, so it is initialised only the first time; opening
        // another comic skips the init.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // The fragment is given the comic before it is placed in the container.
        CommentsFragment comments = CommentsFragment.getInstance();
        comments.setup(this, manga);
        getSupportFragmentManager().beginTransaction().replace(R.id.comments_container, comments).commit();

        Intent service = new Intent(this, SampleSchedulingService.class);
        // The service receives the comic id and a Messenger wrapping handler under these extra
        // names.
        service.putExtra("MANGA_ID", manga.getId());
        service.putExtra("MESSENGER", new Messenger(handler));
        startService(service);
    }

    private void showChaps() {
        // Chapters are matched by both the comic's id and its source, so a chapter stored under
        // another source is not listed.
        chaps = new ChapDatabase(this).getChaps(manga.getId(), manga.getSource());
        ArrayList<String> titles = new ArrayList<>();
        for (Chap chap : chaps) {
            titles.add(chap.getTitle());
        }
        chapList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
