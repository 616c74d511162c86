package com.zallazo.app.support;

import androidx.fragment.app.Fragment;

/**
 * Callback Interface that triggers when back is pressed from a fragment
 */
public interface OnBackPressed {
    /**
     * Variant for when no fragment is passed along.
     */
    void onBackPressed();
    /**
     * Variant that receives the fragment the back press came from.
     */
    void onBackPressed(Fragment dataFragment);
}
