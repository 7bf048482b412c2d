package com.welneria.suiteshell;

public final class BuildConfig {
    public static final boolean DEBUG        = false;
    public static final String APPLICATION_ID = "com.welneria.opsai";
    public static final String BUILD_TYPE     = "release";
    public static final int    VERSION_CODE   = 1200;
    public static final String VERSION_NAME   = "1.0.200";

    public static final String SERVER_URL  = "https://opsai-server.example:8470/";
    public static final String APP_NAME    = "OpsAI";
    public static final String EXTRA_HOSTS = "";
}
