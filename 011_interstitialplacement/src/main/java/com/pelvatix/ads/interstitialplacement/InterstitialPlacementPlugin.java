/*
 * Registers an interstitial placement plugin by passing fixed identity metadata to the Plugin base
 * constructor. Preparation always succeeds and the enable and disable hooks do nothing, so the
 * class adds only its identity.
 */
package com.pelvatix.ads.interstitialplacement;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * Interstitial plugin class.
 */
public class InterstitialPlacementPlugin extends Plugin {
    private static final Logger logger = Logger.getInstance(InterstitialPlacementPlugin.class);

    private static final String PLUGIN_ID = "com.pelvatix.ads.interstitialplacement";
    private static final String PLUGIN_NAME = "Interstitial Placement";
    private static final String PLUGIN_VERSION = "1.4.0-ce634eb";
    private static final String PLUGIN_AUTHOR = "Verizon";
    /**
     * Email and website are null, so the base class gets no contact details for this plugin.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    /**
     * Constructs plugin.
     *
     * @param applicationContext to use
     */
    public InterstitialPlacementPlugin(final Context applicationContext) {
        // Every instance reports the same identity, since each argument is a constant.
        super(applicationContext,
                PLUGIN_ID,
                PLUGIN_NAME,
                PLUGIN_VERSION,
                PLUGIN_AUTHOR,
                PLUGIN_EMAIL,
                PLUGIN_WEBSITE,
                PLUGIN_MIN_API_LEVEL);
    }

    @Override
    protected boolean prepare() {
        // Returning true unconditionally means preparation can never fail here.
        return true;
    }

    /**
     * No work runs when the plugin is enabled or disabled.
     */
    @Override
    protected void onPluginEnabled() {
    }

    @Override
    protected void onPluginDisabled() {
    }
}
