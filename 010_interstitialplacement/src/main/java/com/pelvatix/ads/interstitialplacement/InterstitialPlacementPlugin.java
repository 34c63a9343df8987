package com.pelvatix.ads.interstitialplacement;

import android.content.Context;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

public class InterstitialPlacementPlugin extends Plugin {

    private static final Logger logger = Logger.getInstance(InterstitialPlacementPlugin.class);
    //Use reverse-domain name notation for package
    private static final String PLUGIN_ID = "com.pelvatix.ads.interstitialplacement";
    private static final String PLUGIN_NAME = "Interstitial Placement";
    private static final String PLUGIN_VERSION = "1.0.0-728f260";
    private static final String PLUGIN_AUTHOR = "Example Ads";
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;


    /**
     * Constructor.
     *
     * @param applicationContext The application {@link Context}.
     */
    public InterstitialPlacementPlugin(final Context applicationContext) {
        // Arguments are passed to Plugin by position, so their order must match its constructor;
        // email and website go in as null.
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }


    /**
     * This always returns true and does no work.
     */
    @Override
    protected boolean prepare() {
        //Perform any lengthy initialization activities (e.g. loading files) here.
        return true;
    }

    /**
     * Empty, so enabling the plugin has no effect in this class.
     */
    @Override
    protected void onPluginEnabled() {
        //Implement fast initialization and startup activities here.
    }

    /**
     * Empty, so disabling it needs no cleanup here.
     */
    @Override
    protected void onPluginDisabled() {
        //Implement fast cleanup and shutdown activities here.
    }

}
