package com.pelvatix.ads.edition;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG               = false;
  public static final String  LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.edition";
  public static final String  BUILD_TYPE          = "release";
  public static final int     VERSION_CODE        = 1;
  public static final String  VERSION_NAME        = "1.3.1";
  public static final String BUILD_HASH = "3522803";
  public static final String BUILD_ID = "1";
  public static final String BUILD_TIME = "2020-10-14T19:33:30Z";
}
