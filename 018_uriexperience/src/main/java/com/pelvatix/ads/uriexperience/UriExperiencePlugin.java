package com.pelvatix.ads.uriexperience;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * The UriExperiencePlugin allows for firing of URIs. This class will be instantiated when the
 * plugin is loaded and becomes the entry point for the plugin. From this class, all PEXHandlers
 * are made available to be used by the PEX framework.
 */

public class UriExperiencePlugin extends Plugin {

    private static final Logger logger = Logger.getInstance(UriExperiencePlugin.class);
    private static final String PLUGIN_ID = "com.pelvatix.ads.uriexperience";
    private static final String PLUGIN_NAME = "Uri Experience";
    private static final String PLUGIN_VERSION = "1.1.1-76230b1";
    private static final String PLUGIN_AUTHOR = "Verizon";
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    private UriExperiencePEXFactory factory;

    public UriExperiencePlugin(Context applicationContext) {
        super(applicationContext,
                PLUGIN_ID,
                PLUGIN_NAME,
                PLUGIN_VERSION,
                PLUGIN_AUTHOR,
                PLUGIN_EMAIL,
                PLUGIN_WEBSITE,
                PLUGIN_MIN_API_LEVEL);
        // One factory is created per plugin and reused by every registration.
        factory = new UriExperiencePEXFactory(applicationContext);

    }

    @Override
    protected boolean prepare() {
        // No setup is needed, so preparation always succeeds.
        return true;
    }

    @Override
    protected void onPluginEnabled() {
        // Handlers for the "experience/uri" type become available only once the plugin is enabled.
        registerPEX("experience/uri", factory);
    }

    @Override
    protected void onPluginDisabled() {

    }
}
