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
 * Static entry point that prepares this edition and then starts the Verizon Ads SDK.
 */
public class RecommendsEdition {
    private static final Logger logger = Logger.getInstance(RecommendsEdition.class);

    /**
     * VAS Core's bundle name, used for putting Edition info into
     * VAS Core's Configuration.
     */
    private static final String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";

    /**
     * VAS Core's configuration key for edition name.
     */
    private static final String EDITION_NAME_KEY = "editionName";

    /**
     * VAS Core's configuration key for edition version.
     */
    private static final String EDITION_VERSION_KEY = "editionVersion";

    /**
     * VAS Core's configuration key for edition security key.
     */
    private static final String SECURITY_KEY = "vas-core-key";

    /**
     * The name of this edition.
     */
    private static final String EDITION_NAME = "recommends-edition";

    /**
     * Initializes Verizon Ads SDK for first use, registering this edition's
     * plugins first.
     *
     * @param application App context used to access device services and
     *                    application info needed to initialize the SDK.
     * @param siteId   A site id that identifies this application.
     * @return True if success. False on failure.
     */
    public static boolean initialize(Application application, String siteId) {
            // A null or empty siteId fails before any plugin is registered or configuration
            // written, so nothing is changed.
            if (TextUtils.isEmpty(siteId)) {
              logger.e("siteId cannot be null or empty.");
              return false;
            }
        // Plugins and edition info are set up before VASAds.initialize runs, as the method's
        // contract puts plugins first.
        registerPlugins(application.getApplicationContext());
        setEditionInfo();
        // Populate EnvironmentInfo
        new EnvironmentInfo(application);
        // Its result is returned as-is; earlier registration and configuration writes stay in
        // place if it returns false.
        return VASAds.initialize(application, siteId);
    }

    /**
     * Places Edition info into VAS Core's Configuration.
     */
    static void setEditionInfo() {
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN, EDITION_NAME_KEY,
                SECURITY_KEY);
        // The edition version follows the build's VERSION_NAME and uses the same domain and key as
        // the name.
        Configuration.setString(BuildConfig.VERSION_NAME, VERIZON_ADS_DOMAIN, EDITION_VERSION_KEY,
                SECURITY_KEY);
    }

    private static void registerPlugins(Context applicationContext) {
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext), true);
    }
}
