/*
 * Declares a plugin whose only work is handing fixed identity metadata to the base Plugin
 * constructor; preparation reports success unconditionally and the enable and disable hooks do
 * nothing.
 */
package com.pelvatix.ads.verizonsspwaterfallprovider;

import android.content.Context;

import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class VerizonSSPWaterfallProviderPlugin extends Plugin {


    private static final String PLUGIN_ID = "com.pelvatix.ads.verizonsspwaterfallprovider";

    /*
    * The plugin name
    */
    private static final String PLUGIN_NAME = "Verizon SSP Waterfall Provider";

    /*
    Plugin Version
    */
    private static final String PLUGIN_VERSION = "1.0.1-04990e7";

    /**
     * {@link Plugin} information
     */
    private static final String PLUGIN_AUTHOR = "Verizon";
    /**
     * No contact address or website is given, so both nulls pass unchanged to the base
     * constructor.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;
    /**
     * Constructor
     *
     * @param applicationContext The application context.
     */
    public VerizonSSPWaterfallProviderPlugin(final Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR,
                PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }


    @Override
    protected boolean prepare() {
        // Nothing needs setting up, so preparation returns true every time.
        return true;
    }

    @Override
    protected void onPluginEnabled() {

    }

    /**
     * Like the enable hook, disabling has no state to release.
     */
    @Override
    protected void onPluginDisabled() {

    }
}
