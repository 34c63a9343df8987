package com.pelvatix.ads.edition;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.edition";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.1.0";
    public static final String BUILD_HASH = "0d480f3";
    public static final String BUILD_ID = "1";
    public static final String BUILD_TIME = "2020-07-14T15:59:29Z";
}
