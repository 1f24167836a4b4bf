package com.obvelor.mangaz.Utils;

/**
 * Keys of the server info JSON that the config's link points at.
 */
public class ApiKeys {
    public static final String AD_LIST = "AdList";
}
