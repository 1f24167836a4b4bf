/*
 * Carries a chapter between the parser, the Chaps table and the screens. One constructor takes
 * parsed values, the other reads a row, and toContentValues writes a row back. Chap is
 * Serializable so it can travel as an intent extra.
 */
package com.obvelor.mangaz.model.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A chapter of a comic, parsed from the comic's page or read from a row of the Chaps table.
 */
public class Chap implements Serializable {
    private long id;
    private int index;
    private long mangaId;
    private String mangaName;
    private String title;
    private String url;
    private boolean read;
    private String time;
    private int source;

    /**
     * id and source stay 0 here; a chapter gets its row id only when it is read back from the
     * table.
     */
    public Chap(int index, long mangaId, String mangaName, String title, String url, boolean read, String time) {
        this.index = index;
        this.mangaId = mangaId;
        this.mangaName = mangaName;
        this.title = title;
        this.url = url;
        this.read = read;
        this.time = time;
    }

    /**
     * index and mangaName are not columns, so a chapter read from a row keeps their defaults.
     */
    public Chap(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mangaId = cursor.getLong(cursor.getColumnIndexOrThrow("idmanga"));
        source = cursor.getInt(cursor.getColumnIndexOrThrow("link_type"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("titlechap"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("chaplink"));
        // The readed column holds 1 for a read chapter; any other value reads as false.
        read = cursor.getInt(cursor.getColumnIndexOrThrow("readed")) == 1;
        time = cursor.getString(cursor.getColumnIndexOrThrow("timepublished"));
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("idmanga", mangaId);
        values.put("link_type", source);
        values.put("titlechap", title);
        values.put("chaplink", url);
        values.put("readed", read ? 1 : 0);
        // Every row written here is marked as not downloaded, whatever its earlier state.
        values.put("downloaded", 0);
        values.put("timepublished", time);
        return values;
    }

    public long getId() {
        return id;
    }

    public long getMangaId() {
        return mangaId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
