/*
 * Gives each test a fresh app state and a local HTTP server over the stubs/server folder. As a
 * JUnit rule it starts the server before a test and stops it after; its static helpers can also be
 * called on their own. Starting the server first clears cached singletons, then stores the
 * server's config and data URLs in the app's shared preferences for later reads. waitUntil runs
 * the Robolectric main looper while polling, so callbacks that background work posts to the main
 * thread get delivered.
 */
package com.obvelor.mangaz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.Utils.Utils;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.LocalServer;

/**
 * What the tests share: the local server over stubs/server with the app pointed at it, fresh
 * singletons for each test, and waiting for background work while the main looper runs.
 */
public class TestSupport extends ExternalResource {
    /**
     * Set in before and read by tests to build URLs or change served files; it is null until the
     * rule has started.
     */
    public LocalServer server;

    @Override
    protected void before() throws Exception {
        server = startServer();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Singletons are cleared before anything reads preferences, so no cached instance keeps an
     * earlier test's application. commit writes synchronously, so both URLs are stored before this
     * returns.
     */
    public static LocalServer startServer() throws Exception {
        resetSingletons();
        LocalServer server = new LocalServer(new File("stubs/server"));
        prefs().edit()
                .putString(Utils.CONFIG_URL, server.url("/config.json"))
                .putString(Utils.DATA_URL, server.url("/data.json"))
                .commit();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The app keeps process-wide singletons; a new test gets a new application, so they go.
     */
    public static void resetSingletons() throws Exception {
        // Each pair names a class and one of its static fields, which reflection sets to null. If
        // a class or field is renamed, Class.forName or getDeclaredField throws and every test
        // using this rule fails at startup.
        String[][] statics = {
                {"com.obvelor.mangaz.model.ComicDatabaseHelper", "instance"},
                {"com.obvelor.mangaz.control.data.AppConfigManager", "instance"},
                {"com.obvelor.mangaz.control.comments.CommentsFragment", "instance"},
                {"com.google.firebase.database.FirebaseDatabase", "instance"},
                {"com.google.firebase.auth.FirebaseAuth", "instance"},
        };
        for (String[] item : statics) {
            Field field = Class.forName(item[0]).getDeclaredField(item[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The image loader is only destroyed when it was initialised, so the first test in a
        // process skips the call.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile get a disconnected info, so a check of either network type finds
        // no connection.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from the call. The condition is checked after each idle, so
        // one that already holds returns after a single idle without sleeping. The 20 ms sleep
        // gives background threads time to progress between polls.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
