/*
 * Drives ViewabilityWatcher at a 50 percent minimum by moving a 100 by 100 view within its parent.
 * It checks that the listener hears true or false only when the view crosses the minimum or turns
 * invisible, and hears nothing after stopWatching.
 */
package com.pelvatix.ads.support.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityWatcherTest {

    @Test
    public void listenerHearsOnlyWhenTheViewCrossesTheMinimumPercent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View view = new View(activity);
        List<Boolean> changes = new ArrayList<>();
        ViewabilityWatcher watcher = new ViewabilityWatcher(view, changes::add);
        watcher.setMinViewabilityPercent(50);
        watcher.startWatching();
        // The view is added after watching starts; idling the main looper lets the layout pass
        // run, so the root has a height.
        root.addView(view, new FrameLayout.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();

        int height = root.getHeight();
        layout(view, 0);
        // Still fully inside, so there is no second true.
        layout(view, 10);
        // 60 of its 100 rows inside its parent, then 40.
        layout(view, height - 60);
        // At 60 percent the view stays viewable with no report; 40 percent falls under 50 and
        // gives false.
        layout(view, height - 40);
        layout(view, 0);
        view.setVisibility(View.INVISIBLE);
        // Invisible gives false even though the view sits fully inside.
        layout(view, 0);
        assertEquals(Arrays.asList(true, false, true, false), changes);

        watcher.stopWatching();
        view.setVisibility(View.VISIBLE);
        layout(view, 0);
        assertEquals(4, changes.size());
    }

    /**
     * Places the view at the given top, then dispatches a pre-draw so the watcher re-checks.
     */
    private static void layout(View view, int top) {
        view.layout(0, top, 100, top + 100);
        view.getViewTreeObserver().dispatchOnPreDraw();
    }
}
