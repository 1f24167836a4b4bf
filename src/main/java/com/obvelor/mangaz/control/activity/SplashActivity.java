/*
 * Asks AppConfigManager for the config first, and only when that finishes does it decide what to
 * load next. If the config loaded and a link preference is stored, it reads the server info from
 * that link before showing the comics; otherwise it shows them at once. The list rows and the
 * mangas field are refilled together by showMangas, so a tapped row position picks the comic at
 * the same index.
 */
package com.obvelor.mangaz.control.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.data.AppConfigManager;
import com.obvelor.mangaz.control.data.ConfigListener;
import com.obvelor.mangaz.control.data.ServerInfoCallback;
import com.obvelor.mangaz.control.data.ServerInfoLoader;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.item.ServerAdItem;

import java.util.ArrayList;

/**
 * The start: syncs the config and the comics, loads the server info, then lists the stored comics
 * by title. A tap opens the comic's chapters.
 */
public class SplashActivity extends AppCompatActivity implements ConfigListener, ServerInfoCallback {
    private ListView mangaList;
    /**
     * Holds the comics in the same order as the list rows; it is empty until showMangas runs, and
     * no row exists to tap before then.
     */
    private ArrayList<Manga> mangas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mangaList = findViewById(R.id.manga_list);
        mangaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Manga manga = mangas.get(position);
                Intent intent = new Intent(SplashActivity.this, ChapActivity.class);
                // Both the comic and its id are sent; ChapActivity uses the comic and looks the id
                // up in the database only when the comic extra is missing.
                intent.putExtra(Utils.KEY_MANGA, manga);
                intent.putExtra(Utils.KEY_MANGA_ID, manga.getId());
                startActivity(intent);
            }
        });

        AppConfigManager configManager = AppConfigManager.getInstance(this);
        // The listener is set before fetchConfig so the result of the fetch has somewhere to go.
        configManager.setListener(this);
        configManager.fetchConfig();
    }

    @Override
    public void onConfigLoaded(boolean newDataLoaded, String config, boolean configLoaded, int newComicCount) {
        // The empty default stands for no stored link, which skips the server info load and shows
        // the list directly.
        String link = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getString(Utils.LINK, "");
        if (configLoaded && !link.isEmpty()) {
            // This activity is both the context and the callback, so onServerInfoLoaded shows the
            // list once the info has been read.
            new ServerInfoLoader(this, link, this).load();
        } else {
            showMangas();
        }
    }

    @Override
    public void onServerInfoLoaded(ArrayList<ServerAdItem> items) {
        // The items are not used here; this callback only marks the point at which the list can be
        // shown.
        showMangas();
    }

    private void showMangas() {
        // The field is replaced rather than added to, so the rows and mangas always have the same
        // length and order.
        mangas = new MangaDatabase(this).getMangas();
        ArrayList<String> titles = new ArrayList<>();
        for (Manga manga : mangas) {
            titles.add(manga.getName());
        }
        mangaList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
