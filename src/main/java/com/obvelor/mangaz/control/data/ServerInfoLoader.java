/*
 * Fetches a JSON document on a background task from the address given at construction. Each entry
 * of the document's ad list becomes a ServerAdItem, and three server switches are stored in the
 * shared preferences. On the main thread, the callback receives the items parsed so far. That list
 * is empty when the request failed, and partial when parsing stopped partway through the array.
 */
package com.obvelor.mangaz.control.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obvelor.mangaz.Utils.ApiKeys;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.item.ServerAdItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfoLoader {
    private final String tag = "ParseJson";

    private final String comicKey = "comic";
    private final String versionKey = "version";
    private final String dataKey = "data";
    private final String idKey = "id";
    private final String languageKey = "language";
    private final String nameKey = "name";
    private final String linkKey = "link";
    private final String backupLink1Key = "link du phong 1";
    private final String backupLink2Key = "link du phong 2";
    private final String imagePathKey = "img path";
    private final String topKey = "top";
    private final String noticeKey = "notice";
    private final String authorKey = "author";
    private final String typeKey = "type";

    private ServerInfoCallback callback;
    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is created per instance and reused by every load; commit writes whatever has been
     * put on it so far.
     */
    private SharedPreferences.Editor prefsEditor;
    private HttpServiceHandler fetcher;
    private ArrayList<Manga> adItems;
    private String url = "http://api.androidhive.info/contacts/";
    private MangaDatabase mangaDb;
    private boolean initialized;


    private boolean ready = false;
    private String statusText = "";
    private String extraText = "";
    private String extraInfo = "";
    private boolean hasError = false;
    private int retryCount = 0;


    public ServerInfoLoader(Context context, String url, ServerInfoCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
        this.prefs = this.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        this.fetcher = new HttpServiceHandler(this.context);
        this.mangaDb = new MangaDatabase(this.context);
        adItems = new ArrayList<>();
        this.initialized = false;
    }


    /**
     * Each call starts a new task with the stored url and its own item list, and that task hands
     * its list to the callback.
     */
    public void load() {
        new ServerInfoTask().execute(url);
    }

    private class ServerInfoTask extends AsyncTask<String, Void, Void> {
        ArrayList<ServerAdItem> items;

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];
            items = new ArrayList<>();

            // A null response skips all parsing, so the callback gets an empty list and no
            // preference changes.
            String response = fetcher.request(url, 1);
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getJSONArray throws when AD_LIST is missing or is not an array, which skips
                    // both the items and every preference write.
                    JSONArray jsonArray = jsonObject.getJSONArray(ApiKeys.AD_LIST);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject js = jsonArray.getJSONObject(i);
                        items.add(new ServerAdItem(js));
                    }
                    // BannerSwitchStep must hold a decimal integer string. An absent key gives ""
                    // and parseLong throws NumberFormatException, caught below like a
                    // JSONException: no preference is written. Ads parsed above are kept in items
                    // either way.
                    String bannerSwitchStep = jsonObject.optString("BannerSwitchStep");
                    prefsEditor.putLong("banner_switch_step", Long.parseLong(bannerSwitchStep));

                    // optBoolean and optInt store false and 0 when these keys are absent, provided
                    // BannerSwitchStep parsed first.
                    boolean serverTurnOn = jsonObject.optBoolean("ServerTurnOn");
                    prefsEditor.putBoolean("is_server_turn_on", serverTurnOn);

                    int overTimeOpenApp = jsonObject.optInt("OpenAppTimeShowOnlineData");
                    prefsEditor.putInt("over_time_open_app", overTimeOpenApp);
                    // commit blocks until the values are written; here it runs on the background
                    // thread, not the UI thread.
                    prefsEditor.commit();

                    Log.d("devlog", "DownloadAdInfoAsync: " + jsonObject.toString());

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onServerInfoLoaded(items);
        }
    }
}
