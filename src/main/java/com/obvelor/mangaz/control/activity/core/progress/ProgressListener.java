package com.obvelor.mangaz.control.activity.core.progress;

/**
 * Receives the running byte count of a response body as it is read.
 */
public interface ProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done);
}
