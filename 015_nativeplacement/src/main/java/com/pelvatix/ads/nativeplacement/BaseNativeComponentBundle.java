/*
 * Caches the text, media and nested-bundle components that a native ad adapter creates for a
 * native ad, keyed by component id, and watches the viewability of the required ones.
 * getOrCreateComponent returns a cached component or asks the adapter on the UI thread, then
 * addComponent stores it and starts a ViewabilityWatcher if it is a required View. Watcher
 * callbacks feed onComponentViewableChange, which reports to the NativeAd when all required
 * components have been seen and when any watched component becomes or stops being viewable.
 * release stops watching, detaches views and releases child components.
 */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.view.View;

import com.pelvatix.ads.Logger;
import com.pelvatix.ads.support.utils.ViewUtils;
import com.pelvatix.ads.support.utils.ViewabilityWatcher;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A base {@link NativeComponentBundle} implementation.
 */
public class BaseNativeComponentBundle implements NativeComponentBundle {
    private static final Logger logger = Logger.getInstance(BaseNativeComponentBundle.class);

    /**
     * Null for a root bundle; weak, so a child does not keep its parent alive.
     */
    private final WeakReference<NativeComponentBundle> parentBundleRef;
    /**
     * Component id to the first non-null component stored for it; later adds for the same id are
     * ignored.
     */
    private final Map<String, Object> loadedComponents = new HashMap<>();
    /** ComponentId to ViewabilityWatcher */
    private final Map<String, ViewabilityWatcher> activeViewabilityWatchers = new HashMap<>();
    /**
     * Starts as the ad's required ids and shrinks as each one first becomes viewable, so it holds
     * the ones not yet seen.
     */
    private final Set<String> requiredComponentIds = new HashSet<>();
    /**
     * Ids whose watchers currently report viewable; going from empty to one entry, and back to
     * empty, drives the ad's viewable state.
     */
    private final Set<String> viewableRequiredComponentIds = new HashSet<>();
    private int viewabilityPercentage;
    private WeakReference<NativeAd> nativeAdRef;
    /**
     * Stays false for a sub bundle whose parent is not a BaseNativeComponentBundle, because a
     * boolean field defaults to false.
     */
    private boolean watchingEnabled;


    /**
     * Package-private constructor, only used for root bundles.
     */
    BaseNativeComponentBundle() {
        parentBundleRef = null;
        watchingEnabled = true;
    }

    /**
     * Constructor used for sub bundles.
     *
     * @param parentBundle the parent bundle
     */
    public BaseNativeComponentBundle(final NativeComponentBundle parentBundle) {
        parentBundleRef = new WeakReference<>(parentBundle);
        if (parentBundle instanceof BaseNativeComponentBundle) {
            watchingEnabled = ((BaseNativeComponentBundle) parentBundle).watchingEnabled;
        }
        // A sub bundle shares its parent's ad, so it takes the same percentage and required ids.
        setNativeAd(parentBundle.getAd());
    }

    protected void setNativeAd(NativeAd nativeAd) {
        nativeAdRef = new WeakReference<>(nativeAd);
        viewabilityPercentage = nativeAd.getViewabilityPercentage();
        // Adds to the set rather than replacing it, so ids already present stay.
        requiredComponentIds.addAll(nativeAd.getRequiredComponentIds());
    }

    void startWatchingComponentViewability(final String componentId, final View view) {
        // Once stopWatchingComponentViewability has run, no new watchers are created here, and sub
        // bundles made afterwards inherit the disabled flag.
        if (!watchingEnabled) {
            return;
        }

        ViewabilityWatcher viewabilityWatcher = new ViewabilityWatcher(view,
                new ViewabilityWatcher.ViewabilityListener() {
                    @Override
                    public void onViewableChanged(boolean viewable) {
                        onComponentViewableChange(componentId, viewable);
                    }
                });
        viewabilityWatcher.setMinViewabilityPercent(viewabilityPercentage);
        viewabilityWatcher.startWatching();
        // Kept by id so that stopWatchingComponentViewability can stop every active watcher.
        activeViewabilityWatchers.put(componentId, viewabilityWatcher);
    }

    void stopWatchingComponentViewability() {
        for (ViewabilityWatcher viewabilityWatcher : activeViewabilityWatchers.values()) {
            viewabilityWatcher.stopWatching();
        }
        activeViewabilityWatchers.clear();
        // Disabling is one-way; nothing in this class sets the flag back to true.
        watchingEnabled = false;
    }

    /**
     * NativeComponentBundle implementation
     */
    @Override
    public void release() {
        // Watchers are stopped first so no viewability callback arrives while the components are
        // being torn down.
        stopWatchingComponentViewability();
        for (Object component : loadedComponents.values()) {
            if (component instanceof View) {
                ViewUtils.removeFromParent((View) component);
            }
            if (component instanceof NativeComponent) {
                ((NativeComponent) component).release();
            }
        }
        loadedComponents.clear();
    }

    void onComponentViewableChange(final String componentId, final boolean viewable) {
        if (viewable) {
            // Example with required ids A and B: A viewable leaves {B}; B viewable empties the set
            // and fires onRequiredComponentsViewed. Later events find it empty, so that call
            // happens at most once.
            if (requiredComponentIds.size() > 0) {
                requiredComponentIds.remove(componentId);
                if (requiredComponentIds.size() == 0) {
                    NativeAd nativeAd = getAd();
                    if (nativeAd != null) {
                        nativeAd.onRequiredComponentsViewed();
                    }
                }
            }
            viewableRequiredComponentIds.add(componentId);
            // Only the first viewable id triggers onViewable(true); with A already viewable, B
            // becoming viewable makes no call.
            if (viewableRequiredComponentIds.size() == 1) {
                NativeAd nativeAd = getAd();
                if (nativeAd != null) {
                    nativeAd.onViewable(true);
                }
            }
        } else {
            viewableRequiredComponentIds.remove(componentId);
            // Fires onViewable(false) whenever the set is empty after the removal, for example
            // after both A and B have stopped being viewable.
            if (viewableRequiredComponentIds.size() == 0) {
                NativeAd nativeAd = getAd();
                if (nativeAd != null) {
                    nativeAd.onViewable(false);
                }
            }
        }
    }

    @Override
    public NativeAd getAd() {
        if (nativeAdRef == null) {
            return null;
        }
        // Null also when the ad has been garbage collected.
        return nativeAdRef.get();
    }

    @Override
    public VASTextView getText(final Context context, final String componentId) {
        return getOrCreateComponent(context, componentId, VASTextView.class);
    }

    @Override
    public VASDisplayMediaView getDisplayMedia(final Context context, final String componentId) {
        return getOrCreateComponent(context, componentId, VASDisplayMediaView.class);
    }

    @Override
    public NativeComponentBundle getBundle(final String componentId) {
        // Nested bundles need no Context, so null is passed.
        return getOrCreateComponent(null, componentId, NativeComponentBundle.class);
    }

    @Override
    public NativeComponentBundle getParentBundle() {
        if (parentBundleRef == null) {
            return null;
        }
        return parentBundleRef.get();
    }

    @Override
    public JSONObject getJSON() {
        NativeAdAdapter nativeAdAdapter = getNativeAdAdapter();
        if (nativeAdAdapter == null) {
            return null;
        }

        return nativeAdAdapter.getJSON(this);
    }

    @Override
    public JSONObject getJSON(String componentId) {
        NativeAdAdapter nativeAdAdapter = getNativeAdAdapter();
        if (nativeAdAdapter == null) {
            return null;
        }

        return nativeAdAdapter.getJSON(this, componentId);
    }

    @Override
    public Set<String> getComponentIds() {
        NativeAdAdapter nativeAdAdapter = getNativeAdAdapter();
        // Adapter queries are made only on the UI thread; elsewhere, or without an adapter, an
        // empty set is returned.
        if (nativeAdAdapter == null || !NativeAd.isUIThread()) {
            return Collections.emptySet();
        }
        // Returns a copy, so callers can change it without touching the adapter's data.
        return new HashSet<>(nativeAdAdapter.getComponentIds(this));
    }

    /**
     * Returns the component of the requested type for the specified id.
     *
     * @param context       The context to be used for resource inflation.
     * @param componentId   The unique id of the requested component.
     * @param expectedClass The expected type of the component.
     * @return The component, or null if it is unavailable or of another type.
     */
    <T> T getOrCreateComponent(final Context context,
                               final String componentId,
                               final Class<T> expectedClass) {

        // See if this has already been loaded.
        Object component = getLoadedComponent(componentId);
        if (expectedClass.isInstance(component)) {
            // A cached component of the right type is returned without calling the adapter again.
            return expectedClass.cast(component);
        }

        // See if we already got an invalid component
        if (component != null) {
            logger.e(String.format("Loaded component '%s' is not an instance of '%s'",
                    componentId, expectedClass.getSimpleName()));
            return null;
        }

        // Request the component from the NativeAdAdapter
        NativeAdAdapter nativeAdAdapter = getNativeAdAdapter();
        // With no adapter, or off the UI thread, nothing is created or cached and null is
        // returned.
        if (nativeAdAdapter == null || !NativeAd.isUIThread()) {
            return null;
        }

        // The class must match exactly; any other class leaves component null, and the cast below
        // then returns null.
        if (VASTextView.class.equals(expectedClass)) {
            component = nativeAdAdapter.getText(this, context, componentId);
        } else if (VASDisplayMediaView.class.equals(expectedClass)) {
            component = nativeAdAdapter.getDisplayMedia(this, context, componentId);
        } else if (NativeComponentBundle.class.equals(expectedClass)) {
            component = nativeAdAdapter.getBundle(this, componentId);
        }

        // Add to the collection of known components & return.
        addComponent(componentId, component);
        return expectedClass.cast(component);
    }

    /**
     * Get the current loaded component for the specified id.
     */
    Object getLoadedComponent(final String componentId) {
        return loadedComponents.get(componentId);
    }

    /**
     * Adds the specified component to this bundle
     *
     * @param componentId the id of the component
     * @param component   the component object
     */
    void addComponent(final String componentId, final Object component) {
        // The first stored component for an id wins, so a second add cannot replace it or start a
        // second watcher.
        if (component == null || loadedComponents.containsKey(componentId)) {
            return;
        }
        loadedComponents.put(componentId, component);
        // Only Views whose id is still unseen in the required set are watched, so ids already seen
        // get no new watcher.
        if (component instanceof View && requiredComponentIds.contains(componentId)) {
            startWatchingComponentViewability(componentId, (View) component);
        }
    }

    private NativeAdAdapter getNativeAdAdapter() {
        NativeAd nativeAd = getAd();
        // Null when the NativeAd is gone or its ad field is null; callers treat that as an
        // unavailable adapter.
        if (nativeAd == null || nativeAd.ad == null) {
            return null;
        }
        return (NativeAdAdapter) nativeAd.ad.getAdAdapter();
    }
}
