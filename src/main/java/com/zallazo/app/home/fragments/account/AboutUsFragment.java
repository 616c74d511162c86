package com.zallazo.app.home.fragments.account;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.home.fragments.account.support.AHBOFragment;

/**
 * An account sub-screen for the about page; the About row opens the web page instead.
 */
public class AboutUsFragment extends AHBOFragment {

    public AboutUsFragment(TabLayout tabLayout) {
        super(tabLayout);
    }
}
