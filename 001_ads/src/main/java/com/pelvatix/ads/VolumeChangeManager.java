package com.pelvatix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The manager of the {@link VolumeChangeService}. Responsible for starting the
 * {@code VolumeChangeService} and keeping track of {@link VolumeChangeListener}s.
 */
public class VolumeChangeManager {

    /*
     * The logger.
     */
    private static final Logger logger = Logger.getInstance(VolumeChangeManager.class);

    /*
     * Whether the VolumeChangeManager instance has been initialized.
     */
    private static volatile boolean initialized = false;

    /*
     * Whether the VolumeChangeManager instance is started.
     */
    private static volatile boolean started = false;

    /*
     * The thread-safe list of VolumeChangeListener references.
     */
    private static final List<VolumeChangeListener> listeners =
            new CopyOnWriteArrayList<VolumeChangeListener>();


    /**
     * Initializes the VolumeChangeManager instance.
     *
     * @param app the application reference.
     * @param activityStateManager The {@code ActivityState} manager.
     */
    public static synchronized void initialize(Application app, final ActivityStateManager activityStateManager) {
        // Repeat calls return here, so only one activity observer is ever registered, however
        // often initialize runs.
        if (initialized) {
            return;
        }
        initialized = true;

        // Each resume calls start again. Starting a service that is already running does not
        // create a second instance.
        activityStateManager.registerActivityObserver(null, new ActivityStateManager.ActivityObserver() {
            @Override
            protected void onResumed(Activity activity) {
                super.onResumed(activity);
                VolumeChangeManager.start(activity);
            }
        });
    }

    public static synchronized void start(Context context) {

        // This is set before startService so that the service's onCreate, which checks isStarted,
        // sees true and begins observing instead of stopping itself.
        started = true;
        Intent service = new Intent(context, VolumeChangeService.class);
        try {
            context.startService(service);
        } catch (IllegalStateException e) {
            logger.d("VolumeChangeService failed to start");
        }
    }

    /**
     * Returns the started state of the VolumeChangeManager.
     *
     * @return the started state of the VolumeChangeManager.
     */
    public static synchronized boolean isStarted() {
        return started;
    }

    /**
     * Registers a {@link VolumeChangeListener} for listening to the volume
     * change.
     *
     * @param listener the VolumeChangeListener instance.
     */
    public static void registerListener(VolumeChangeListener listener) {
        if (listener == null) {
            return;
        }
        // The copy-on-write list lets listeners be added while a dispatch is iterating. Adding the
        // same listener twice makes it get called twice.
        listeners.add(listener);
    }

    /**
     * Removes a registered {@link VolumeChangeListener}.
     *
     * @param listener the VolumeChangeListener instance.
     */
    public static void removeListener(VolumeChangeListener listener) {
        if (listener == null) {
            return;
        }
        // Only the first matching occurrence is removed.
        listeners.remove(listener);
    }

    /**
     * Returns the current media volume as a percentage of the max media volume.
     *
     * @param context the context.
     * @return the current media volume as a percentage of the max media volume.
     */
    public static Float getCurrentVolume(Context context) {
        if (context == null) {
            return null;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            logger.w("Unable to get a reference to the AudioManager.");
            return null;
        }
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The cast before dividing avoids integer division, which would give 0 for any volume
        // below max. For example, volume 7 of max 15 gives 7 / 15 * 100 ≈ 46.67.
        return ((float) volume / maxVolume) * 100;
    }

    /**
     * Notifies all registered listeners of a volume change.
     *
     * @param oldVol    the old volume.
     * @param newVol    the new volume.
     * @param maxVolume the max media volume.
     */
    static void updateVolume(int oldVol, int newVol, int maxVolume) {

        // Call the VolumeChangeListener's onVolumeChange method.
        for (VolumeChangeListener listener : listeners) {
            // This runs on the caller's thread, which is the dispatcher thread when called from
            // the service. An exception from one listener stops the remaining listeners from being
            // called.
            listener.onVolumeChange(oldVol, newVol, maxVolume);
        }
    }

    /**
     * Interface for providing volume change callbacks.
     */
    public static interface VolumeChangeListener {

        /**
         * Called when the device's media volume changes.
         *
         * @param oldVol    the old media volume.
         * @param newVol    the new media volume.
         * @param maxVolume the max volume.
         */
        public void onVolumeChange(int oldVol, int newVol, int maxVolume);
    }

}
