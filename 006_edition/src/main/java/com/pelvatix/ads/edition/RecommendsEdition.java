package com.pelvatix.ads.edition;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.EnvironmentInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.recommendscontrol.RecommendsControlPlugin;

public class RecommendsEdition {

    private static final Logger logger = Logger.getInstance(RecommendsEdition.class);

    private static final String VERIZON_ADS_DOMAIN = "com.pelvatix.ads";

    private static final String EDITION_NAME_KEY = "editionName";
    private static final String EDITION_VERSION_KEY = "editionVersion";
    private static final String EDITION_NAME = "recommends-edition";
    private static final String SECURITY_KEY = "vas-core-key";

    /**
     * Initializes the Verizon Ads SDK.
     *
     * @param application the client application
     * @param siteId the site ID assigned for your application
     * @return the result of the SDK initialization, or false if siteId is null or empty
     */
    public static boolean initialize(Application application, String siteId) {
        // short-circuit for empty siteId
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            // Nothing is registered or written to Configuration on this path.
            return false;
        }

        // Runs before VASAds.initialize, so the plugin and edition values exist when the SDK
        // starts. A null application throws NullPointerException here.
        registerPlugins(application.getApplicationContext());

        // set edition information
        setEditionInfo();

        // instantiated for its side effects on the application environment
        new EnvironmentInfo(application);

        // initialize the SDK
        return VASAds.initialize(application,siteId);
    }


    static void setEditionInfo() {
        // Both values share one domain and security key. The version is BuildConfig.VERSION_NAME,
        // such as "1.0.0".
        Configuration.setString(EDITION_NAME, VERIZON_ADS_DOMAIN, EDITION_NAME_KEY, SECURITY_KEY);
        Configuration.setString(BuildConfig.VERSION_NAME, VERIZON_ADS_DOMAIN, EDITION_VERSION_KEY, SECURITY_KEY);
    }

    private static void registerPlugins(Context applicationContext) {
        VASAds.registerPlugin(new RecommendsControlPlugin(applicationContext), true);
    }

}
