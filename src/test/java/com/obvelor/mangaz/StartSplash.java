/*
 * Runs the launcher screen against the local stub server and waits until its list has an adapter.
 * It then prints each listed item and renders the whole window into a PNG under target. The server
 * is started before the screen is set up, and the finally block stops it even when a step throws.
 */
package com.obvelor.mangaz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.control.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.LocalServer;

/**
 * Starts the app in its host (README): the launcher screen syncs from the local config host, then
 * its list of comics is printed and drawn to target/splash.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartSplash {

    @Test
    public void start() throws Exception {
        // startServer also clears the process-wide singletons and writes this server's config and
        // data URLs into preferences, so it must run before the activity is set up.
        LocalServer server = TestSupport.startServer();
        try {
            SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
            ListView list = (ListView) activity.findViewById(R.id.manga_list);
            // The adapter appears only once the screen's sync has finished, so the list is polled
            // while the main looper runs rather than read right after setup.
            TestSupport.waitUntil(() -> list.getAdapter() != null);
            System.out.println("Comics listed by SplashActivity:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + list.getAdapter().getItem(i));
            }

            View root = activity.getWindow().getDecorView();
            // The decor view takes its size from the w360dp-h640dp qualifier after setup;
            // createBitmap throws on a zero width or height. PNG is lossless, so the quality
            // argument of 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/splash.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen drawn to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
