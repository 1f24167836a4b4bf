/*
 * Checks the launcher screen's sync against the stub server. After the sync the list shows the
 * comics, and shared preferences hold the synced settings. Each test gets a new server through the
 * rule, and most change one served file or one stored value beforehand to reach a different path
 * through the sync.
 */
package com.obvelor.mangaz.control.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.model.database.MangaDatabase;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final TestSupport host = new TestSupport();


    /**
     * setupActivity runs create, start and resume; the adapter is set only after the sync, so it
     * is polled for.
     */
    private ListView startAndWaitForList() throws Exception {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.manga_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void syncStoresSettingsAddsNewComicsAndListsThem() throws Exception {
        ListView list = startAndWaitForList();

        // The stub files give three comics. Items 0 and 2 fix the list order, and the toast's
        // count matches the adapter's count.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sky Pirates", list.getAdapter().getItem(0));
        assertEquals("Iron Chef Tales", list.getAdapter().getItem(2));
        assertEquals("Added 3 new comics", ShadowToast.getTextOfLatestToast());
        // These values come from the stub server's files; each check shows that one synced setting
        // was stored under its key, with defaults that would fail the check if it was missing.
        assertEquals(2, TestSupport.prefs().getInt(Utils.KEY_DATA_VERSION, 0));
        assertEquals(host.server.url("/server_info.json"), TestSupport.prefs().getString(Utils.LINK, null));
        assertEquals(5, TestSupport.prefs().getInt(Utils.NUMBER_PAGE, 0));
        assertEquals(3L, TestSupport.prefs().getLong("banner_switch_step", 0));
        assertTrue(TestSupport.prefs().getBoolean("is_server_turn_on", false));
        assertEquals(2, TestSupport.prefs().getInt("over_time_open_app", 0));

        // Clicking position 1 starts the chapter screen with that comic's id 2 as its extra; the
        // default -1 makes a missing extra fail.
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2L, next.getLongExtra(Utils.KEY_MANGA_ID, -1));
    }

    @Test
    public void serverInfoWithoutBannerStepStillListsTheComics() throws Exception {
        // The server info is replaced by one with no banner step; the sync must still finish and
        // list all three comics.
        host.server.put("/server_info.json", "{\"AdList\": [], \"ServerTurnOn\": true}");

        assertEquals(3, startAndWaitForList().getAdapter().getCount());
    }

    @Test
    public void configWithoutNewerDataVersionAddsNothing() throws Exception {
        // With version 2 already stored, the config's version is not newer, so nothing is added
        // and the list is empty. The server info link is still stored.
        TestSupport.prefs().edit().putInt(Utils.KEY_DATA_VERSION, 2).commit();

        ListView list = startAndWaitForList();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(host.server.url("/server_info.json"), TestSupport.prefs().getString(Utils.LINK, null));
    }

    @Test
    public void withoutConfigStillListsTheStoredComics() throws Exception {
        // A comic is stored before the screen opens and the config file is removed from the
        // server; the list then shows only the stored comic.
        new MangaDatabase(TestSupport.context()).addMangas(new ArrayList<>(Collections.singletonList(
                new Manga(new JSONObject().put("id", 4).put("name", "Kept comic")))));
        host.server.remove("/config.json");

        ListView list = startAndWaitForList();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kept comic", list.getAdapter().getItem(0));
    }
}
