package com.pelvatix.ads.nativeopenrtbnativeadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.nativeplacement.BaseNativeComponentBundle;
import com.pelvatix.ads.nativeplacement.NativeAdAdapter;
import com.pelvatix.ads.nativeplacement.NativeComponentBundle;
import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;
import com.pelvatix.ads.nativeplacement.VASTextView;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeController;

import java.util.List;

/**
 * NativeOpenRTBNativeAdapter adapts a {@link OpenRTBNativeController} into a {@link NativeAd}.
 *
 */
public class NativeOpenRTBNativeAdapter implements NativeAdAdapter {
    private static final Logger logger = Logger.getInstance(NativeOpenRTBNativeAdapter.class);

    private OpenRTBNativeController openRTBNativeController;
    private NativeAdAdapterListener nativeAdAdapterListener;

    /**
     * Prepare the adapter and returns any errors prior to allowing load.
     *
     * @param adContent The AdContent for this native ad.
     * @return any errors.
     */
    @Override
    public ErrorInfo prepare(final AdContent adContent) {
        // A new controller is made on every call. Every other method uses this field, so calling
        // any of them before prepare throws a NullPointerException.
        openRTBNativeController = new OpenRTBNativeController();
        return openRTBNativeController.prepare(adContent);
    }

    /**
     * Sets the ad adapter listener.
     *
     * @param listener The ad adapter listener.
     */
    @Override
    public void setListener(NativeAdAdapterListener listener) {
        nativeAdAdapterListener = listener;
    }

    /**
     * Gets the ad type.
     *
     * @return The ad type.
     */
    @Override
    public String getAdType() {
        return openRTBNativeController.getAdType();
    }

    /**
     * Loads all Native Open RTB Native assets associated with the ad.
     *
     * @param timeoutMillis the desired load timeout.
     * @param listener      the callback listener for when loadComponents completes.
     */
    @Override
    public void loadComponents(int timeoutMillis, final LoadComponentsListener listener) {
        // With no listener the load is never started and nothing is reported, not even a failure.
        if (listener == null) {
            logger.e("LoadComponentsListener cannot be null");
            return;
        }

        openRTBNativeController.loadAssets(timeoutMillis, new OpenRTBNativeController.LoadAssetsListener() {
            @Override
            public void onComplete(final ErrorInfo errorInfo) {
                // The controller's error, or its absence, is passed on unchanged.
                listener.onComplete(errorInfo);
            }
        });
    }

    /**
     * Aborts loading of the components.
     */
    @Override
    public void abortLoadComponents() {
        openRTBNativeController.abortLoadAssets();
    }

    /**
     * Checks whether the component specified by componentId is loaded.
     *
     * @param componentId The id of the component that is associated with a NativeComponent object.
     */
    @Override
    public boolean isComponentLoaded(final String componentId) {
        OpenRTBNativeController.Asset asset = openRTBNativeController.getAsset(componentId);
        // An unknown componentId counts as not loaded rather than as an error.
        return (asset != null) && asset.isLoaded();
    }

    /**
     * @param componentId The id of the component that is associated with a NativeComponent object.
     */
    @Override
    public VASTextView getText(final NativeComponentBundle componentBundle, final Context context, final String componentId) {
        OpenRTBNativeController.Asset asset = openRTBNativeController.getAsset(componentId);
        String text = null;

        // Handle TitleAsset and DataAsset.
        if (asset instanceof OpenRTBNativeController.TitleAsset) {
            text = ((OpenRTBNativeController.TitleAsset) asset).getText();
        } else if (asset instanceof OpenRTBNativeController.DataAsset) {
            text = ((OpenRTBNativeController.DataAsset) asset).getValue();
        }

        if (text == null) {
            logger.e(String.format("Asset does not support text view: %s", componentId));
            return null;
        }

        VASTextView textView = new VASTextView(context);
        textView.setText(text);

        setupClickListener(componentBundle, context, componentId, textView);
        return textView;
    }

    /**
     * @param componentId The id of the component that is associated with a NativeComponent object.
     */
    @Override
    public VASDisplayMediaView getDisplayMedia(final NativeComponentBundle componentBundle, final Context context,
                                               final String componentId) {
        OpenRTBNativeController.ImageAsset imageAsset = null;
        OpenRTBNativeController.Asset asset = openRTBNativeController.getAsset(componentId);

        if (asset instanceof OpenRTBNativeController.ImageAsset) {
            imageAsset = (OpenRTBNativeController.ImageAsset) asset;
        }

        // Error if the component isn't of the expected type.
        if (imageAsset == null) {
            logger.e(String.format("Asset does not support image view: %s", componentId));
            return null;
        }

        final Bitmap bitmap = imageAsset.getBitmap();
        // A null bitmap means the image has not been loaded yet. The caller gets null and no view
        // is built.
        if (bitmap == null) {
            logger.e(String.format("Bitmap not loaded for image: %s", componentId));
            return null;
        }

        final NativeImageView openRTBImageView = new NativeImageView(context);
        int width;
        int height;

        // A size declared on the asset takes priority over the bitmap's own pixels. For example, a
        // 300x200 bitmap with only width 150 declared gives a 150x200 box.
        if (imageAsset.getWidth() == null) {
            width = bitmap.getWidth();

        } else {
            width = imageAsset.getWidth();
        }

        if (imageAsset.getHeight() == null) {
            height = bitmap.getHeight();

        } else {
            height = imageAsset.getHeight();
        }
        openRTBImageView.setBitmap(bitmap, width, height);

        setupClickListener(componentBundle, context, componentId, openRTBImageView);
        return openRTBImageView;
    }

    /**
     * Not implemented for Native Open RTB Native.
     *
     * @param componentId The id of the component that is associated with a NativeComponent object.
     */
    @Override
    public BaseNativeComponentBundle getBundle(final NativeComponentBundle componentBundle,
                                               final String componentId) {
        // Always returns null, whatever the arguments.
        logger.w("Open RTB Native deos not support component bundles.");
        return null;
    }

    /**
     * @return list of component IDs.
     */
    @Override
    public List<String> getComponentIds(NativeComponentBundle rootBundle) {
        // rootBundle is ignored, because the ids come only from the controller.
        return openRTBNativeController.getComponentIds();
    }

    /**
     * Invokes the default action of the ad.
     */
    @Override
    public void invokeDefaultAction(final Context context) {
        openRTBNativeController.invokeDefaultAction(context, new OpenRTBNativeController.OpenRTBNativeControllerListener() {
            @Override
            public void onAdLeftApplication() {
                // The field is copied once, so a release that clears it between the null check and
                // the call cannot cause a NullPointerException. After release, nothing is
                // reported.
                NativeAdAdapterListener listener = nativeAdAdapterListener;
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
            }
        });
    }

    @Override
    public void fireImpression() {
        openRTBNativeController.fireImpression();
    }

    /**
     * Each view gets its own listener that is bound to its componentId. The controller then fires
     * the click for that specific asset.
     */
    void setupClickListener(final NativeComponentBundle componentBundle, final Context context,
                            final String componentId, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read once per click. Both the left-application callback and
                // onClicked go to that same listener even if setListener or release changes the
                // field afterwards.
                final NativeAdAdapterListener listener = nativeAdAdapterListener;
                openRTBNativeController.fireClick(context, componentId, new OpenRTBNativeController.OpenRTBNativeControllerListener() {
                    @Override
                    public void onAdLeftApplication() {
                        if (listener != null) {
                            listener.onAdLeftApplication();
                        }
                    }
                });

                if (listener != null) {
                    listener.onClicked(componentBundle);
                }
            }
        });
    }

    @Override
    public void release() {
        // Only the listener field is cleared. The controller reference stays, so later calls still
        // reach the released controller instead of failing on null.
        openRTBNativeController.release();
        nativeAdAdapterListener = null;
    }
}
