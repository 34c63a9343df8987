package com.pelvatix.ads.verizonsspwaterfallprovider;

import android.content.Context;

import com.pelvatix.ads.ComponentRegistry;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * Verizon SSP Waterfall Provider
 */

public class VerizonSSPWaterfallProviderPlugin extends Plugin {

    /**
     * The Plugin ID name.
     */
    private static final String PLUGIN_ID = "com.pelvatix.ads.verizonsspwaterfallprovider";

    /**
     * The Plugin friendly name.
     */
    private static final String PLUGIN_NAME = "Verizon SSP Waterfall Provider";

    /**
     * The Plugin version.
     */
    private static final String PLUGIN_VERSION = "1.3.0-64807b6";

    /**
     * The Plugin author.
     */
    private static final String PLUGIN_AUTHOR = "Verizon";

    /**
     * The Plugin contact email address.
     */
    private static final URI PLUGIN_EMAIL = null;

    /**
     * The Plugin URL.
     */
    private static final URL PLUGIN_WEBSITE = null;

    /**
     * The Plugin minimum api level.
     */
    private static final int PLUGIN_MIN_API_LEVEL = 1;


    /**
     * Constructs an instance of this {@link VerizonSSPWaterfallProviderPlugin}.
     *
     * @param applicationContext The application context.
     */
    public VerizonSSPWaterfallProviderPlugin(Context applicationContext) {
        // Email and website are passed as null.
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
        // Always reports success, since there is no setup here that could fail.
        return true;
    }

    @Override
    protected void onPluginEnabled() {
        // The factory is registered only when the plugin is enabled, not at construction, and each
        // enable creates and registers a new Factory.
        ComponentRegistry.registerComponent("waterfallprovider/verizonssp",
                new VerizonSSPWaterfallProvider.Factory());
    }

    /**
     * Nothing is unregistered here, so this method does not undo the registration made in
     * onPluginEnabled.
     */
    @Override
    protected void onPluginDisabled() {
    }

}
