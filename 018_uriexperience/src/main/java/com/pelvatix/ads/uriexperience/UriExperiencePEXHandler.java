package com.pelvatix.ads.uriexperience;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.PEXHandler;
import com.pelvatix.ads.support.utils.ActivityUtils;
import com.pelvatix.ads.utils.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UriExperiencePEXHandler implements PEXHandler {

    private static final Logger logger = Logger.getInstance(UriExperiencePEXHandler.class);
    private Context applicationContext;

    // Package protected constructor
    UriExperiencePEXHandler(final Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    // region com.pelvatix.ads.PEXHandler implementation
    /**
     * Executes the {@link PEXHandler}'s code based on the provided arguments.
     *
     * @param userContext       User-provided context.
     * @param pexHandlerListener   PEXHandler's listener to callback once operation completes.
     * @param arguments         Parameters for operation.
     */
    @Override
    public void execute(final Context userContext,
                        final PEXHandlerListener pexHandlerListener,
                        final JSONObject arguments) {
        // Returns without calling the listener, so callers get no event for null arguments.
        if (arguments == null) {
            logger.e("arguments cannot be null.");
            return;
        }

        Context context = userContext;
        if (context == null) {
            logger.d("No context provided.  Falling back to application context.");
            context = applicationContext;
        }

        // Parse the array, and choose the first URI that can handle the request.
        JSONArray uris;
        try {
            uris = arguments.getJSONArray("uris");
            // Entries are tried in array order and the first one that launches wins. At most one
            // event fires per call, and none fires if every entry fails.
            for (int i = 0; i < uris.length(); i++) {
                try {
                    final JSONObject uriObj = uris.getJSONObject(i);
                    final String uri = uriObj.getString("uri");

                    // Get the type
                    final String type = uriObj.optString("type", null);
                    // Only this type tries a custom tab first; if that launch fails, the same URI
                    // still falls through to the external VIEW intent below.
                    if ("internalBrowser".equalsIgnoreCase(type)) {
                        if (ActivityUtils.startCustomTabActivityFromUrl(context, uri)) {
                            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                                logger.d(String.format("Launched custom tab activity for uri = %s", uri));
                            }

                            Map<String, Object> eventArguments = new HashMap<>();
                            eventArguments.put("URI", uri);
                            // The listener is used only on success and is not null-checked, so a
                            // launch with a null listener throws here.
                            pexHandlerListener.onEvent("customTabOpen", eventArguments);
                            return;
                        }
                    }

                    // Fall back to an external handler.
                    if (handleUri(context, uri)) {
                        if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                            logger.d(String.format("Fired intent for uri = %s", uri));
                        }

                        Map<String, Object> eventArguments = new HashMap<>();
                        eventArguments.put("URI", uri);
                        pexHandlerListener.onEvent("adLeftApplication", eventArguments);
                        return;
                    }
                } catch (JSONException e) {

                    // We can skip over invalid entries in the URI array for now.
                    logger.e("An error occurred parsing a URI element.", e);
                }
            }
        } catch (JSONException e) {
            logger.e("An error occurred parsing the URI elements.", e);
            return;
        }

        logger.d("No uri could be used.");
    }

    /**
     * This method prepares this {@link PEXHandler}'s underlying extensions for the passed in JSON
     * argument. This allows a {@link PEXHandler} to do pre-processing. For example, downloading any
     * required assets.
     *
     * @param pexPrepareListener The extension's listener to call once the prepare is complete.
     * @param cache              Caching flag.
     * @param arguments          Parameters for prepare operation.
     */
    @Override
    public void prepare(final PEXPrepareListener pexPrepareListener,
                        final boolean cache,
                        final JSONObject arguments) {
        if (pexPrepareListener == null) {
            logger.e("PEXPrepareListener cannot be null.");
            return;
        }

        // There is nothing to preload for URIs, so completion is reported at once with null, and
        // the cache flag and arguments are ignored.
        pexPrepareListener.onComplete(null);
    }

    /**
     * This method is called to let the PEXHandler know to dispose of any outstanding or active
     * resources.
     */
    @Override
    public void release() {
        logger.d("release called.");
    }
    //endregion

    // region Package-private methods
    /**
     * Constructs an implicit VIEW intent for the uri and fires it.
     *
     * @param context Context to use to start the new activity.
     * @param uri    URI used to determine the installed application to launch
     * @return true if an application was launched successfully, false otherwise.
     */
    boolean handleUri(final Context context, final String uri) {
        if (TextUtils.isEmpty(uri)) {
            logger.d("Empty string passed for uri.");
            return false;
        }

        // This is reached only when both the user context and the application context were null.
        if (context == null) {
            logger.d("context cannot be null");
            return false;
        }

        // Find a matching intent receiver
        final Intent viewUriIntent = getIntent(context, uri);
        // A null result means no installed activity handles the intent, so the entry is reported
        // as unusable instead of being started.
        final ComponentName componentName = resolveActivity(viewUriIntent);

        // If we found one, fire it off.
        if (componentName != null) {
            context.startActivity(viewUriIntent);
            return true;
        }

        if (Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("No component could be found to handle uri = %s", uri));
        }
        return false;
    }

    ComponentName resolveActivity(final Intent viewUriIntent) {
        // Resolution always uses the application context's package manager, whatever context the
        // caller supplied.
        return viewUriIntent.resolveActivity(applicationContext.getPackageManager());
    }

    Intent getIntent(final Context context, final String uri) {
        final Intent viewUriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // Android rejects the launch without it.
        if (!(context instanceof Activity)) {
            viewUriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return viewUriIntent;
    }
    // endregion
}
