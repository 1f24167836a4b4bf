/*
 * Carries a comic between the data JSON, the Mangas table and the screens. The JSON constructor
 * leaves source and favorite at 0, while the Cursor constructor fills every field. So a comic
 * built from JSON is stored with source 0 and is not a favorite. Manga is Serializable so
 * SplashActivity can pass it to ChapActivity as an extra.
 */
package com.obvelor.mangaz.model.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A comic, read from one entry of the data JSON or from a row of the Mangas table.
 */
public class Manga implements Serializable {
    private long id;
    private String name;
    private String language;
    private String link;
    private String backupLink1;
    private String backupLink2;
    private int source;
    private String imagePath;
    private int top;
    private int favorite;
    private String notice;
    private String author;
    private String type;

    /**
     * The opt getters give an empty string or 0 for a missing key, so an entry with missing fields
     * still builds.
     */
    public Manga(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
        language = json.optString("language");
        link = json.optString("link");
        // These JSON keys contain spaces and differ from the column names they map to, so they
        // must be kept exactly as written.
        backupLink1 = json.optString("link du phong 1");
        backupLink2 = json.optString("link du phong 2");
        imagePath = json.optString("img path");
        top = json.optInt("top");
        notice = json.optString("notice");
        author = json.optString("author");
        type = json.optString("type");
    }

    public Manga(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
        link = cursor.getString(cursor.getColumnIndexOrThrow("mangalink"));
        backupLink1 = cursor.getString(cursor.getColumnIndexOrThrow("mangalink_dp_1"));
        backupLink2 = cursor.getString(cursor.getColumnIndexOrThrow("mangalink_dp_2"));
        // source comes from mangalink_type, and ChapActivity passes it to ChapDatabase to match
        // the chapters' link_type.
        source = cursor.getInt(cursor.getColumnIndexOrThrow("mangalink_type"));
        imagePath = cursor.getString(cursor.getColumnIndexOrThrow("imgpath"));
        top = cursor.getInt(cursor.getColumnIndexOrThrow("top"));
        favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
        notice = cursor.getString(cursor.getColumnIndexOrThrow("notice"));
        author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
        type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
    }

    /**
     * The row of the Mangas table; the id of the JSON entry is kept as the row id when it has one.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0, which optLong gives when the entry has no id, keeps _id out of the row
        // values.
        if (id > 0) {
            values.put("_id", id);
        }
        values.put("title", name);
        values.put("language", language);
        values.put("mangalink", link);
        values.put("mangalink_dp_1", backupLink1);
        values.put("mangalink_dp_2", backupLink2);
        values.put("mangalink_type", source);
        values.put("imgpath", imagePath);
        values.put("top", top);
        values.put("favorite", favorite);
        // recent is always written as 0, whatever the comic held before.
        values.put("recent", 0);
        values.put("notice", notice);
        values.put("author", author);
        values.put("type", type);
        return values;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public int getSource() {
        return source;
    }
}
