package com.pelvatix.ads.edition;

/**
 * Automatically generated class.
 *  @hide
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    /** Library/SDK library package */
    public static final String LIBRARY_PACKAGE_NAME = "com.pelvatix.ads.edition";
    /**
     * @deprecated Do not use {@code APPLICATION_ID}, use {@link #LIBRARY_PACKAGE_NAME} instead.
     */
    @Deprecated
    public static final String APPLICATION_ID = "com.pelvatix.ads.edition";

    /** Build type. */
    public static final String BUILD_TYPE = "release";

    /** Flavor. */
    public static final String FLAVOR = "";

    /** Version code. */
    public static final int VERSION_CODE = 1;

    /** Version Name. */
    public static final String VERSION_NAME = "0.9.1";

    /** Version HASH */
    public static final String BUILD_HASH = "6a7f0d8";

    /** Version ID */
    public static final String BUILD_ID = "1";

    /** Build Time */
    public static final String BUILD_TIME = "2020-05-27T01:00:08Z";

}
