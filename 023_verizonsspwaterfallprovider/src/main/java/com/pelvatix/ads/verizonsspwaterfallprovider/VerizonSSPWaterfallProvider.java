package com.pelvatix.ads.verizonsspwaterfallprovider;

import android.content.Context;

import com.pelvatix.ads.ComponentRegistry;

/**
 * The SSP waterfall provider, made by the {@link ComponentRegistry} for the id
 * "waterfallprovider/verizonssp" once {@link VerizonSSPWaterfallProviderPlugin} is enabled.
 */
public class VerizonSSPWaterfallProvider {

    private final Context applicationContext;

    public VerizonSSPWaterfallProvider(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Makes a provider for the application context that the registry hands in.
     */
    public static class Factory implements ComponentRegistry.ComponentFactory {

        @Override
        public Object newInstance(Context context) {
            return new VerizonSSPWaterfallProvider(context);
        }
    }
}
