/*
 * Small view helpers: detach a view from its parent group, and scale dips to pixels by the display
 * density.
 */
package com.pelvatix.ads.support.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int convertDipsToPixels(Context context, int dips) {
        // For example, 10 dips at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
