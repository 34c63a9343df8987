package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import com.pelvatix.ads.AdAdapter;
import com.pelvatix.ads.ErrorInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * The ad adapter of a {@link NativeAd}: loads the ad's components and makes their views.
 */
public interface NativeAdAdapter extends AdAdapter {

    interface NativeAdAdapterListener {

        void onAdLeftApplication();

        void onClicked(NativeComponentBundle nativeComponentBundle);
    }

    interface LoadComponentsListener {

        /**
         * @param errorInfo The error, or null once the components are loaded.
         */
        void onComplete(ErrorInfo errorInfo);
    }

    void setListener(NativeAdAdapterListener listener);

    String getAdType();

    void loadComponents(int timeoutMillis, LoadComponentsListener listener);

    void abortLoadComponents();

    boolean isComponentLoaded(String componentId);

    VASTextView getText(NativeComponentBundle componentBundle, Context context, String componentId);

    VASDisplayMediaView getDisplayMedia(NativeComponentBundle componentBundle, Context context, String componentId);

    BaseNativeComponentBundle getBundle(NativeComponentBundle componentBundle, String componentId);

    List<String> getComponentIds(NativeComponentBundle rootBundle);

    /**
     * @return The JSON of the bundle, or null for an adapter whose content is not JSON.
     */
    default JSONObject getJSON(NativeComponentBundle componentBundle) {
        return null;
    }

    /**
     * @return The JSON of the bundle's component, or null for an adapter whose content is not JSON.
     */
    default JSONObject getJSON(NativeComponentBundle componentBundle, String componentId) {
        return null;
    }

    void invokeDefaultAction(Context context);

    void fireImpression();
}
