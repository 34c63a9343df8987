package com.pelvatix.ads;

import android.content.Context;

import java.net.URI;
import java.net.URL;

/**
 * The base class of every plugin. A plugin is registered with
 * {@link VASAds#registerPlugin(Plugin, boolean)}, which prepares it and, when enabled, tells it so.
 * From then on it can hand its ad adapters and post event experiences to the SDK.
 */
public abstract class Plugin {

    private final Context applicationContext;
    private final String id;
    private final String name;
    private final String version;

    /**
     * The author, email, website and minimum API level describe the plugin; the SDK keeps only its
     * context, id, name and version.
     */
    public Plugin(Context applicationContext, String id, String name, String version, String author,
                  URI email, URL website, int minApiLevel) {
        this.applicationContext = applicationContext;
        this.id = id;
        this.name = name;
        this.version = version;
    }

    String getId() {
        return id;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * @return true if the plugin can be used, false to keep it from being registered.
     */
    protected abstract boolean prepare();

    protected abstract void onPluginEnabled();

    protected abstract void onPluginDisabled();

    /**
     * Serves content that the filter accepts with the adapter class, for ads of the given class.
     */
    protected void registerAdAdapter(Class<?> adClass, Class<? extends AdAdapter> adAdapterClass,
                                     ContentFilter contentFilter) {
        Ad.registerAdAdapter(adClass, adAdapterClass, contentFilter);
    }

    /**
     * Serves post event experiences of the content type with handlers from the factory.
     */
    protected void registerPEX(String contentType, PEXFactory pexFactory) {
        PEXRegistry.registerPEX(contentType, pexFactory);
    }

    @Override
    public String toString() {
        return name + " " + version + " (" + id + ")";
    }
}
