/*
 * Starts the SDK through the recommends edition for a fixed site id, then registers and enables
 * the other plugins the example uses, in a set order, on the application context.
 */
package com.pelvatix.ads.example;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.edition.RecommendsEdition;
import com.pelvatix.ads.interstitialplacement.InterstitialPlacementPlugin;
import com.pelvatix.ads.nativeopenrtbnativeadapter.NativeOpenRTBNativeAdapterPlugin;
import com.pelvatix.ads.nativeplacement.NativePlacementPlugin;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeControllerPlugin;
import com.pelvatix.ads.uriexperience.UriExperiencePlugin;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeControllerPlugin;
import com.pelvatix.ads.verizonsspreporter.VerizonSSPReporterPlugin;
import com.pelvatix.ads.verizonsspwaterfallprovider.VerizonSSPWaterfallProviderPlugin;
import com.pelvatix.ads.videoplayer.VideoPlayerPlugin;

/**
 * Starts the edition, which registers the recommends control, and registers the other plugins.
 */
public class ExampleApplication extends Application {

    /**
     * Site id handed to the edition at startup.
     */
    static final String SITE_ID = "example-site";

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize returns false when the SDK does not start; that is only logged, and the
        // plugins below are still registered.
        if (!RecommendsEdition.initialize(this, SITE_ID)) {
            Log.e("ExampleApplication", "The SDK did not start");
        }
        // Each plugin receives the application context, which lives as long as the app.
        Context context = getApplicationContext();
        // Each plugin is registered with true, which enables it; the returned flag is not checked
        // here.
        VASAds.registerPlugin(new NativePlacementPlugin(context), true);
        VASAds.registerPlugin(new OpenRTBNativeControllerPlugin(context), true);
        VASAds.registerPlugin(new NativeOpenRTBNativeAdapterPlugin(context), true);
        VASAds.registerPlugin(new UriExperiencePlugin(context), true);
        VASAds.registerPlugin(new VerizonNativeControllerPlugin(context), true);
        VASAds.registerPlugin(new VerizonSSPReporterPlugin(context), true);
        VASAds.registerPlugin(new VerizonSSPWaterfallProviderPlugin(context), true);
        VASAds.registerPlugin(new InterstitialPlacementPlugin(context), true);
        VASAds.registerPlugin(new VideoPlayerPlugin(context), true);
    }
}
