package com.pelvatix.ads.verizonsspreporter;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class VerizonSSPReporterPlugin extends Plugin {

    private static final Logger logger = Logger.getInstance(VerizonSSPReporterPlugin.class);

    private static final String PLUGIN_ID = "com.pelvatix.ads.verizonsspreporter";
    private static final String PLUGIN_NAME = "Verizon SSP Reporter";
    private static final String PLUGIN_VERSION = "1.1.0-9eced10";
    private static final String PLUGIN_AUTHOR = "Verizon";
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    /**
     * Assigned only in prepare(), so it stays null until prepare() has run, and a repeated call
     * replaces it with a new reporter.
     */
    private VerizonSSPReporter verizonSSPReporter;

    /**
     * Base constructor
     * @param applicationContext The application context
     */
    public VerizonSSPReporterPlugin(final Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE,
                PLUGIN_MIN_API_LEVEL);
    }

    /**
     * Prepares the plugin for operation by creating the reporter.
     *
     * @return true, if successfully initialized. False, otherwise.
     */
    @Override
    protected boolean prepare() {
        verizonSSPReporter = new VerizonSSPReporter(getApplicationContext());

        // Always reports success because no failure path is handled here.
        return true;
    }

    /**
     * The reporter is neither created nor released on enable or disable, so it stays as prepare()
     * left it.
     */
    @Override
    protected void onPluginEnabled() {
        // Handle when the plugin is enabled
    }

    @Override
    protected void onPluginDisabled() {
        // Handle when the plugin is disabled
    }
}
