package com.obvelor.mangaz.view.item;

import org.json.JSONObject;

/**
 * One entry of the server's ad list.
 */
public class ServerAdItem {
    private String name;
    private String link;

    public ServerAdItem(JSONObject json) {
        name = json.optString("name");
        link = json.optString("link");
    }
}
