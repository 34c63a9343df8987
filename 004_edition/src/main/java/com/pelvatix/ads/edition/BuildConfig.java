package com.pelvatix.ads.edition;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.edition";
  /**
   * @deprecated For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.pelvatix.ads.edition";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.10.0";
  // Additional (not default) build details.
  public static final String BUILD_HASH = "8542b64";
  public static final String BUILD_ID = "1";
  public static final String BUILD_TIME = "2020-06-10T20:42:27Z";
}
