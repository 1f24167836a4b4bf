/*
 * Owns the local SQLite database of manga, their chapters and chapter images, shared app-wide as
 * one lazily created instance. Chaps and Images point back to Mangas and Chaps through their
 * idmanga and idchap columns. Upgrading from schema version 3 drops all three tables, resets the
 * stored data version in shared preferences and recreates them.
 */
package com.obvelor.mangaz.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvelor.mangaz.Utils.Utils;

public class ComicDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Synchronized so concurrent first calls create only one helper; the application context is
	 * kept so the helper does not hold on to an activity.
	 */
	public static synchronized ComicDatabaseHelper getInstance(Context context) {

		if (instance == null) {
			instance = new ComicDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static ComicDatabaseHelper instance;

	private ComicDatabaseHelper(Context context) {
		super(context, "dbComic.db", null, 4);
		appContext = context;
	}

	private Context appContext;

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Mangas(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT ,language TEXT ,mangalink TEXT ,mangalink_dp_1 TEXT ,mangalink_dp_2 TEXT ,mangalink_type INTEGER ,imgpath TEXT ,top INTEGER ,favorite INTEGER ,recent INTEGER ,notice TEXT ,author TEXT ,type TEXT ,title_unsign TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Chaps(_id INTEGER PRIMARY KEY AUTOINCREMENT ,idmanga INTEGER ,link_type INTEGER ,titlechap TEXT ,chaplink TEXT ,readed INTEGER ,downloaded INTEGER ,timepublished TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Images(_id INTEGER PRIMARY KEY AUTOINCREMENT ,idmanga INTEGER ,idchap INTEGER ,imglink TEXT ,img_offline_link TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("THUC", "Upgrade Db: oldVersion " + oldVersion + " to newVersion " + newVersion);
		// Only an upgrade from version 3 changes anything; any other old version keeps its tables
		// as they are.
		if (oldVersion == 3) {
			db.execSQL("DROP TABLE IF EXISTS Mangas");
			db.execSQL("DROP TABLE IF EXISTS Chaps");
			db.execSQL("DROP TABLE IF EXISTS Images");

			// Reset the stored data version to 0
			SharedPreferences preferences = appContext.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(Utils.KEY_DATA_VERSION, 0);
			editor.apply();

			// Recreates the three tables with the current schema, since dropping them left none.
			onCreate(db);
		}
	}
}
