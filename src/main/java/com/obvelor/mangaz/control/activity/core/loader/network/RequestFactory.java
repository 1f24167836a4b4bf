package com.obvelor.mangaz.control.activity.core.loader.network;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestFactory {
    /**
     * A GET request, or a POST of the body when one is given.
     */
    public Request createRequest(String url, Headers headers, RequestBody body) {
        return new Request.Builder()
                .url(url)
                .headers(headers)
                .method(body == null ? "GET" : "POST", body)
                .build();
    }
}
