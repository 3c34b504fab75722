/*
 * Shared app settings: directory names with trailing slashes so they join by plain concatenation,
 * the same site root that ApiUrls.buildUrl prefixes, a data version and numeric limits.
 */
package com.lorvotor.trial;

public class AppConstants {
    public static final String APP_DIR_NAME = "trial";
    public static final String DOWNLOAD_DIR = "download/";
    public static final String TEMP_DIR = "temp/";
    public static final String BASE_URL = "https://aa.shop.example/";
    public static final String DATA_VERSION = "4";
    public static final int RETRY_LIMIT = 9;
    public static final String OPAQUE_TOKEN = "n7=7=7d";
    public static final int CACHE_LIMIT = 10;
}
