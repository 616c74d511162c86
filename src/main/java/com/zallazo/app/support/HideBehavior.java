/*
 * CoordinatorLayout behavior that hides the view it is attached to while a sibling Snackbar
 * overlaps it. Because layoutDependsOn accepts any SnackbarLayout, the coordinator calls
 * onDependentViewChanged each time that snackbar moves.
 */
package com.zallazo.app.support;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class HideBehavior extends CoordinatorLayout.Behavior<View> {
    private static final boolean SNACKBAR_BEHAVIOR_ENABLED;

    public HideBehavior() {
    }

    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return SNACKBAR_BEHAVIOR_ENABLED && dependency instanceof Snackbar.SnackbarLayout;
    }

    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Hide the child while the snackbar overlaps it, show it again otherwise
        float translationY = Math.min(0.0F, dependency.getTranslationY() - (float) dependency.getHeight() + 1.0F);
        // With a 100-pixel snackbar at translation 0 the value is -99, giving GONE (8); once it
        // slides down by 100 the value is min(0, 1) = 0, giving VISIBLE (0).
        child.setVisibility(translationY < 0.0F ? 8 : 0);
        return true;
    }

    static {
        SNACKBAR_BEHAVIOR_ENABLED = true;
    }
}
