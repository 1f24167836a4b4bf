/*
 * Builds an old dbComic.db by hand with one comic row and a chosen schema version, then opens it
 * through the app's helper to check the upgrade path. From version 3 the tables are emptied and
 * the stored data version drops to 0. After that, SplashActivity reloads and lists three comics
 * from the test server. From version 2 the row and data version 2 both stay.
 */
package com.obvelor.mangaz.model;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.SplashActivity;
import com.obvelor.mangaz.model.database.MangaDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComicDatabaseHelperTest {
    @Rule
    public final TestSupport host = new TestSupport();


    private void createVersion(int version) {
        // The databases folder may not exist yet in a fresh Robolectric app, and
        // openOrCreateDatabase does not create parent folders.
        TestSupport.context().getDatabasePath("dbComic.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(TestSupport.context().getDatabasePath("dbComic.db"), null);
        db.execSQL("CREATE TABLE Mangas(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT ,language TEXT ,mangalink TEXT ,mangalink_dp_1 TEXT ,mangalink_dp_2 TEXT ,mangalink_type INTEGER ,imgpath TEXT ,top INTEGER ,favorite INTEGER ,recent INTEGER ,notice TEXT ,author TEXT ,type TEXT ,title_unsign TEXT);");
        db.execSQL("INSERT INTO Mangas(title) VALUES ('Old comic')");
        db.setVersion(version);
        db.close();
        // Data version 2 is stored so the test can tell whether the upgrade resets it.
        TestSupport.prefs().edit().putInt(Utils.KEY_DATA_VERSION, 2).commit();
    }

    @Test
    public void upgradeFromThreeEmptiesTablesAndResetsDataVersionSoTheNextSyncReloads() throws Exception {
        createVersion(3);

        // This first open through the app's database classes is what runs the upgrade on the
        // hand-made file.
        assertEquals(0, new MangaDatabase(TestSupport.context()).getMangaCount());
        assertEquals(0, TestSupport.prefs().getInt(Utils.KEY_DATA_VERSION, -1));

        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.manga_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void upgradeFromAnotherVersionKeepsTheRows() throws Exception {
        createVersion(2);

        assertEquals(1, new MangaDatabase(TestSupport.context()).getMangaCount());
        assertEquals(2, TestSupport.prefs().getInt(Utils.KEY_DATA_VERSION, -1));
    }
}
