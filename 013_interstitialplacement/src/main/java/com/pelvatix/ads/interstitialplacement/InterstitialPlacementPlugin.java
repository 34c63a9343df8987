/*
 * Declares the interstitial placement plugin to the ads framework. It passes fixed identity
 * constants to the Plugin base constructor, reports itself ready from prepare, and does nothing
 * when it is enabled or disabled.
 */
package com.pelvatix.ads.interstitialplacement;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * 'Plugin' implementation for Interstitial Placement.
 */
public class InterstitialPlacementPlugin extends Plugin {
    private static final Logger logger = Logger.getInstance(InterstitialPlacementPlugin.class);

    private static final String PLUGIN_ID = "com.pelvatix.ads.interstitialplacement";
    private static final String PLUGIN_NAME = "Interstitial Placement";
    private static final String PLUGIN_VERSION = "1.5.0-f64e23f";
    private static final String PLUGIN_AUTHOR = "Verizon";
    /**
     * No contact email or website is set, so null goes to the base constructor for both.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    public InterstitialPlacementPlugin(final Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR, PLUGIN_EMAIL,
              PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }

    @Override
    protected boolean prepare() {
        // There is no setup to do, so prepare always reports success.
        return true;
    }

    /**
     * The enable and disable hooks are empty, so switching the plugin on or off changes no state
     * here.
     */
    @Override
    protected void onPluginEnabled() {
    }

    @Override
    protected void onPluginDisabled() {
    }
}
