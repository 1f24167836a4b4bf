package com.obvelor.mangaz.control.data;

/**
 * Told on the main thread when a config fetch has finished.
 */
public interface ConfigListener {
    void onConfigLoaded(boolean newDataLoaded, String config, boolean configLoaded, int newComicCount);
}
