/*
 * Fetches text and images over HTTP, checks whether Wi-Fi or mobile data is connected, and hands
 * chapter-list loading to ChapterParser. request opens a connection and reads the whole body as
 * one UTF-8 string through readStream. downloadImage checks connectivity first. It then runs an
 * ImageDownloadTask that fetches and decodes each URL on a background thread and writes the result
 * as a PNG to the given file. On the UI thread the task calls the listener set through
 * setListener.
 */
package com.obvelor.mangaz.control.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class HttpServiceHandler {
    private final String TAG = "ServiceHandler";
    private final Context context;

    private DownloadListener listener;

    public HttpServiceHandler(Context context) {
        this.context = context;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Same as the three-argument form with null parameters.
     */
    public String request(String requestURL, int method) {
        return request(requestURL, method, null);
    }

    // method: 2 = POST, 1 = GET
    public String request(String requestURL, int method, List<Pair> params) {
        // Stays null, and is returned as null, when the URL is malformed, any I/O step fails, or
        // method is neither 1 nor 2.
        HttpURLConnection connection = null;
        String response = null;
        try {
            URL url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection();
            if (method == 2) {
                connection.setRequestMethod("POST");

                // getInputStream sends the request. An error status surfaces as an IOException,
                // which is caught below, so the result stays null.
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                response = readStream(inputStream);

            } else if (method == 1) {
                connection.setRequestMethod("GET");
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                response = readStream(inputStream);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is always released before
            // returning.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private String readStream(InputStream inputStream) {
        // "\\A" matches only the start of input, so one next() returns the entire stream. An empty
        // body fails hasNext and yields "".
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * With no Wi-Fi or mobile connection nothing is fetched and the listener is never called.
     * Otherwise the download runs asynchronously and this returns at once.
     */
    public void downloadImage(String requestURL, File file) {
        if (!isNetworkAvailable())
            return;
        new ImageDownloadTask(file).execute(requestURL);
    }

    /**
     * bitmap is written in doInBackground and read in onPostExecute, which runs after it on the UI
     * thread. It holds the result of the last URL only.
     */
    private class ImageDownloadTask extends AsyncTask<String, String, Void> {
        File file;
        Bitmap bitmap = null;

        public ImageDownloadTask(File file) {
            this.file = file;
        }

        /**
         * Returns null on a bad URL, on I/O failure, or when BitmapFactory cannot decode the
         * bytes.
         */
        private Bitmap fetchBitmap(String requestURL) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(requestURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                inputStream = new BufferedInputStream(connection.getInputStream());
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        /**
         * PNG is lossless, so the quality value 100 has no effect. The exception is caught, so the
         * path is returned even when writing failed.
         */
        private String saveBitmap(Bitmap bitmap, File file) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file.getAbsolutePath();
        }

        @Override
        protected Void doInBackground(String... strings) {
            int count = strings.length;
            Log.d("MANGAZ", "count = " + count);
            // Every URL is saved to the same file. With URLs A and B, the file ends up holding B
            // if B decodes, otherwise A.
            for (int i = 0; i < count; i++) {
                bitmap = fetchBitmap(strings[i]);
                // A bitmap that failed to download or decode is not written.
                if (bitmap != null)
                    Log.d("MANGAZ", saveBitmap(bitmap, file));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Decided by the last URL alone. For example, if A decodes and B fails, the file holds
            // A but "not downloaded" is logged. onComplete is called without a null check, so
            // setListener must come first.
            if (bitmap != null) {
                Log.d(TAG, "onPostExecute: downloaded");
                listener.onComplete();
            } else {
                Log.d(TAG, "onPostExecute: not downloaded");
            }
            super.onPostExecute(aVoid);
        }
    }

    public boolean isNetworkAvailable() {
        // Needs a non-null context from the constructor.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only Wi-Fi and mobile data count as connected; any other transport yields false. A
        // device without one of them has no info for it.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo dataInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        } else if (dataInfo != null && dataInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses none of this handler's state.
     */
    public ArrayList<Chap> getChapters(Manga manga) {
        return ChapterParser.getChapters(manga);
    }

    /**
     * onComplete runs on the UI thread, from onPostExecute.
     */
    public interface DownloadListener {
        void onComplete();
    }

}
