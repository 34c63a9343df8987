package com.pelvatix.ads.edition;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.EnvironmentInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.recommendscontrol.RecommendsControlPlugin;

/**
 * RecommendsEdition is the main class for the Recommends SDK Edition.
 * <p>
 * Usage:
 * <p>
 * <pre>{@code
 * boolean isConfigured = RecommendsEdition.initialize(this, <YOUR_SITE_ID>);
 * if(isConfigured) {
 *     // Initialized successfully! Ads can now be loaded.
 * } else {
 *     // Initialization failed! Check the logs for more information!
 * }
 * }</pre>
 *
 * @hide
 */

public class RecommendsEdition {

    private static final String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";

    private static final String EDITION_NAME_KEY = "editionName";
    private static final String EDITION_VERSION_KEY = "editionVersion";

    private static final String EDITION_NAME = "recommends-edition";
    /**
     * Follows the library build's version name, so the reported edition version changes with each
     * build.
     */
    private static final String EDITION_VERSION = BuildConfig.VERSION_NAME;
    private static final String SECURITY_KEY = "vas-core-key";

    private static final Logger logger = Logger.getInstance(
            RecommendsEdition.class);

    /**
     * Initialize the Recommends SDK.
     *
     * @param siteId Your site id
     * @param application Your application context
     *
     * @return true, if successful initialization, false otherwise
     */
    public static boolean initialize(Application application, String siteId) {
        // A null or empty siteId returns false before any plugin, edition info or environment
        // setup runs.
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            return false;
        }
        // This runs before VASAds.initialize, so the plugin is already registered when
        // initialization starts.
        registerPlugins(application.getApplicationContext());

        // Add the edition info to our configuration
        setEditionInfo();

        new EnvironmentInfo(application);

        // The result of VASAds.initialize is returned as is. A false here comes after plugins and
        // edition info were already set.
        return VASAds.initialize(application,siteId);
    }

    /**
     * Writes the edition name and version under the com.pelvatix.ads domain, both with the same
     * security key.
     */
    static void setEditionInfo() {
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN,
                                EDITION_NAME_KEY, SECURITY_KEY);
        Configuration.setString(EDITION_VERSION, VERIZON_ADS_DOMAIN,
                                EDITION_VERSION_KEY, SECURITY_KEY);
    }

    /**
     * Register internal plugins for this Core.
     *
     * @param applicationContext The android application context
     */
    private static void registerPlugins(Context applicationContext) {
        // In here can go initialization for plugins that need to be statically instantiated.
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext), true);
    }
}
