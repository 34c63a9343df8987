package com.pelvatix.ads.support.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.utils.TextUtils;

public class ActivityUtils {

    private static final Logger logger = Logger.getInstance(ActivityUtils.class);

    /**
     * The extra that asks a browser to show an ACTION_VIEW intent as a custom tab; a null session
     * binder opens it without a session.
     */
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /**
     * Starts the activity that handles the intent, in a new task when the context is not an
     * activity.
     *
     * @return Whether an activity was started.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            logger.d("No activity handles " + intent);
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            logger.e("Unable to start activity for " + intent, e);
            return false;
        }
    }

    /**
     * Opens the url in a custom tab of the browser that handles it.
     *
     * @return Whether a browser was started.
     */
    public static boolean startCustomTabActivityFromUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            logger.e("url cannot be empty.");
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
        intent.putExtras(extras);
        return startActivity(context, intent);
    }
}
