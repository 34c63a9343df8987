/*
 * Passes fixed identity values up to the base Plugin class from the constructor, then builds the
 * reporter in prepare. The enable and disable hooks do nothing, so the reporter field stays null
 * until prepare runs.
 */
package com.pelvatix.ads.verizonsspreporter;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class VerizonSSPReporterPlugin extends Plugin {

    private static final Logger logger =
            Logger.getInstance(VerizonSSPReporterPlugin.class);
    private static final String PLUGIN_ID = "com.pelvatix.ads.verizonsspreporter";
    private static final String PLUGIN_NAME = "Verizon SSP Reporter";
    private static final String PLUGIN_VERSION = "1.2.0-818d641";
    private static final String PLUGIN_AUTHOR = "Verizon";
    /**
     * Email and website are passed to the base constructor as null.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    private VerizonSSPReporter verizonSSPReporter;

    public VerizonSSPReporterPlugin(Context applicationContext) {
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
        // Each call to prepare replaces any earlier reporter with a new one.
        verizonSSPReporter = new VerizonSSPReporter(getApplicationContext());
        // Always returns true, since nothing here can fail.
        return true;
    }

    @Override
    protected void onPluginEnabled() {
    }

    @Override
    protected void onPluginDisabled() {
    }
}
