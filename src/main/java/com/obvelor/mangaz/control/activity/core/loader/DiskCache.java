/*
 * Stores downloaded images in a size-bounded LRU cache inside the app's external cache directory.
 * Each entry is keyed by the md5 of the image url and holds one value, which is written to disk as
 * "<md5>.0". put streams a response body into that value, contains and getFile look it up by url,
 * and remove takes the file name form.
 */
package com.obvelor.mangaz.control.activity.core.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import com.jakewharton.disklrucache.DiskLruCache;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class DiskCache {

    private DiskLruCache cache;
    private Context context;

    private final String cacheDirName = "image_disk_cache";

    private final int appVersion = 1;
    private final int valueCount = 1;
    /**
     * 25 * 1024 * 1024 * 3 = 78,643,200 bytes (75 MiB). This fits in an int before it widens to
     * long.
     */
    private final long maxSize = 25 * 1024 * 1024 * 3;

    public DiskCache(Context context) {
        this.context = context;

        try {
            File dirPath = new File(context.getExternalCacheDir(), cacheDirName);
            this.cache = DiskLruCache.open(dirPath, appVersion, valueCount, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure cache stays null; remove checks for that and only logs.
            cache = null;
        }
    }

    public boolean contains(String key) {
        try {
            // Hashing gives every url a fixed 32-character hex key.
            return cache.get(HashUtil.md5(key)) != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean remove(String key) {

        // DiskLruCache keeps its journal files in the same directory, so names such as
        // "journal.bkp" are refused and never trimmed into a key.
        if (key.equals("journal") || key.startsWith("journal.")) {
            return false;
        }

        if (cache != null) {
            try {
                // Drops the extension from the file name: "<md5>.0" becomes "<md5>", which is the
                // entry key.
                String md5 = key.substring(0, key.lastIndexOf("."));
                return cache.remove(md5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("jdoe", "diskLruCache: null");
        }
        return false;
    }

    /**
     * Streams the body into value 0 and always closes the body. An IOException is rethrown as "No
     * source or fetching interrupted", which ChapterLoader maps to status 5. The file is closed
     * on a failed write too.
     */
    public void put(String key, Response response) throws Exception {

        key = HashUtil.md5(key);

        DiskLruCache.Editor editor = null;

        try {

            editor = cache.edit(key);

            BufferedSink sink = Okio.buffer(Okio.sink(editor.newOutputStream(0)));
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
            }
            // The journal is flushed before the commit, so the entry's records are written out as
            // the value becomes readable.
            cache.flush();
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("jdoe", "Unable to edit key");
            throw new Exception("No source or fetching interrupted");
        } finally {
            if (response.body() != null) {
                response.body().close();
            }

            if (editor != null) {
                // If commit was not reached, the partly written entry is discarded instead of
                // being left half-filled.
                editor.abortUnlessCommitted();
            }
        }

    }

    public File getFile(String key) {
        key = HashUtil.md5(key);
        // Matches the file name DiskLruCache uses for value 0 of an entry. Whether that file
        // exists is not checked.
        key += ".0";
        return new File(cache.getDirectory(), key);
    }

}
