package com.obvelor.mangaz.control.data;

import com.obvelor.mangaz.view.item.ServerAdItem;

import java.util.ArrayList;

/**
 * Told on the main thread when the server info has been read.
 */
public interface ServerInfoCallback {
    void onServerInfoLoaded(ArrayList<ServerAdItem> items);
}
