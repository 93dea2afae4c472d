package com.velnevo.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID  = "com.velnevo.app";
    public static final String BUILD_TYPE      = "debug";
    public static final int    VERSION_CODE    = 10;
    public static final String VERSION_NAME    = "0.1.9-debug";

    public static final String API_BASE        = "https://app.backend.example";
}
