/*
 * Checks the site ID and registers a recommends-control plugin with VASAds. It then records this
 * edition's name and version in Configuration under the ads domain, and only after that hands off
 * to VASAds.initialize.
 */
package com.pelvatix.ads.edition;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.recommendscontrol.RecommendsControlPlugin;

/**
 * RecommendsEdition initializes VASAds with the recommends control plugin and records edition info.
 */
public class RecommendsEdition {
    private static final Logger logger = Logger.getInstance(RecommendsEdition.class);

    //Configuration keys and values
    private static final String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";
    private static final String EDITION_NAME_KEY = "editionName";
    private static final String EDITION_VERSION_KEY = "editionVersion";
    private static final String EDITION_NAME = "recommends-edition";
    private static final String SECURITY_KEY = "vas-core-key";

    /**
     * An empty or null siteId returns false before any plugin or configuration change. Otherwise
     * the result is whatever VASAds.initialize returns.
     */
    public static boolean initialize(final Application application, final String siteId) {
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            return false;
        }

        registerPlugins(application.getApplicationContext());
        setEditionInfo();
        return VASAds.initialize(application, siteId);
    }

    static void setEditionInfo() {
        // Both entries share one domain and security key and differ only by key. The version value
        // comes from this module's BuildConfig.VERSION_NAME.
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN, EDITION_NAME_KEY, SECURITY_KEY);
        Configuration.setString(BuildConfig.VERSION_NAME, VERIZON_ADS_DOMAIN, EDITION_VERSION_KEY, SECURITY_KEY);
    }

    private static void registerPlugins(final Context applicationContext) {
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext), true);
    }
}
