package com.pelvatix.ads.nativeopenrtbnativeadapter;

import android.content.Context;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ContentFilter;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.Plugin;
import com.pelvatix.ads.nativeplacement.NativeAd;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController;

import java.net.URI;
import java.net.URL;

/**
 * The NativeOpenRTBNativeAdapterPlugin registers the NativeOpenRTBNativeAdapter for native ads.
 *
 */
public class NativeOpenRTBNativeAdapterPlugin extends Plugin {
    private static final Logger logger = Logger.getInstance(NativeOpenRTBNativeAdapterPlugin.class);

    // Main Plugin constants
    private static final String PLUGIN_ID = "com.pelvatix.ads.nativeopenrtbnativeadapter";
    private static final String PLUGIN_NAME = "Native OpenRTB Native Adapter";
    private static final String PLUGIN_VERSION = "1.0.0-34d88cd";
    private static final String PLUGIN_AUTHOR = "Example Ads Vendor";
    /**
     * No contact address or website is supplied. A minimum API level of 1 places no platform limit
     * on the plugin.
     */
    private static final URI PLUGIN_EMAIL = null;
    private static final URL PLUGIN_WEBSITE = null;
    private static final int PLUGIN_MIN_API_LEVEL = 1;

    /**
     * Constructs an instance of the plugin.
     *
     * @param applicationContext The application context associated with the Plugin.
     */
    public NativeOpenRTBNativeAdapterPlugin(final Context applicationContext) {
        // The constants are passed in the exact order the Plugin constructor takes them.
        super(applicationContext, PLUGIN_ID, PLUGIN_NAME, PLUGIN_VERSION,
              PLUGIN_AUTHOR, PLUGIN_EMAIL, PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL);
    }

    /**
     * Plugin was enabled.
     */
    @Override
    protected void onPluginEnabled() {
        // Nothing to do here!
    }

    /**
     * Plugin was disabled
     */
    @Override
    protected void onPluginDisabled() {
        // Nothing to do here!
    }

    /**
     * The plugin can perform any pre-start initialization that it needs to do here.
     * Returns true if the prepare succeeded, otherwise false.
     */
    @Override
    protected boolean prepare() {
        logger.d("Preparing NativeOpenRTBNativeAdapterPlugin");
        // The filter defers entirely to the controller. Only content that the controller accepts
        // is routed to this adapter for NativeAd placements.
        registerAdAdapter(NativeAd.class, NativeOpenRTBNativeAdapter.class, new ContentFilter() {
            @Override
            public boolean accepts(final AdContent adContent) {
                return OpenRTBNativeController.accepts(adContent);
            }
        });
        // Registration reports no failure, so prepare always succeeds.
        return true;
    }
}
