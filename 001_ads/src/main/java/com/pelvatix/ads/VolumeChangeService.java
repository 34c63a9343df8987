/*
 * Watches the device's music-stream volume from a background service and passes each change to
 * VolumeChangeManager, which calls every registered listener. VolumeChangeManager.start sets its
 * started flag before starting this service, and onCreate only sets up tracking when that flag is
 * true; otherwise the service stops itself. A content observer receives every system-settings
 * change, keeps only music-volume URIs, compares the new level with lastVolume and posts old, new
 * and max values to its own handler thread. onDestroy quits that thread and unregisters the
 * observer.
 */
package com.pelvatix.ads;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

/**
 * This Service listens for volume change events and dispatches them to all
 * {@link VolumeChangeManager.VolumeChangeListener}s.
 */
public class VolumeChangeService extends IntentService {

    private static final Logger logger = Logger.getInstance(VolumeChangeService.class);

    /*
     * The last saved volume.
     */
    private int lastVolume;

    /*
     * The maximum media volume.
     */
    private int maxVolume;

    private VolumeChangeContentObserver contentObserver;

    public VolumeChangeService() {
        super("VolumeChangeService");
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate() {
        super.onCreate();
        logger.d("VolumeChangeService created.");

        // If VolumeChangeManager.start has not run, nothing is registered and the service stops
        // itself.
        if (VolumeChangeManager.isStarted()) {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // When the AudioManager is null, lastVolume and maxVolume keep their default value
                // of 0.
                lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            } else {
                logger.w("Unable to get a reference to the AudioManager.");
            }

            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("VolumeChangeService created with initial vol = %d, max vol = %d", lastVolume, maxVolume));
            }


            contentObserver = new VolumeChangeContentObserver();
            // Forces one dispatch at startup: lastVolume is reset to -1, so a current volume of 7
            // still differs and listeners receive (-1, 7, max).
            contentObserver.dispatchVolumeChange(true);
            // Registered on the whole system settings URI with descendants included, so onChange
            // sees every setting and has to filter by URI.
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);

        } else {
            logger.d("VolumeChangeManager has not been started; shutting down until needed.");
            stopSelf();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because super is not called, IntentService never queues the intent and onHandleIntent is
        // never reached; START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY; // service restarted if killed
    }

    @Override
    public void onDestroy() {
        logger.d("VolumeChangeService destroyed.");
        // contentObserver is null when onCreate stopped early because the manager had not been
        // started.
        if (contentObserver != null) {
            contentObserver.stopDispatchThread();
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    private class VolumeChangeContentObserver extends ContentObserver {

        private HandlerThread handlerThread = new HandlerThread("VolumeChangeDispatcher");
        private Handler handler;

        VolumeChangeContentObserver() {
            // With a null handler, onChange is delivered on the binder thread, and listener calls
            // are moved onto handlerThread.
            super(null);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null) {
                return;
            }
            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Setting changed for URI = %s", uri));
            }
            // Only music-volume keys lead to a dispatch; any other settings change is logged and
            // ignored.
            if (uri.toString().startsWith("content://settings/system/volume_music_")) {
                dispatchVolumeChange(false);
            }
        }

        @SuppressLint("DefaultLocale")
        void dispatchVolumeChange(boolean initialUpdate) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                logger.w("Unable to obtain a reference to the AudioManager.");
                return;
            }

            int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if(initialUpdate) {
                lastVolume = -1;
            }

            if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Current volume vol = %d, last vol = %d", vol, lastVolume));
            }

            // Repeated notifications at the same level, for example 5 and then 5 again, dispatch
            // nothing.
            if (vol != lastVolume) {
                final int oldVolume = lastVolume;
                lastVolume = vol;

                if (Logger.isLogLevelEnabled(Log.DEBUG)) {
                    logger.d(String.format("Dispatching volume change old vol = %d, new vol = %d", oldVolume, vol));
                }

                // This is copied because the runnable runs later, after lastVolume may already
                // have changed.
                final int finalVol = vol;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // maxVolume is read when the runnable runs, not when it is posted; it is
                        // only set once, in onCreate.
                        VolumeChangeManager.updateVolume(oldVolume, finalVol, maxVolume);
                    }
                });
            }
        }

        void stopDispatchThread() {
            if (handlerThread != null) {
                // Setting the field to null afterwards makes a second call do nothing.
                handlerThread.quit();
                handlerThread = null;
            }
        }
    }
}
