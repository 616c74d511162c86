/*
 * Builds the info screen: a ViewPager on this fragment's child manager with three pages (account
 * at 0, news at 1, chat at 2), tied to a tab strip. It opens on news. The account tab title is a
 * span holding a settings icon, and the icon swaps as that tab is selected or unselected. When the
 * user lands on page 0, any account sub-screen in the host's account frame is replaced with the
 * main account screen. A true "theme_change" extra on the activity intent opens the account page
 * instead. setUserVisibleHint re-attaches or rebuilds the adapter when the fragment becomes
 * visible. onResume calls it each time.
 */
package com.zallazo.app.home.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.chat.ChatFragment;
import com.zallazo.app.home.fragments.account.AboutUsFragment;
import com.zallazo.app.home.fragments.account.MainAccountFragment;
import com.zallazo.app.home.fragments.account.SettingsFragment;
import com.zallazo.app.home.fragments.account.SupportFragment;
import com.zallazo.app.home.fragments.account.UserDetailsFragment;
import com.zallazo.app.home.fragments.info.NewsFragment;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.home.support.ZoomOutPageTransformer;

public class InfoFragment extends HomeBaseFragment {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Also handed to every AccountFragment the adapter builds, and from there to
     * MainAccountFragment.
     */
    TabLayout infoTabLayout;
    public ViewPager infoViewPager;
    public InfoAdapter infoAdapter;
    FragmentManager infoFragmentManager;
    /**
     * Set to true when the fragment is made visible before its view or pager exists; no code here
     * sets it back to false.
     */
    public boolean isInfoPending = false;

    public static InfoFragment newInstance() {
        Log.e("Home Instance", "InfoFragment newInstance");
        return new InfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach is called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        // The pages belong to this fragment and go with its view.
        infoFragmentManager = getChildFragmentManager();
        infoViewPager = view.findViewById(R.id.info_view_pager);
        infoAdapter = new InfoAdapter(infoFragmentManager);
        infoViewPager.setAdapter(infoAdapter);
        // Page 1 is news, so the screen opens there rather than on the account page at 0.
        infoViewPager.setCurrentItem(1);
        // getCount() is 3, so the limit is 2. Every page is then within 2 of any position, so all
        // three stay alive while swiping.
        infoViewPager.setOffscreenPageLimit(infoAdapter.getCount() - 1);
        infoTabLayout = view.findViewById(R.id.info_tabs);
        infoTabLayout.setupWithViewPager(infoViewPager);
        // Only tab 0 reacts: its title switches between the two spans built at the end of this
        // method. They are read at event time, after onCreateView has filled them.
        infoTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tab.setText(accountTitleSelected);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tab.setText(accountTitleUnselected);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        infoViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Shifts the root left by the current page index times its width; with item 1 that is
        // minus one view width.
        view.setTranslationX(view.getWidth() * -1 * infoViewPager.getCurrentItem());

        infoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The tab strip is forced visible on every scroll and selection, so swiping back
                // restores it wherever it was hidden.
                infoTabLayout.setVisibility(View.VISIBLE);
                Log.e(TAG, "fragment infoFragmentManager position " + i);
            }

            @Override
            public void onPageSelected(int i) {
                Log.e(TAG, "fragment infoFragmentManager onPageSelected " + i);
                infoTabLayout.setVisibility(View.VISIBLE);
                getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                // Only landing on the account page resets the account frame; the news and chat
                // pages leave it as it is.
                if (infoViewPager.getCurrentItem() == 0) {
                    try {
                        // The account screens sit in the host's manager, where AccountFragment
                        // places them.
                        Fragment myFragment = getCont().getSupportFragmentManager().findFragmentById(R.id.account_frame);
                        // These four are the account sub-screens. Coming back to the tab always
                        // shows the main account screen instead of a sub-screen left open earlier.
                        if (myFragment instanceof UserDetailsFragment ||
                                myFragment instanceof SettingsFragment ||
                                myFragment instanceof AboutUsFragment
                                || myFragment instanceof SupportFragment
                        ) {
                            FragmentTransaction transaction = getCont().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.account_frame, MainAccountFragment.newInstance(infoTabLayout));
                            transaction.commit();
                        }
                        // With an empty frame, myFragment is null, so this call throws and the
                        // catch logs the null message instead.
                        Log.e(TAG, "fragment infoFragmentManager" + myFragment.getClass().getSimpleName());
                    } catch (Exception e) {
                        Log.e(TAG, "fragment infoFragmentManager null");
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.e(TAG, "AAAAAAAAAAAAAAAAAA " + i);
            }
        });

        // The selected title uses ic_settings_18_t, while the unselected title uses
        // ic_settings_18, the same icon getPageTitle starts the tab with.
        Drawable settings = getCont().getResources().getDrawable(R.drawable.ic_settings_18_t);
        settings.setBounds(0, 0, settings.getIntrinsicWidth(), settings.getIntrinsicHeight());
        // Three spaces precede the label. The image span covers index 0 to 1, so the icon replaces
        // the first space and the other two pad it from the text.
        accountTitleSelected = new SpannableString("   " + getString(R.string.account));
        ImageSpan imageSpan = new ImageSpan(settings, ImageSpan.ALIGN_BOTTOM);
        accountTitleSelected.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Drawable settingsUnselected = getCont().getResources().getDrawable(R.drawable.ic_settings_18);
        settingsUnselected.setBounds(0, 0, settingsUnselected.getIntrinsicWidth(), settingsUnselected.getIntrinsicHeight());
        accountTitleUnselected = new SpannableString("   " + getString(R.string.account));
        ImageSpan imageSpanUnselected = new ImageSpan(settingsUnselected, ImageSpan.ALIGN_BOTTOM);
        accountTitleUnselected.setSpan(imageSpanUnselected, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A true "theme_change" extra opens the account page; it is read from the intent here and
        // again on every visible hint, so it keeps applying while the intent carries it.
        if (getAct().getIntent().hasExtra("theme_change")) {
            boolean istheme = getAct().getIntent().getBooleanExtra("theme_change", false);
            if (istheme) {
                infoViewPager.setCurrentItem(0);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "Market setUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null) {
                if (infoViewPager != null && infoAdapter != null) {
                    try {
                        // Put back only when the pager has none, so the current page and its
                        // fragments are kept otherwise.
                        if (infoViewPager.getAdapter() == null) {
                            infoViewPager.setAdapter(infoAdapter);
                        }
                        if (getAct().getIntent().hasExtra("theme_change")) {
                            boolean istheme = getAct().getIntent().getBooleanExtra("theme_change", false);
                            if (istheme) {
                                infoViewPager.setCurrentItem(0);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception getRequestedView in OrderFragment Class " + e.getMessage());
                    }
                } else if (infoViewPager != null) {
                    try {
                        if (infoFragmentManager == null) {
                            infoFragmentManager = getChildFragmentManager();
                        }
                        // With no adapter, a new one is built on this fragment's own manager,
                        // which is fetched again if the field was cleared.
                        infoAdapter = new InfoAdapter(infoFragmentManager);
                        if (infoViewPager.getAdapter() == null) {
                            infoViewPager.setAdapter(infoAdapter);
                        }
                        if (getAct().getIntent().hasExtra("theme_change")) {
                            boolean istheme = getAct().getIntent().getBooleanExtra("theme_change", false);
                            if (istheme) {
                                infoViewPager.setCurrentItem(0);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception getRequestedView in OrderFragment Class " + e.getMessage());
                    }
                } else {
                    // Pager not yet created, so the request is recorded as pending.
                    isInfoPending = true;
                }
            } else {
                isInfoPending = true;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onPause() {
        Log.e(TAG, "onPause is called");
        // Passing false skips every branch above and only reaches the base call.
        setUserVisibleHint(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume is called");
        try {
            Log.e(TAG, "Testing onResume infoViewPager = null " + (infoViewPager == null));
            Log.e(TAG, "Testing onResume infoViewPager  " + infoViewPager.getCurrentItem());
            Log.e(TAG, "Testing onResume infoAdapter  " + (infoAdapter == null));
        } catch (Exception e) {
            Log.e(TAG, "Testing onResume Exception 1  " + e.getMessage());
        }
        try {
            // Runs the visible path on every resume, so a lost adapter or a set "theme_change"
            // extra is handled here too; any throw is logged.
            setUserVisibleHint(true);
        } catch (Exception e) {
            Log.e(TAG, "Testing onResume Exception 2  " + e.getMessage());
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        Log.e(TAG, "onStart is called");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop is called");
        super.onStop();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onViewStateRestored frag is called");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStopParent(Fragment frag) {
        Log.e(TAG, "onStopParent frag is called");
        super.onStopParent(frag);
    }

    @Override
    public void onStopParent() {
        Log.e(TAG, "onStopParent is called");
        super.onStopParent();
    }

    /**
     * Pages come from the child manager passed in. A FragmentStatePagerAdapter creates pages on
     * demand and saves their state when they are dropped.
     */
    class InfoAdapter extends FragmentStatePagerAdapter {
        InfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public HomeBaseFragment getItem(int pos) {
            // Position 0 and any value outside 1 and 2 fall to the default, which is the account
            // page. Each call builds a new instance.
            switch (pos) {
                case 1:
                    return new NewsFragment();
                case 2:
                    return new ChatFragment();
                default: {
                    return new AccountFragment(infoTabLayout);
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }


        @Override
        public CharSequence getPageTitle(int pos) {
            switch (pos) {
                case 1:
                    return getString(R.string.news);
                case 2:
                    return getString(R.string.chat);
                default: {
                    // Built again on each call with the plain icon and the same three-space layout
                    // as accountTitleUnselected; the tab listener later swaps in the selected
                    // variant.
                    Drawable settings = getCont().getResources().getDrawable(R.drawable.ic_settings_18);
                    settings.setBounds(0, 0, settings.getIntrinsicWidth(), settings.getIntrinsicHeight());
                    SpannableString title = new SpannableString("   " + getString(R.string.account));
                    ImageSpan imageSpan = new ImageSpan(settings, ImageSpan.ALIGN_BOTTOM);
                    title.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return title;
                }
            }
        }
    }


    /**
     * Both spans are null until the end of onCreateView fills them.
     */
    SpannableString accountTitleSelected;
    SpannableString accountTitleUnselected;
}
