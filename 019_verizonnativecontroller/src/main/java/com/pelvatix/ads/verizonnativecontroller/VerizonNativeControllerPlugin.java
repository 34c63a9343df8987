/*
 * Builds a plugin whose identity and metadata are fixed constants handed to the Plugin base
 * constructor, and keeps the application context in a static field for package code. Preparation
 * always reports success, and enabling or disabling has no effect.
 */
package com.pelvatix.ads.verizonnativecontroller;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class VerizonNativeControllerPlugin extends Plugin {

    private final static Logger logger = Logger.getInstance(VerizonNativeControllerPlugin.class);

    private final static String PLUGIN_ID = "com.pelvatix.ads.verizonnativecontroller";

    private final static String PLUGIN_NAME = "Verizon Native Controller";

    private final static String PLUGIN_VERSION = "1.1.0-b90a1cb";

    private final static String PLUGIN_AUTHOR = "Verizon";

    /**
     * No email or website is given, so null is passed for both.
     */
    private final static URI PLUGIN_EMAIL = null;

    private final static URL PLUGIN_WEBSITE = null;

    private final static int PLUGIN_MIN_API_LEVEL = 1;

    /**
     * Null until a constructor runs, and each new instance overwrites it.
     */
    static Context applicationContext;

    public VerizonNativeControllerPlugin(Context applicationContext) {
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR,
              PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
        VerizonNativeControllerPlugin.applicationContext = applicationContext;
    }

    @Override
    protected boolean prepare() {
        // No setup work, so preparation cannot fail.
        return true;
    }

    @Override
    protected void onPluginEnabled() {
    }

    @Override
    protected void onPluginDisabled() {
    }
}
