/*
 * Registers the native placement module with the ads plugin framework by passing fixed identity
 * metadata to the superclass constructor. It has no setup work: prepare reports success, and the
 * enable and disable hooks do nothing.
 */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class NativePlacementPlugin extends Plugin {
    private static final Logger logger = Logger.getInstance(NativePlacementPlugin.class);

    private static final String PLUGIN_ID = "com.pelvatix.ads.nativeplacement";
    private static final String PLUGIN_NAME = "Native Placement";
    private static final String PLUGIN_VERSION = "1.1.1-2248729";
    private static final String PLUGIN_AUTHOR = "Verizon";
    /**
     * No contact address or website is supplied, so the constructor passes null for both.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    public NativePlacementPlugin(final Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }

    @Override
    protected boolean prepare() {
        // Always true, because there is no setup step here that could fail.
        return true;
    }

    @Override
    protected void onPluginEnabled() {
    }

    @Override
    protected void onPluginDisabled() {
    }
}
