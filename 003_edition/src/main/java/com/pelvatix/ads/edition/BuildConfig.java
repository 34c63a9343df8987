package com.pelvatix.ads.edition;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.edition";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.3";
    public static final String BUILD_HASH = "1cf43a4";
    public static final String BUILD_ID = "1";
    public static final String BUILD_TIME = "2020-07-01T19:43:41Z";
}
