package com.pelvatix.ads;

import android.app.Application;

import com.pelvatix.ads.utils.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's entry point: starts the SDK for an application and holds the registered plugins.
 */
public class VASAds {

    private static final Logger logger = Logger.getInstance(VASAds.class);

    private static final String CORE_DOMAIN = "com.pelvatix.ads.core";

    private static final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    private static volatile String siteId;

    private static ActivityStateManager activityStateManager;

    /**
     * Starts the SDK.
     *
     * @param application The application.
     * @param siteId      The site id that identifies the application.
     * @return Whether the SDK started.
     */
    public static synchronized boolean initialize(Application application, String siteId) {
        if (application == null) {
            logger.e("application cannot be null.");
            return false;
        }
        if (TextUtils.isEmpty(siteId)) {
            logger.e("siteId cannot be null or empty.");
            return false;
        }
        VASAds.siteId = siteId;
        if (activityStateManager == null) {
            activityStateManager = new ActivityStateManager(application);
        }
        VolumeChangeManager.initialize(application, activityStateManager);
        logger.i(String.format("SDK initialized for site id '%s'", siteId));
        return true;
    }

    /**
     * Prepares the plugin and registers it unless its prepare fails or its id is already
     * registered. An enabled plugin is told so once registered.
     *
     * @return Whether the plugin was registered.
     */
    public static boolean registerPlugin(Plugin plugin, boolean enabled) {
        synchronized (plugins) {
            if (plugins.containsKey(plugin.getId())) {
                logger.e(String.format("A plugin with id '%s' is already registered", plugin.getId()));
                return false;
            }
            if (!plugin.prepare()) {
                logger.e(String.format("Plugin %s failed to prepare and is not registered", plugin));
                return false;
            }
            plugins.put(plugin.getId(), plugin);
        }
        logger.d(String.format("Registered plugin %s", plugin));
        if (enabled) {
            plugin.onPluginEnabled();
        }
        return true;
    }

    /**
     * @return The COPPA setting of the core configuration, or null when none was set.
     */
    public static Boolean getCoppa() {
        return Configuration.getBoolean(CORE_DOMAIN, "coppa", null);
    }
}
