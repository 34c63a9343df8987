package com.pelvatix.ads.support.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches how much of a view is on screen, on each draw and scroll, and tells the listener when
 * the view becomes viewable (at least the minimum percent of it shows) or stops being viewable.
 */
public class ViewabilityWatcher implements ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnScrollChangedListener {

    public interface ViewabilityListener {

        void onViewableChanged(boolean viewable);
    }

    private final View view;
    private final ViewabilityListener viewabilityListener;
    private int minViewabilityPercent;
    private boolean viewable;
    private boolean watching;

    public ViewabilityWatcher(View view, ViewabilityListener viewabilityListener) {
        this.view = view;
        this.viewabilityListener = viewabilityListener;
    }

    public void setMinViewabilityPercent(int minViewabilityPercent) {
        this.minViewabilityPercent = minViewabilityPercent;
    }

    public void startWatching() {
        if (watching) {
            return;
        }
        watching = true;
        // Before the view is attached this is a temporary observer, whose listeners the window's
        // observer takes over on attach; either way the view's current observer holds them.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(this);
        viewTreeObserver.addOnScrollChangedListener(this);
    }

    public void stopWatching() {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(this);
            viewTreeObserver.removeOnScrollChangedListener(this);
        }
        watching = false;
    }

    @Override
    public boolean onPreDraw() {
        checkViewable();
        return true;
    }

    @Override
    public void onScrollChanged() {
        checkViewable();
    }

    private void checkViewable() {
        Rect visibleRect = new Rect();
        long area = (long) view.getWidth() * view.getHeight();
        boolean nowViewable = view.isShown() && area > 0 && view.getGlobalVisibleRect(visibleRect)
                && (long) visibleRect.width() * visibleRect.height() * 100 >= area * minViewabilityPercent;
        if (nowViewable != viewable) {
            viewable = nowViewable;
            viewabilityListener.onViewableChanged(viewable);
        }
    }
}
