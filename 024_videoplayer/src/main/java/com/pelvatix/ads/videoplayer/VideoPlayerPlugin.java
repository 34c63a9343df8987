package com.pelvatix.ads.videoplayer;

import android.content.Context;

import com.pelvatix.ads.Plugin;

import java.net.URI;
import java.net.URL;

/**
 * The Video Player Plugin.
 */
@SuppressWarnings("unused")
public class VideoPlayerPlugin extends Plugin {

    // The Plugin ID.
    private static final String PLUGIN_ID = "com.pelvatix.ads.videoplayer";
    // The Plugin Name.
    private static final String PLUGIN_NAME = "VideoPlayer";
    // The Plugin Version.
    private static final String PLUGIN_VERSION = "1.1.0-fc8eb63";
    // The Plugin Author.
    private static final String PLUGIN_AUTHOR = "Example Vendor";
    // The Plugin contact email address.
    private static final URI PLUGIN_EMAIL = null;
    /**
     * The Plugin website. Like the contact email it is left null, and both are handed unchanged to
     * the base Plugin constructor.
     */
    private static final URL PLUGIN_WEBSITE = null;
    // The lowest supported API level.
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    /**
     * Constructor for VideoPlayerPlugin.
     *
     * @param applicationContext The application Context.
     */
    public VideoPlayerPlugin(final Context applicationContext) {
        // Call the Base Class Plugin constructor.
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION, PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }

    /**
     * Prepares the Plugin implementation for use.
     *
     * @return always true.
     */
    @Override
    protected boolean prepare() {
        // Nothing is set up here, so preparation reports success every time; any future setup that
        // can fail must decide when to return false.
        return true;
    }

    /**
     * Called when the plugin is enabled.
     */
    @Override
    protected void onPluginEnabled() {
    }

    /**
     * Called when the plugin is disabled.
     */
    @Override
    protected void onPluginDisabled() {
    }
}
