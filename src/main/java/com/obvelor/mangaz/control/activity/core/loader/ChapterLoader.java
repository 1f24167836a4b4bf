/*
 * Loads chapter page images one at a time on a background thread. Callers hand Image objects to
 * enqueue or refresh, which put tasks on a priority queue. start subscribes a loop that takes each
 * task and keeps only images with status 0. For each such image it reuses an existing local file,
 * reuses the disk cache, or downloads the bytes into DiskCache, then points image.uri at the
 * cached file. The Image itself is the progress listener of its HTTP call, and stop disposes the
 * loop and empties the queue.
 */
package com.obvelor.mangaz.control.activity.core.loader;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obvelor.mangaz.control.activity.core.loader.network.HttpClientProvider;
import com.obvelor.mangaz.control.activity.core.loader.network.RequestFactory;
import com.obvelor.mangaz.control.activity.core.progress.ProgressListener;
import com.obvelor.mangaz.control.activity.core.progress.ProgressResponseBody;
import com.obvelor.mangaz.control.data.HttpServiceHandler;
import com.obvelor.mangaz.model.object.Image;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.PriorityBlockingQueue;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChapterLoader {
    private Context context;
    private PriorityBlockingQueue<ImageTask> queue;
    private OkHttpClient client;
    private RequestFactory requestFactory;
    private DiskCache diskCache;
    private HttpClientProvider httpClientProvider;
    private CompositeDisposable disposables;
    /**
     * Built once and attached to every request made by buildRequest.
     */
    private Headers headers;

    public ChapterLoader(Context context, DiskCache diskCache) {
        this.context = context;
        // take blocks while the queue is empty. Order comes from ImageTask's natural ordering,
        // since no comparator is given.
        this.queue = new PriorityBlockingQueue<>();
        this.diskCache = diskCache;
        this.httpClientProvider = new HttpClientProvider(context);
        this.client = this.httpClientProvider.client;
        this.requestFactory = new RequestFactory();
        this.headers = new Headers.Builder()
                .add("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64)")
                .build();
        this.disposables = new CompositeDisposable();
    }

    public void start() {
        startLoading();
    }

    public void restart() {
        // Stopping first disposes the old loop, so two loops never take from the same queue.
        stop();
        start();
    }

    public void stop() {
        // clear disposes the current loop but leaves the composite usable, so a later start can
        // add a new one.
        disposables.clear();
        queue.clear();
    }

    /**
     * Normal loads are queued with 1 as the second argument, refreshes with 2, which go first.
     */
    public void enqueue(Image image) {
        queue.offer(new ImageTask(image, 1));
    }

    /**
     * Resets the status to 0 so the loader accepts the image again, and drops its cached file so
     * it is downloaded anew. The cache key is the last path segment of the uri: a uri ending in
     * /abc.0 gives abc.0, which DiskCache.remove trims to abc. Null images are ignored. The uri is
     * cleared too, since fetchImage passes an image with a uri through unchanged.
     */
    public void refresh(Image image) {
        if (image != null) {
            image.setStatus(0);
            if (image.uri != null) {
                String path = image.uri.getEncodedPath();
                int index = path.lastIndexOf("/");
                if (index != -1) {
                    path = path.substring(index + 1, path.length());
                }
                if (image.uri != null) {
                    diskCache.remove(path);
                }
                image.uri = null;
            }
            // Queued even when the image had no uri, so a never-loaded image is simply reloaded.
            queue.offer(new ImageTask(image, 2));
        }
    }

    private void startLoading() {
        disposables.add(
                Flowable.defer(() -> {
                    try {
                        ImageTask imageTask = queue.take();
                        Image image = imageTask.image;
                        // A null image or a failed take becomes a status 6 placeholder, which the
                        // filter below drops, so the loop keeps running instead of ending on an
                        // error.
                        if (image == null) {
                            image = new Image();
                            image.status = 6;
                        }
                        return Flowable.just(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Exceptions.throwIfFatal(e);
                        Image image = new Image();
                        image.status = 6;
                        return Flowable.just(image);
                    }

                })
                        .filter(image -> image.status == 0)
                        .concatMap(image -> loadImage(image))
                        .repeat()
                        .subscribeOn(Schedulers.io())
                        .subscribe(image -> Log.d("jdoe", "call: "+image.getUrl())
                                , throwable -> {
                                    // Disposal can interrupt the blocked thread; that case is not
                                    // printed.
                                    if (!(throwable instanceof InterruptedException)) {
                                        throwable.printStackTrace();
                                    }
                                }));

    }

    private Flowable<Image> loadImage(final Image image) {

        if (image == null) {
            return null;
        } else {
            image.setStatus(1);
        }


        // An existing file at the image's path skips the cache and network entirely.
        if (image.getPath() == null || !new File(image.getPath()).exists()) {
            return fetchImage(image);

        } else {
            image.setStatus(3);

            return Flowable.just(image);
        }

    }

    private Flowable<Image> fetchImage(final Image image) {

        // An image that already has a uri is emitted as is, with its status left at 1.
        if (image.uri != null) {
            return Flowable
                    .just(image);
        } else {
            return Flowable
                    .just(image)
                    .flatMap(page -> {
                        // The cache is keyed by the image url and hashed inside DiskCache. The
                        // network check happens only on a miss.
                        if (!diskCache.contains(image.getUrl())) {
                            if (!new HttpServiceHandler(context).isNetworkAvailable()) {
                                throw new Exception("No connection");
                            } else {
                                return downloadImage(image);
                            }

                        } else {
                            return Flowable.just(image);
                        }
                    })
                    .doOnNext(page -> {
                        Log.d("jdoe", "page position = " + image.getPosition());
                        // This runs for cache hits and fresh downloads alike. It points the uri at
                        // the "<md5>.0" file that DiskCache.getFile names.
                        image.uri = Uri.fromFile(diskCache.getFile(image.getUrl()));
                        image.setStatus(3);
                    })
                    .doOnError(throwable -> {
                        // An error without a message gives "null" here instead of throwing.
                        String message = String.valueOf(throwable.getMessage());
                        Log.d("ChapterLoader", "OnError: " + message);
                        // For example, "No connection" or a DiskCache write failure gives 5, and
                        // "HTTP error 404" from checkSuccess gives 4.
                        if (message.contains("No source or fetching interrupted")
                                || message.contains("No connection")
                                || message.contains("Failed to connect")) {
                            image.setStatus(5);
                        } else {
                            image.setStatus(4);
                        }
                    })
                    .onErrorReturn(throwable -> {
                        return image;
                    });
        }
    }


    private Flowable<Image> downloadImage(Image image) {
        // Set before the request, so the status shows a download in progress while progress
        // callbacks arrive.
        image.setStatus(2);
        return fetchResponse(image)
                .doOnNext(response -> {
                    Log.d("jdoe", "putImageToCache: ");
                    // put reads the whole body and closes it. If the write fails, its exception
                    // travels to fetchImage's doOnError.
                    diskCache.put(image.getUrl(), response);
                })
                .map(response -> image);
    }

    private Flowable<Response> fetchResponse(final Image image) {
        // The chain builds the request, makes a progress-reporting call, then fails the stream on
        // non-2xx responses.
        return checkSuccess(newCallWithProgress(client, buildRequest(image), image));
    }

    public Request buildRequest(final Image image) {
        return requestFactory.createRequest(image.getUrl(), headers, null);
    }

    private okhttp3.Call newCallWithProgress(OkHttpClient httpClient, Request request,
                                             final ProgressListener listener) {
        OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
        // A client is derived per call. Its HTTP cache is turned off, so the bytes come from the
        // network and DiskCache is the only cache.
        clientBuilder.cache(null);
        // A network interceptor wraps the body so that every read reports bytes to the listener as
        // put streams it to disk.
        clientBuilder.addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            return response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), listener))
                    .build();
        });
        return clientBuilder
                .build()
                .newCall(request);
    }

    private Flowable<Response> checkSuccess(final okhttp3.Call call) {
        return fromCall(call)
                .doOnNext(response -> {
                    // The unread body is closed before throwing, so the connection is released;
                    // the message carries the status code, such as "HTTP error 503".
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new Exception("HTTP error " + response.code());
                    }
                });
    }


    /**
     * Runs the blocking call when subscribed and emits nothing once the subscriber has cancelled.
     * A response that arrives after that is closed.
     */
    private Flowable<Response> fromCall(final okhttp3.Call call) {
        return Flowable.<Response>create(emitter -> {
            Response response;

            try {
                response = call.execute();

                if (!emitter.isCancelled()) {
                    emitter.onNext(response);
                    emitter.onComplete();
                } else {
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Errors after cancellation are dropped, because the subscriber is gone.
                if (!emitter.isCancelled()) {
                    emitter.onError(e);
                }
            }

        }, BackpressureStrategy.BUFFER)
                .doOnCancel(() -> call.cancel());
    }
}
