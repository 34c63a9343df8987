/*
 * Groups a native ad's child components under string IDs, returning each as a text view, display
 * media view, nested bundle or JSON, and linking back to its ad.
 */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

public interface NativeComponentBundle extends NativeComponent {
    Set<String> getComponentIds();

    NativeAd getAd();

    VASTextView getText(Context context, String componentId);

    VASDisplayMediaView getDisplayMedia(final Context context, String componentId);

    /**
     * Children can themselves be bundles, so a bundle can hold others nested inside it.
     */
    NativeComponentBundle getBundle(String componentId);

    NativeComponentBundle getParentBundle();

    JSONObject getJSON();

    JSONObject getJSON(String componentId);
}
