package com.brametro.waterworld;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brametro.waterworld";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "5.1.0";
    public static final int VERSION_CODE = 10;

    // Default update-check URL.
    public static final String DEFAULT_UPDATE_URL = "https://updates.example/version.json";
}
