package com.pelvatix.ads.nativeopenrtbnativeadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;

/***
 * A simple wrapper class for holding screen information for the Native image.
 */
public class NativeImageView extends VASDisplayMediaView {
    private final ImageView imageView;

    public NativeImageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView);
    }

    /***
     * Sets the bitmap image to be shown with scaling based on width and height.
     * @param bitmap the image to set in the view
     * @param width the maximum width of the image in pixels
     * @param height the maximum height of the image in pixels
     */
    public void setBitmap(final Bitmap bitmap, final int width, final int height) {
        // The view's own box is fixed at width x height. Inside it the image is capped at the same
        // size and FIT_CENTER scales it to fit without changing its aspect ratio, so a 200x100
        // bitmap in a 100x100 box shows as 100x50, centred.
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        imageView.setMaxWidth(width);
        imageView.setMaxHeight(height);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
    }
}
