/*
 * Carries one page image: its row ids and url from ImageStore, its offline file, its position in
 * the reader and its load status. setStatus stores the new status before calling the listener, so
 * the listener sees the new value. status and uri are volatile, so a write on one thread is seen
 * by reads on another.
 */
package com.obvelor.mangaz.model.object;

import android.net.Uri;

import com.obvelor.mangaz.control.activity.core.progress.ProgressListener;

/**
 * One page image of a chapter. status: 0 waiting, 1 loading, 2 downloading, 3 ready, 4 failed,
 * 5 no connection, 6 no image. Once ready, uri or the offline file names what to show.
 */
public class Image implements ProgressListener {
    public volatile int status;
    public volatile Uri uri;
    private long id;
    private long mangaId;
    private long chapId;
    private String url;
    private String offlineLink;
    private int position;
    private int progress;
    private StatusListener statusListener;

    /**
     * Leaves every id at 0 and the url null.
     */
    public Image() {
    }

    public Image(long id, long mangaId, long chapId, String url) {
        this.id = id;
        this.mangaId = mangaId;
        this.chapId = chapId;
        this.url = url;
    }

    public void setStatus(int status) {
        this.status = status;
        // With no listener set, the status still changes; only the callback is skipped.
        if (statusListener != null) {
            statusListener.onStatusChanged(this);
        }
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void onProgress(long bytesRead, long contentLength, boolean done) {
        // A contentLength of 0 or less leaves progress unchanged; for 512 of 2048 bytes it becomes
        // 25. The product is computed as a long, so it does not overflow before the division.
        if (contentLength > 0) {
            progress = (int) (100 * bytesRead / contentLength);
        }
    }

    /**
     * The local file of the page, or null while it has none.
     */
    public String getPath() {
        return offlineLink;
    }

    public String getOfflineLink() {
        return offlineLink;
    }

    public void setOfflineLink(String offlineLink) {
        this.offlineLink = offlineLink;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMangaId() {
        return mangaId;
    }

    public long getChapId() {
        return chapId;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public interface StatusListener {
        void onStatusChanged(Image image);
    }
}
