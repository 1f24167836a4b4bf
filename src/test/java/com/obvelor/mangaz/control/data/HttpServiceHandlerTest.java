/*
 * Drives the image download handler directly, with no screen. It downloads a served PNG to a file
 * in the app's files directory, and a listener counts completions. When both network types are
 * disconnected, nothing may be written or reported.
 */
package com.obvelor.mangaz.control.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import com.obvelor.mangaz.TestSupport;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpServiceHandlerTest {
    @Rule
    public final TestSupport host = new TestSupport();
    /**
     * Incremented by the listener. JUnit makes a new instance for each test, so it starts at zero
     * each time.
     */
    private final AtomicInteger completed = new AtomicInteger();
    private HttpServiceHandler handler;
    private File file;

    @Before
    public void setUp() throws Exception {
        handler = new HttpServiceHandler(TestSupport.context());
        handler.setListener(completed::incrementAndGet);
        file = new File(TestSupport.context().getFilesDir(), "page.png");
    }

    @Test
    public void downloadImageSavesThePngAndCallsOnComplete() throws Exception {
        handler.downloadImage(host.server.url("/pages/1-1.png"), file);
        TestSupport.waitUntil(() -> completed.get() == 1);

        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The stub page is 60 by 80, and the pixel at (10, 10) must match this exact ARGB value,
        // so the saved file holds the served image.
        assertEquals(60, saved.getWidth());
        assertEquals(80, saved.getHeight());
        assertEquals(0xFF1E88E5, saved.getPixel(10, 10));
    }

    @Test
    public void offlineNothingRuns() throws Exception {
        TestSupport.goOffline();

        handler.downloadImage(host.server.url("/pages/1-1.png"), file);
        // The sleep gives any queued background download time to run. waitUntil with a condition
        // that always holds then idles the main looper once, so posted callbacks land before the
        // checks.
        Thread.sleep(300);
        TestSupport.waitUntil(() -> true);

        assertFalse(file.exists());
        assertEquals(0, completed.get());

        // A device without mobile data has no info for it.
        shadowOf((ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Mobile info is now null and Wi-Fi is disconnected; isNetworkAvailable must cope with the
        // missing info and still report false.
        assertFalse(handler.isNetworkAvailable());
    }
}
