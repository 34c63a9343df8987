package com.pelvatix.ads.recommendscontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.3.3";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.recommendscontrol";
  public static final String VAS_RECOMMENDS_CONTROL_VERSION = "1.3.3-7eea78b";
}
