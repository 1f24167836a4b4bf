/*
 * Keeps one process-wide instance that downloads a JSON config on a background task each time
 * fetchConfig is called, and copies the config's ad and link settings into the shared preferences.
 * When the config's data version is newer than the stored one, it also downloads a manga list and
 * appends the new tail of that list to the database. The background half and the main-thread half
 * of the task share results through the instance's fields. onPostExecute reads those fields to
 * show toasts and call the listener, then resets the two fields it toasts about. setListener
 * should be called before a fetch finishes, since onPostExecute calls the listener directly
 * whenever the stored language is one of the two known types.
 */
package com.obvelor.mangaz.control.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.model.database.MangaDatabase;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load the config from the server
 * - Link API
 * - ID ads
 * <p>
 * Fetch new manga from the server
 */

public class AppConfigManager {
    private final String tag = "Global";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AppConfigManager instance;

    /**
     * Always the application context, because the private constructor is only reached through
     * getInstance, so the singleton does not hold on to an activity.
     */
    private Context context;
    private ConfigListener listener;
    private MangaDatabase mangaDb;
    private HttpServiceHandler fetcher;
    /**
     * Scratch list used only inside updateNewData: it is filled with the new entries, handed to
     * addMangas and then cleared.
     */
    private ArrayList<Manga> mangaList;
    private SharedPreferences prefs;

    /**
     * Cleared when the config request returns null, or when neither the database nor the server
     * list holds any manga; it is passed to the listener as it stands.
     */
    private boolean configLoaded = true;
    /**
     * Set when the server list has at most one entry; onPostExecute shows the maintenance toast
     * only if this is set and the database was empty.
     */
    private boolean serverMaintained;
    /**
     * True only when updateNewData added rows; it keeps its previous value when the config fails,
     * the version is not newer, or the response has no data array.
     */
    private boolean newDataLoaded;
    /**
     * How much the database row count grew during the last insert; onPostExecute resets it to 0
     * after showing its toast.
     */
    private int newComicCount;
    /**
     * Database row count read at the start of the latest updateNewData run; it stays 0 until that
     * method has run once.
     */
    private long dbSize;

    private AppConfigManager(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        this.fetcher = new HttpServiceHandler(this.context);
        this.mangaDb = new MangaDatabase(this.context);
        this.serverMaintained = false;
        this.mangaList = new ArrayList<>();
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so two threads calling at the same moment cannot build two instances; the
     * context passed on any later call is ignored.
     */
    public static synchronized AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call starts a new task, and that task rewrites the shared result fields.
     */
    public void fetchConfig() {
        new ConfigFetchTask().execute();
    }

    /**
     * Fetch config and data in background
     */
    private class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            downloadNewConfig();
            return null;
        }

        private void downloadNewConfig() {
            // The CONFIG_URL preference can override the config address; otherwise the built-in
            // default is used.
            String url = prefs.getString(Utils.CONFIG_URL, "https://www.dropbox.com/s/a0rtjmg17mlvduu/manga_config.json?dl=1");
            String responseConfig = fetcher.request(url, 1);
            Log.d(tag, "downloadNewConfig: " + responseConfig);
            // A null response means the request failed; in that case only configLoaded changes and
            // no preference is touched.
            if (responseConfig != null) {
                configLoaded = true;
                try {
                    JSONObject jsonObject = new JSONObject(responseConfig);
                    // All values are staged on one editor and written together by apply below.
                    // optBoolean and optInt give false and 0 for missing keys, so a key absent
                    // from the config overwrites its stored value with that default.
                    SharedPreferences.Editor editor = prefs.edit();

                    boolean fullAds = jsonObject.optBoolean(Utils.FULL_ADS);
                    editor.putBoolean(Utils.FULL_ADS, fullAds);

                    boolean bannerAds = jsonObject.optBoolean(Utils.BANNER_ADS);
                    editor.putBoolean(Utils.BANNER_ADS, bannerAds);

                    boolean nativeAds = jsonObject.optBoolean(Utils.NATIVE_ADS);
                    editor.putBoolean(Utils.NATIVE_ADS, nativeAds);

                    int timeShowReceiver = jsonObject.optInt(Utils.TIME_SHOW_RECEIVER);
                    editor.putInt(Utils.TIME_SHOW_RECEIVER, timeShowReceiver);

                    boolean fullAdsStability = jsonObject.optBoolean(Utils.FULL_ADS_STABILITY);
                    editor.putBoolean(Utils.FULL_ADS_STABILITY, fullAdsStability);

                    boolean dfpBanner = jsonObject.optBoolean(Utils.DFP_BANNER);
                    editor.putBoolean(Utils.DFP_BANNER, dfpBanner);

                    boolean bannerAdsStability = jsonObject.optBoolean(Utils.BANNER_ADS_STABILITY);
                    editor.putBoolean(Utils.BANNER_ADS_STABILITY, bannerAdsStability);

                    boolean dfpFull = jsonObject.optBoolean(Utils.DFP_FULL);
                    editor.putBoolean(Utils.DFP_FULL, dfpFull);

                    boolean nativeAdvanced = jsonObject.optBoolean(Utils.NATIVE_ADVANCED);
                    editor.putBoolean(Utils.NATIVE_ADVANCED, nativeAdvanced);

                    boolean nativeAdvancedStability = jsonObject.optBoolean(Utils.NATIVE_ADVANCED_STABILITY);
                    editor.putBoolean(Utils.NATIVE_ADVANCED_STABILITY, nativeAdvancedStability);

                    String nativeAdvancedId = jsonObject.optString(Utils.NATIVE_ADVANCED_ID);
                    editor.putString(Utils.NATIVE_ADVANCED_ID, nativeAdvancedId);

                    boolean dfpAdvancedNa = jsonObject.optBoolean(Utils.DFP_ADVANCED_NA);
                    editor.putBoolean(Utils.DFP_ADVANCED_NA, dfpAdvancedNa);

                    int numberPage = jsonObject.optInt(Utils.NUMBER_PAGE);
                    editor.putInt(Utils.NUMBER_PAGE, numberPage);

                    int applovinNa = jsonObject.optInt(Utils.APPLOVIN_NA);
                    editor.putInt(Utils.APPLOVIN_NA, applovinNa);

                    int dfpFullMenu = jsonObject.optInt(Utils.DFP_FULL_MENU);
                    editor.putInt(Utils.DFP_FULL_MENU, dfpFullMenu);

                    boolean dfpVideo = jsonObject.optBoolean(Utils.DFP_VIDEO);
                    editor.putBoolean(Utils.DFP_VIDEO, dfpVideo);

                    // These keys are written only when present, so a config without them keeps the
                    // earlier stored values. getInt throws JSONException if SITE is not a number;
                    // the catch then skips apply, and no setting from this run is written.
                    if (jsonObject.has(Utils.SITE)) {
                        int site = jsonObject.getInt(Utils.SITE);
                        editor.putInt(Utils.SITE, site);
                    }
                    if (jsonObject.has(Utils.KREALON_ID)) {
                        String krealonId = jsonObject.optString(Utils.KREALON_ID);
                        editor.putString(Utils.KREALON_ID, krealonId);
                    }
                    if (jsonObject.has(Utils.GPLAY_VI)) {
                        String gplayVi = jsonObject.optString(Utils.GPLAY_VI);
                        editor.putString(Utils.GPLAY_VI, gplayVi);
                    }
                    if (jsonObject.has(Utils.GPLAY_EN)) {
                        String gplayEn = jsonObject.optString(Utils.GPLAY_EN);
                        editor.putString(Utils.GPLAY_EN, gplayEn);
                    }
                    // LINK is always written: a config without it sets the stored link to an empty
                    // string.
                    if (jsonObject.has(Utils.LINK)) {
                        String link = jsonObject.optString(Utils.LINK);
                        editor.putString(Utils.LINK, link);
                    } else {
                        editor.putString(Utils.LINK, "");
                    }

                    // apply updates the in-memory preferences at once, so values written here are
                    // visible to onPostExecute even before the disk write ends.
                    editor.apply();
                    // A stored version of 3 and a config version of 4 trigger the data download.
                    // Versions 4 and 4 do not, and neither does a config without the key, which is
                    // read as 0.
                    int versionNewData = jsonObject.has(Utils.VERSION_NEW_DATA) ? jsonObject.optInt(Utils.VERSION_NEW_DATA) : 0;
                    int currentVersion = prefs.getInt(Utils.VERSION_NEW_DATA, 0);
                    if (currentVersion < versionNewData) {
                        updateNewData(versionNewData);
                    }

                    Log.d(tag, "full_ads_list: " + fullAds);
                    Log.d(tag, "banner_list: " + nativeAds);
                    Log.d(tag, "resume_list_time: " + timeShowReceiver);
                    Log.d(tag, "full_ads_core: " + fullAdsStability);
                    Log.d(tag, "banner_core: " + bannerAdsStability);
                    Log.d(tag, "native_core: " + nativeAdvancedStability);
                    Log.d(tag, "native_core_id: " + nativeAdvancedId);
                    Log.d(tag, "num_page_core: " + numberPage);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                //fetching config failed
                configLoaded = false;
            }
        }

        /**
         * Adds only the server entries whose position is past the current row count, so the server
         * array is taken to be append-only and in the same order as the database. For example, a
         * database of 120 rows and an array of 125 entries adds entries 120 to 124. The stored
         * data version is raised only when rows were added, so a failed or empty download is tried
         * again by the next fetch.
         */
        private void updateNewData(int versionNewData) {
            Log.d(tag, "updateNewData: ");
            String url = prefs.getString(Utils.DATA_URL, "https://www.dropbox.com/s/rz6vdp0z99astgd/data_official.json?dl=1");
            //Make a request to url and get response and update new data to manga database
            String response = fetcher.request(url, 1);

            if (response != null) {
                try {
                    dbSize = mangaDb.getMangaCount();
                    Log.d(tag, "sizeDb = " + dbSize);

                    JSONObject jsonObject = new JSONObject(response);
                    // A response without a data array ends the update without touching any flag.
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (jsonArray == null) {
                        return;
                    }

                    int newMangaCount = jsonArray.length();
                    // An array of 0 or 1 entries is treated as the server being under maintenance.
                    if (newMangaCount <= 1) {
                        //server temporarily maintained
                        serverMaintained = true;
                    }
                    if (dbSize == 0 && newMangaCount == 0) {
                        //no data on the server and none offline
                        configLoaded = false;
                    } else {
                        configLoaded = true;
                    }
                    if (dbSize < newMangaCount) {
                        //Add new manga to db
                        int oldCount = (int) mangaDb.getMangaCount();
                        for (int i = (int) dbSize; i < newMangaCount; i++) {
                            // getJSONObject throws JSONException for an entry that is not an
                            // object, which ends the update before anything is inserted.
                            JSONObject js = jsonArray.getJSONObject(i);
                            Manga manga = new Manga(js);
                            mangaList.add(manga);
                        }
                        mangaDb.addMangas(mangaList);
                        mangaList.clear();
                        newDataLoaded = true;

                        int mangaCount = (int) mangaDb.getMangaCount();
                        newComicCount = mangaCount - oldCount;

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(Utils.VERSION_NEW_DATA, versionNewData);
                        editor.apply();
                    } else {
                        //There is no new data
                        newDataLoaded = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                //Could not get data from server
                newDataLoaded = false;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Shows a toast only when the last update added rows.
            if (newComicCount > 0) {
                Toast.makeText(context, context.getString(R.string.update) + " " + newComicCount + " " + context.getString(R.string.new_comics), Toast.LENGTH_LONG).show();
            }
            // The language setting picks which of the two stored values goes to the listener. The
            // defaults below apply when no config ever supplied them. A language value that
            // matches neither type means the listener is not called.
            final int currentLanguage = prefs.getInt(Utils.CURRENT_LANGUAGE, Utils.LanguageType.VI.getValue());
            String viConfig = prefs.getString(Utils.GPLAY_VI, "1,2,3");
            String enConfig = prefs.getString(Utils.GPLAY_EN, "3,4,5");

            if (currentLanguage == Utils.LanguageType.VI.getValue()) {
                listener.onConfigLoaded(newDataLoaded, viConfig, configLoaded, newComicCount);
            } else if (currentLanguage == Utils.LanguageType.EN.getValue()) {
                listener.onConfigLoaded(newDataLoaded, enConfig, configLoaded, newComicCount);
            }
            // Needs both a database that was empty at the last update and a server list of at most
            // one entry.
            if (dbSize == 0 && serverMaintained) {
                Toast.makeText(context, "Server is being maintained. Please try again after 15 minutes", Toast.LENGTH_LONG).show();
            }
            // Reset so the "new comics" and maintenance toasts are not repeated by a later fetch
            // that adds nothing or finds the server back.
            newComicCount = 0;
            serverMaintained = false;
            super.onPostExecute(aVoid);
        }
    }
}
