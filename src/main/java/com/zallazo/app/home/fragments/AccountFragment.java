/*
 * Hosts the account area: when the view is created it places a MainAccountFragment into the
 * account frame through the host activity's fragment manager (getCont()), not a child manager.
 * Back presses first go through tellFragments. On the main account screen, back only moves the
 * host from the wallet tab to the info tab. On any other AHBFragment sub-screen, back swaps a
 * fresh main screen back in and shows the bottom bar again. On resume, a missing view or frame
 * restarts HomeActivity.
 */
package com.zallazo.app.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.fragments.account.MainAccountFragment;
import com.zallazo.app.home.fragments.account.support.AHBFragment;
import com.zallazo.app.home.support.HomeBaseFragment;

import java.util.List;

public class AccountFragment extends HomeBaseFragment {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Tab strip passed in by the creator and handed on to every MainAccountFragment built here; it
     * is null when the no-argument constructor was used.
     */
    TabLayout tabLayout;
    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public AccountFragment() {
        this(null);
    }

    public AccountFragment(TabLayout tab) {
        tabLayout=tab;
    }

    public static AccountFragment newInstance(TabLayout tab) {
        return new AccountFragment(tab);
    }
    /**
     * Holds the host activity's manager from onCreateView on, so the account screens can also be
     * found by frame id from InfoFragment. While it is null, setUserVisibleHint and tellFragments
     * do nothing.
     */
    public FragmentManager fragmentManager;
    /**
     * A committed transaction cannot be reused, so a new one is begun before each replace and
     * stored here.
     */
    public FragmentTransaction transaction;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG,"in onCreateView");
        View v = inflater.inflate(R.layout.fragment_account, container, false);
        try {
            AHBFragment fragment = MainAccountFragment.newInstance(tabLayout);
            fragmentManager = getCont().getSupportFragmentManager();
            accountFrame = v.findViewById(R.id.account_frame);
            // If either the manager or the frame is missing, nothing is placed and the view is
            // returned with an empty frame.
            if (fragmentManager != null && accountFrame != null) {
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.account_frame, fragment);
                transaction.commit();
            } else {
                Log.e(TAG, "transaction is null --> onViewCreated() ");
            }
            super.onViewCreated(v, savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, "Exception --> onViewCreated() " + e.getMessage());
        }
        return v;
    }
    /**
     * Set in onCreateView; onResume treats null here as a view that was never built.
     */
    FrameLayout accountFrame;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility is passed down only on becoming visible with a view. Every AHBFragment in the
        // host's manager gets true, not only the one in the frame; hiding passes nothing on.
        if (isVisibleToUser && getView() != null) {
            try {
                List<Fragment> myFragments = null;
                if (fragmentManager != null) {
                    myFragments = fragmentManager.getFragments();
                }
                if (myFragments != null) {
                    for (Fragment f : myFragments) {
                        if (f instanceof AHBFragment) {
                            f.setUserVisibleHint(true);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception -->> " + e.getMessage());
            }
        }
    }


    @Override
    public void onBackPressed() {
        Log.e("Testing onBackPressed","Account onBackPressed");
        try {
            // The frame is reset before the base back handling runs; a throw from either is logged
            // and goes no further.
            tellFragments();
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
    }

    /**
     * Acts on whatever currently sits in the account frame and needs both the manager and the
     * frame set by onCreateView; any exception is logged without its message.
     */
    private void tellFragments() {
        Log.e("Testing onBackPressed","Account onBackPressed tellFragments");
        try {
            if (fragmentManager != null && accountFrame != null) {
                Fragment f = fragmentManager.findFragmentById(R.id.account_frame);
                if (f instanceof MainAccountFragment) {
                    // This check runs before the general AHBFragment branch, so the main account
                    // screen is never replaced with a new copy of itself. On that screen, back
                    // only moves the host from the wallet tab to the info tab.
                    if (getCont() != null && getCont().getCurrentItem() == HomeConst.WALLET_POS)
                        getCont().setCurrentItem(HomeConst.INFO_POS);
                }else if (f instanceof AHBFragment) {
                    // Any other AHBFragment in the frame is a sub-screen, so back replaces it with
                    // a new main account screen carrying the same tab strip.
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.account_frame, new MainAccountFragment(tabLayout));
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception -->> tellFragments");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStopParent() {
        try {
            // Runs this class's onPause, which only calls the base, before the base onStopParent.
            onPause();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
        super.onStopParent();
    }

    @Override
    public void onResume() {

        // Without a frame or view the screen cannot be shown, so a new HomeActivity is started and
        // finishAffinity closes the host and the activities below it with the same affinity. If
        // that throws, only the host is finished.
        if (accountFrame == null || getView() == null) {
            Intent intent = new Intent(getCont(), HomeActivity.class);
            startActivity(intent);
            try {
                getCont().finishAffinity();
            } catch (Exception e) {
                getCont().finish();
            }
        }

        super.onResume();
    }

}
