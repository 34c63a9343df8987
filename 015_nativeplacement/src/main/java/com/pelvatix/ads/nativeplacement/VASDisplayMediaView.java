package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A display media component of a native ad, such as an image; adapters add the views that show it.
 */
public class VASDisplayMediaView extends FrameLayout implements NativeComponent {

    public VASDisplayMediaView(Context context) {
        super(context);
    }

    @Override
    public void release() {
        setOnClickListener(null);
        removeAllViews();
    }
}
