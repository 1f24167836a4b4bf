package com.obvelor.mangaz.control.activity.core.loader.network;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The HTTP client that ChapterLoader's calls are built from, with an HTTP cache in the app's
 * cache dir.
 */
public class HttpClientProvider {
    public final OkHttpClient client;

    public HttpClientProvider(Context context) {
        client = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "http_cache"), 10 * 1024 * 1024))
                .build();
    }
}
