/*
 * Registers an interstitial placement plugin by passing fixed identity metadata to the Plugin base
 * constructor; its prepare step always reports success and its enable and disable hooks run no
 * code.
 */
package com.pelvatix.ads.interstitialplacement;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class InterstitialPlacementPlugin extends Plugin {
    private static final Logger logger = Logger.getInstance(InterstitialPlacementPlugin.class);
    private static final String  PLUGIN_ID = "com.pelvatix.ads.interstitialplacement";

    private static final String PLUGIN_NAME = "Interstitial Placement";
    private static final String PLUGIN_VERSION = "1.3.0-89e1c63";

    private static final String PLUGIN_AUTHOR = "Sample Vendor";
    /**
     * The contact email and website are both null, and the constructor passes them to the base
     * class unchanged.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;

    private static final int PLUGIN_MIN_API_LEVEL = 1;

    public InterstitialPlacementPlugin(Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION,
              PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }

    @Override
    protected boolean prepare() {
        // Returns true without checking the context or anything else.
        return true;
    }

    @Override
    protected void onPluginEnabled() {

    }

    @Override
    protected void onPluginDisabled() {

    }
}
