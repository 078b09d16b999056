/*
 * Tracks the most recently attached wall in a static weak reference so a static call can reach it;
 * subclasses react in onItemClicked.
 */
package com.jalnoren.plugin.ninelogo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Base view of the logo wall. The wall on screen hears of clicks on its items.
 */
public abstract class BaseAdWallMainView extends FrameLayout {

    // 当前显示的墙
    private static WeakReference<BaseAdWallMainView> shownView;

    public BaseAdWallMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tells the wall on screen, if any, that one of its items was clicked.
     */
    public static void notifyItemClicked() {
        BaseAdWallMainView view = shownView == null ? null : shownView.get();
        if (view != null) {
            view.onItemClicked();
        }
    }

    protected abstract void onItemClicked();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A newer wall replaces the old one, so only the latest attached wall is notified.
        shownView = new WeakReference<>(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears only while this is still the tracked wall; if the newer wall detaches first, an
        // older one still attached is no longer reached.
        if (shownView != null && shownView.get() == this) {
            shownView = null;
        }
    }
}
