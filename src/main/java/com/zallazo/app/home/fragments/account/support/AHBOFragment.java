/*
 * Fragment that keeps the TabLayout given to its constructor in a public field and adds nothing
 * else.
 */
package com.zallazo.app.home.fragments.account.support;

import com.google.android.material.tabs.TabLayout;

public class AHBOFragment extends AHBFragment {
    public TabLayout tabLayout;

    public AHBOFragment(TabLayout tabLayout){
        this.tabLayout = tabLayout;
    }
}
