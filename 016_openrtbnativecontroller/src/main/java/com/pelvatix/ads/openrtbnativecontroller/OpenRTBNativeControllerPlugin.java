/*
 * Registers the native controller as a plugin by passing fixed identity values to the Plugin base
 * class; its prepare step always reports success, and its enable and disable hooks do nothing.
 */
package com.pelvatix.ads.openrtbnativecontroller;

import android.content.Context;

import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * The plugin file that instantiates this plugin.
 */
public class OpenRTBNativeControllerPlugin extends Plugin {
    private static final String PLUGIN_ID = "com.pelvatix.ads.openrtbnativecontroller";
    private static final String PLUGIN_NAME = "OpenRTB Native Controller";
    private static final String PLUGIN_VERSION = "1.0.0-1bad721";
    private static final String PLUGIN_AUTHOR = "Sample Vendor";
    /**
     * No contact address or website is given, so both are passed to the base constructor as null.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    /**
     * Constructor.
     *
     * @param applicationContext
     */
    public OpenRTBNativeControllerPlugin(final Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION,
                PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE,
                PLUGIN_MIN_API_LEVEL);
    }

    @Override
    protected boolean prepare() {
        return true;
    }

    /**
     * Enabling and disabling need no work here, so both hooks are left empty.
     */
    @Override
    protected void onPluginEnabled() {

    }

    @Override
    protected void onPluginDisabled() {

    }
}
