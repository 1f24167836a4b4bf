/*
 * Reads and writes the Chaps table through the shared ComicDatabaseHelper. getChaps builds a Chap
 * from each matching row, and addChaps inserts a batch of Chap values in one transaction.
 */
package com.obvelor.mangaz.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvelor.mangaz.model.ComicDatabaseHelper;
import com.obvelor.mangaz.model.object.Chap;

import java.util.ArrayList;

/**
 * The stored chapters, in the Chaps table. Chapters are added oldest first, so the newest comes
 * first when read back.
 */
public class ChapDatabase {
    private ComicDatabaseHelper helper;

    public ChapDatabase(Context context) {
        this.helper = ComicDatabaseHelper.getInstance(context);
    }

    public ArrayList<Chap> getChaps(long mangaId, int source) {
        ArrayList<Chap> chaps = new ArrayList<>();
        // Sorting by _id descending returns the last inserted chapter first; the cursor is closed
        // in finally even if building a Chap throws.
        Cursor cursor = helper.getReadableDatabase().query("Chaps", null, "idmanga = ? AND link_type = ?",
                new String[]{String.valueOf(mangaId), String.valueOf(source)}, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                chaps.add(new Chap(cursor));
            }
        } finally {
            cursor.close();
        }
        return chaps;
    }

    public void addChaps(ArrayList<Chap> chaps) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The transaction makes the batch all or nothing: if an exception is thrown,
        // endTransaction runs without setTransactionSuccessful and every insert is rolled back.
        db.beginTransaction();
        try {
            for (Chap chap : chaps) {
                db.insert("Chaps", null, chap.toContentValues());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
