package com.pelvatix.ads.edition;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.edition";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 1;
    public final static String VERSION_NAME = "1.3.2";
    public static final String BUILD_HASH = "63d9241";
    public static final String BUILD_ID = "1";
    public static final String BUILD_TIME = "2021-02-11T22:40:17Z";


}
