package com.pelvatix.ads.edition;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String BUILD_HASH = "a951aca";
    public static final String BUILD_ID = "1";
    public static final String BUILD_TIME = "2019-12-06T16:43:12Z";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelvatix.ads.edition";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.3.0";
}
