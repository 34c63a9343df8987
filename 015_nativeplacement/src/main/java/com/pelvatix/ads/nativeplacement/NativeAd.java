package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.os.Looper;

import com.pelvatix.ads.Ad;
import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * A native ad: the root bundle of its components, served by the {@link NativeAdAdapter}
 * registered for its content.
 * <p>
 * Usage: {@link #prepare(AdContent)}, then {@link #loadComponents(int, NativeAdAdapter.LoadComponentsListener)},
 * then the components' views from {@link #getText(Context, String)} and
 * {@link #getDisplayMedia(Context, String)}; {@link #release()} once the ad is no longer shown.
 * The impression fires once every required component has been viewable.
 */
public class NativeAd extends BaseNativeComponentBundle implements NativeAdAdapter.NativeAdAdapterListener {

    private static final Logger logger = Logger.getInstance(NativeAd.class);

    /**
     * Told of the user's clicks on the ad's components, and of the ad taking the user out of the
     * application.
     */
    public interface NativeAdListener {

        void onClicked(NativeComponentBundle nativeComponentBundle);

        void onAdLeftApplication();
    }

    Ad ad;
    private final Set<String> requiredComponentIds;
    private final int viewabilityPercentage;
    private final NativeAdListener nativeAdListener;

    /**
     * @param requiredComponentIds  The components that must have been viewable for the impression.
     * @param viewabilityPercentage How much of a component must show for it to be viewable.
     * @param nativeAdListener      The listener, or null.
     */
    public NativeAd(Set<String> requiredComponentIds, int viewabilityPercentage, NativeAdListener nativeAdListener) {
        super();
        this.requiredComponentIds = new HashSet<>(requiredComponentIds);
        this.viewabilityPercentage = viewabilityPercentage;
        this.nativeAdListener = nativeAdListener;
        setNativeAd(this);
    }

    /**
     * Finds the adapter for the content and prepares it.
     *
     * @return An error if no adapter serves the content or it failed to prepare, else null.
     */
    public ErrorInfo prepare(AdContent adContent) {
        Ad newAd = new Ad();
        ErrorInfo errorInfo = newAd.prepare(NativeAd.class, adContent);
        if (errorInfo != null) {
            logger.e("Unable to prepare native ad: " + errorInfo);
            return errorInfo;
        }
        ad = newAd;
        getAdapter().setListener(this);
        return null;
    }

    private NativeAdAdapter getAdapter() {
        return (NativeAdAdapter) ad.getAdAdapter();
    }

    public String getAdType() {
        return getAdapter().getAdType();
    }

    public void loadComponents(int timeoutMillis, NativeAdAdapter.LoadComponentsListener listener) {
        getAdapter().loadComponents(timeoutMillis, listener);
    }

    public void abortLoadComponents() {
        getAdapter().abortLoadComponents();
    }

    public boolean isComponentLoaded(String componentId) {
        return getAdapter().isComponentLoaded(componentId);
    }

    public void invokeDefaultAction(Context context) {
        getAdapter().invokeDefaultAction(context);
    }

    @Override
    public void release() {
        super.release();
        if (ad != null) {
            getAdapter().release();
        }
    }

    int getViewabilityPercentage() {
        return viewabilityPercentage;
    }

    Set<String> getRequiredComponentIds() {
        return requiredComponentIds;
    }

    void onRequiredComponentsViewed() {
        logger.d("All required components viewed, firing impression");
        getAdapter().fireImpression();
    }

    void onViewable(boolean viewable) {
        logger.d("Native ad viewable: " + viewable);
    }

    static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void onAdLeftApplication() {
        if (nativeAdListener != null) {
            nativeAdListener.onAdLeftApplication();
        }
    }

    @Override
    public void onClicked(NativeComponentBundle nativeComponentBundle) {
        if (nativeAdListener != null) {
            nativeAdListener.onClicked(nativeComponentBundle);
        }
    }
}
