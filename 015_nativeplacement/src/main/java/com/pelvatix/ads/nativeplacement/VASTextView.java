package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.widget.TextView;

/**
 * A text component of a native ad.
 */
public class VASTextView extends TextView implements NativeComponent {

    public VASTextView(Context context) {
        super(context);
    }

    @Override
    public void release() {
        setOnClickListener(null);
    }
}
