/*
 * Reads and writes the Mangas table through the shared ComicDatabaseHelper. Every read goes
 * through query, which returns comics sorted by _id. addMangas inserts a batch in one transaction,
 * so either all of the batch is kept or none of it is.
 */
package com.obvelor.mangaz.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obvelor.mangaz.model.ComicDatabaseHelper;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

/**
 * The stored comics, in the Mangas table.
 */
public class MangaDatabase {
    private ComicDatabaseHelper helper;

    public MangaDatabase(Context context) {
        this.helper = ComicDatabaseHelper.getInstance(context);
    }

    public long getMangaCount() {
        // Counts the rows without reading any of them.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "Mangas");
    }

    public void addMangas(ArrayList<Manga> mangas) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Manga manga : mangas) {
                db.insert("Mangas", null, manga.toContentValues());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Manga getManga(long id) {
        ArrayList<Manga> mangas = query("_id = ?", new String[]{String.valueOf(id)});
        // Returns null when no row matches, and otherwise the first match.
        return mangas.isEmpty() ? null : mangas.get(0);
    }

    public ArrayList<Manga> getMangas() {
        return query(null, null);
    }

    public ArrayList<Manga> getFavoriteMangas() {
        // favorite is an integer column, so it is matched against the string 1, which selects the
        // favorite comics.
        return query("favorite = ?", new String[]{"1"});
    }

    private ArrayList<Manga> query(String selection, String[] args) {
        ArrayList<Manga> mangas = new ArrayList<>();
        // A null selection and null args read every row; the cursor is closed in finally even if
        // building a Manga throws.
        Cursor cursor = helper.getReadableDatabase().query("Mangas", null, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                mangas.add(new Manga(cursor));
            }
        } finally {
            cursor.close();
        }
        return mangas;
    }
}
