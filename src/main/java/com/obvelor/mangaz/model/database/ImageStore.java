/*
 * Keeps each chapter's page images in the Images table. getImages reads them back in insertion
 * order with their offline file. saveImages inserts a batch and writes the new row ids back into
 * the Image objects. updateImage rewrites only the offline file of one row, found by its id, so an
 * Image must have been saved or read back before updateImage can find that row.
 */
package com.obvelor.mangaz.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvelor.mangaz.model.ComicDatabaseHelper;
import com.obvelor.mangaz.model.object.Image;

import java.util.ArrayList;

/**
 * The stored page images of the chapters, in the Images table.
 */
public class ImageStore {
    private ComicDatabaseHelper helper;

    public ImageStore(Context context) {
        this.helper = ComicDatabaseHelper.getInstance(context);
    }

    public ArrayList<Image> getImages(long chapId) {
        ArrayList<Image> images = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("Images", null, "idchap = ?",
                new String[]{String.valueOf(chapId)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                Image image = new Image(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("idmanga")), chapId,
                        cursor.getString(cursor.getColumnIndexOrThrow("imglink")));
                // The offline link is set separately because the constructor takes only the ids
                // and the url.
                image.setOfflineLink(cursor.getString(cursor.getColumnIndexOrThrow("img_offline_link")));
                images.add(image);
            }
        } finally {
            cursor.close();
        }
        return images;
    }

    /**
     * Stores each image as a new row and gives it the row's id.
     */
    public void saveImages(ArrayList<Image> images) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Image image : images) {
                ContentValues values = new ContentValues();
                values.put("idmanga", image.getMangaId());
                values.put("idchap", image.getChapId());
                values.put("imglink", image.getUrl());
                values.put("img_offline_link", image.getOfflineLink());
                // insert returns the new row id, or -1 when the insert fails, and that value is
                // what the image gets as its id.
                image.setId(db.insert("Images", null, values));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateImage(Image image) {
        ContentValues values = new ContentValues();
        values.put("img_offline_link", image.getOfflineLink());
        // Only img_offline_link is changed; an id that matches no row updates nothing.
        helper.getWritableDatabase().update("Images", values, "_id = ?", new String[]{String.valueOf(image.getId())});
    }
}
