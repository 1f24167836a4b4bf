package com.obvelor.mangaz.Utils;

/**
 * Preference names and keys, and the keys of the extras passed between screens.
 */
public class Utils {
    public static final String PREFS_NAME = "manga_prefs";

    // Settings that point the start-up sync at its config and data files
    public static final String CONFIG_URL = "config_url";
    public static final String DATA_URL = "data_url";

    // Keys of the config JSON, stored under the same names
    public static final String FULL_ADS = "full_ads_list";
    public static final String BANNER_ADS = "banner_list";
    public static final String NATIVE_ADS = "native_list";
    public static final String TIME_SHOW_RECEIVER = "resume_list_time";
    public static final String FULL_ADS_STABILITY = "full_ads_core";
    public static final String DFP_BANNER = "dfp_banner";
    public static final String BANNER_ADS_STABILITY = "banner_core";
    public static final String DFP_FULL = "dfp_full";
    public static final String NATIVE_ADVANCED = "native_advanced";
    public static final String NATIVE_ADVANCED_STABILITY = "native_core";
    public static final String NATIVE_ADVANCED_ID = "native_core_id";
    public static final String DFP_ADVANCED_NA = "dfp_advanced_na";
    public static final String NUMBER_PAGE = "num_page_core";
    public static final String APPLOVIN_NA = "applovin_na";
    public static final String DFP_FULL_MENU = "dfp_full_menu";
    public static final String DFP_VIDEO = "dfp_video";
    public static final String SITE = "site";
    public static final String KREALON_ID = "krealon_id";
    public static final String GPLAY_VI = "gplay_vi";
    public static final String GPLAY_EN = "gplay_en";
    public static final String LINK = "link";
    public static final String VERSION_NEW_DATA = "version_new_data";

    /**
     * The stored data version: one preference with VERSION_NEW_DATA, so resetting it makes the
     * next sync load the comics again.
     */
    public static final String KEY_DATA_VERSION = VERSION_NEW_DATA;

    public static final String CURRENT_LANGUAGE = "current_language";

    public static final String KEY_MANGA = "KEY_MANGA";
    public static final String KEY_MANGA_ID = "KEY_MANGA_ID";
    public static final String KEY_NEW_CHAP_COUNT = "KEY_NEW_CHAP_COUNT";
    public static final String KEY_CHAP = "KEY_CHAP";

    public enum LanguageType {
        VI(0), EN(1);

        private final int value;

        LanguageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
