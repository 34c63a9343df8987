/*
 * Starts the ad SDK in its recommendations edition: it rejects an empty site id, registers the
 * recommendations control plugin, stores this edition's name and version through Configuration,
 * and then calls VASAds.initialize. The plugin and edition values are set before core
 * initialization runs.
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
 * This is recommendations edition
 */
public class RecommendsEdition {

    private static final Logger logger = Logger.getInstance(RecommendsEdition.class);
    private static final String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";
    private static final String EDITION_NAME_KEY = "editionName";
    private static final String EDITION_VERSION_KEY = "editionVersion";
    private static final String EDITION_NAME = "recommends-edition";
    private static final String SECURITY_KEY = "vas-core-key";

    /**
     * Returns false without registering or initializing anything when siteId is null or empty;
     * otherwise it returns whatever VASAds.initialize reports.
     */
    public static boolean initialize(Application application, String siteId) {
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            return false;
        }
        registerPlugins(application.getApplicationContext());
        setEditionInfo();
        return VASAds.initialize(application, siteId);
    }

    static void setEditionInfo() {
        // Both values go under the same domain, each with its own key and SECURITY_KEY as the last
        // argument; the version comes from BuildConfig.VERSION_NAME.
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN, EDITION_NAME_KEY, SECURITY_KEY);
        Configuration.setString(BuildConfig.VERSION_NAME, VERIZON_ADS_DOMAIN, EDITION_VERSION_KEY, SECURITY_KEY);
    }

    private static void registerPlugins(Context applicationContext) {
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext), true);
    }
}
