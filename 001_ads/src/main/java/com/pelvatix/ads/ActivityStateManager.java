/*
 * Registers one lifecycle callback with the application when constructed, and on each activity
 * resume walks the registrations and calls onResumed on every observer whose registration has no
 * activity or names the resumed one. Registrations hold their activity weakly, so registering does
 * not keep an activity alive. The list is copy-on-write, so an observer may register another while
 * events are being delivered. Only resume events are forwarded; the other callbacks do nothing.
 */
package com.pelvatix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activity lifecycle of an application and tells the registered observers.
 */
public class ActivityStateManager {

    /**
     * Iteration sees a snapshot, so a registration added during delivery gets no
     * ConcurrentModificationException and is not called for the event in progress.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    /**
     * Observes the activities; subclasses override the events they need and call super.
     */
    public static class ActivityObserver {

        protected void onResumed(Activity activity) {
        }
    }

    private static class Registration {
        final WeakReference<Activity> activityRef;
        final ActivityObserver observer;

        Registration(Activity activity, ActivityObserver observer) {
            // A null activity is kept as a null reference, which means every activity; a real one
            // is held weakly so a finished activity can still be collected.
            activityRef = (activity == null) ? null : new WeakReference<>(activity);
            this.observer = observer;
        }

        boolean observes(Activity activity) {
            // Once the activity is collected, get() returns null, which equals no resumed
            // activity, so the registration quietly stops matching.
            return activityRef == null || activityRef.get() == activity;
        }
    }

    public ActivityStateManager(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                for (Registration registration : registrations) {
                    if (registration.observes(activity)) {
                        registration.observer.onResumed(activity);
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * @param activity The activity to observe, or null for every activity.
     * @param observer The observer.
     */
    public void registerActivityObserver(Activity activity, ActivityObserver observer) {
        // No duplicate check: registering the same observer twice makes it receive each event
        // twice.
        registrations.add(new Registration(activity, observer));
    }
}
