package com.zallazo.app.support;

import androidx.fragment.app.Fragment;

/**
 * Callback Interface that triggers when a fragment is stopped
 */
public interface OnStopParent {
    /**
     * Variant for when no fragment is passed along.
     */
    void onStopParent();
    /**
     * Variant that receives the fragment that was stopped.
     */
    void onStopParent(Fragment dataFragment);
}
