package com.pelvatix.ads.edition;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.recommendscontrol.RecommendsControlPlugin;

/**
 * The main facade for the Verizon Ads Recommends Edition. The Recommends Edition registers
 * the Recommends Control plugin with the Verizon Ads SDK.
 */
public class RecommendsEdition {
    /**
     * The logger.
     */
    private final static Logger logger = Logger.getInstance(RecommendsEdition.class);

    // The Verizon Ads domain.
    private static final String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";

    // Edition Constants
    private static final String EDITION_NAME_KEY = "editionName";
    private static final String EDITION_VERSION_KEY = "editionVersion";
    private static final String EDITION_NAME = "recommends-edition";
    private static final String SECURITY_KEY = "vas-core-key";

    /**
     * Registers the Recommends Control plugin, exports the edition info and initializes the
     * Verizon Ads SDK.
     *
     * @param application The {@code Application}.
     * @param siteId      The site id.
     * @return {@code false} if the site id is null or empty, otherwise the result of the SDK initialization.
     */
    public static boolean initialize(Application application, String siteId) {
        // TextUtils.isEmpty covers both null and "", so neither value registers a plugin or writes
        // any configuration.
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            return false;
        }

        // Registration and the edition info both happen before VASAds.initialize, so they are
        // already in place when the SDK starts.
        registerPlugins(application.getApplicationContext());

        setEditionInfo();

        return VASAds.initialize(application, siteId);
    }

    // Export the edition name and version to the configuration
    static void setEditionInfo() {
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN,
                EDITION_NAME_KEY, SECURITY_KEY);
        // The edition version comes from the build's VERSION_NAME, currently "1.1.0", and is
        // stored in the same domain with the same security key as the name.
        Configuration.setString(BuildConfig.VERSION_NAME, VERIZON_ADS_DOMAIN,
                EDITION_VERSION_KEY, SECURITY_KEY);
    }

    // Register the plugins with the VASAds.
    private static void registerPlugins(Context applicationContext) {
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext), true);
    }
}
