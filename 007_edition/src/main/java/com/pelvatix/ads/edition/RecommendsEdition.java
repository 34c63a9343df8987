package com.pelvatix.ads.edition;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.recommendscontrol.RecommendsControlPlugin;

/**
 * The Recommends Edition.  The API initializes the basic framework
 * for VAS to work.  Additionally, the module registers the following plugins.
 * 1. Recommends Control Plugin.
 */
public class RecommendsEdition {
    // Package name
    private final static String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";

    // Edition specific info
    private final static String EDITION_VERSION_KEY = "editionVersion";
    private final static String EDITION_NAME_KEY = "editionName";
    private final static String EDITION_NAME = "recommends-edition";
    private final static String SECURITY_KEY = "vas-core-key";

    // Logger
    private final static Logger logger =
            Logger.getInstance(RecommendsEdition.class);

    /**
     * Initializes the Recommends Edition for VAS.
     *
     * @param application the application instance.
     * @param siteId the SiteId.
     */
    public static boolean initialize(final Application application, String siteId) {
        // A null or empty siteId fails fast, before any plugin is registered or any Configuration
        // value is written.
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            return false;
        }
        // Plugins and edition info are set up before VASAds.initialize, so both are already in
        // place when core initialization runs.
        registerPlugins(application.getApplicationContext());
        setEditionInfo();

        // The result reflects only the core initialization; plugin registration and edition info
        // stay set even if this returns false.
        return VASAds.initialize(application, siteId);
    }

    /**
     * Sets the Recommends edition info in the {@link Configuration}.
     */
    static void setEditionInfo() {
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN, EDITION_NAME_KEY, SECURITY_KEY);
        // The reported edition version follows BuildConfig.VERSION_NAME, so it changes with each
        // library release.
        Configuration.setString(BuildConfig.VERSION_NAME, VERIZON_ADS_DOMAIN, EDITION_VERSION_KEY,
                SECURITY_KEY);
    }

    /**
     * Registers the plugins
     */
    private static void registerPlugins(final Context applicationContext) {

        // Register RecommendsControlPlugin
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext),
                true);
    }
}
