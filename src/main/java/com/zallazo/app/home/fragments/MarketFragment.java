/*
 * Hosts a single child screen in the market_frame container and starts it as a new
 * MainMarketFragment. The container is looked up through the activity's support fragment manager.
 * Visibility hints and stop notices this fragment receives are passed on to the child in the
 * frame, but only when it is a MainMarketFragment, PairFragment or MHBFragment. Whenever the
 * shared TickersData cache is empty on creation or on becoming visible, a ticker list is requested
 * in the background and stored in that cache. Back presses and resumes may swap the child, change
 * the home tab or restart HomeActivity.
 */
package com.zallazo.app.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zallazo.app.R;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.fragments.market.MHBFragment;
import com.zallazo.app.home.fragments.market.MainMarketFragment;
import com.zallazo.app.home.fragments.market.PairFragment;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketFragment extends HomeBaseFragment {

    /**
     * Read from the runtime class, so a subclass would log under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Taken from the activity in onCreateView rather than from this fragment's child manager, and
     * reused by every market_frame lookup here except the ones in tellFragments.
     */
    public FragmentManager fragmentManager;
    public FrameLayout marketFrame;
    public FragmentTransaction transaction;
    /**
     * Set when a visible hint arrives before the view exists, and cleared in setChildVisibility
     * only when the child found there is a MainMarketFragment.
     */
    boolean pendingSetVisible = false;

    public static MarketFragment newInstance() {

        Log.e("Home Instance", "MarketFragment newInstance");
        return new MarketFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View view = inflater.inflate(R.layout.fragment_market, container, false);
        fragmentManager = getCont().getSupportFragmentManager();
        try {

            // The request is asynchronous, so the child added below starts before the cache is
            // filled.
            if (TickersData.getCache() == null)
                callTickerGetAPI();

            HomeBaseFragment fragment = MainMarketFragment.newInstance();
            marketFrame = view.findViewById(R.id.market_frame);

            // If the inflated layout has no market_frame, no child is added and only a log line
            // records it.
            if (fragmentManager != null && marketFrame != null) {

                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.market_frame, fragment);
                transaction.commit();
            } else
                Log.e(TAG, "transaction is null --> onViewCreated() ");
            super.onViewCreated(view, savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, "Exception --> onViewCreated() " + e.getMessage());
        }
        // This runs before the view is returned, so getView() is still null. The
        // setUserVisibleHint(true) call below therefore takes the pending branch instead of
        // reaching the child, and checks the ticker cache again.
        setChildVisibility();
        setUserVisibleHint(true);
        return view;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "setUserVisibleHint is called " + isVisibleToUser);
        // Both branches pass the hint to the child first, and super records it afterwards.
        if (isVisibleToUser) {
            if(TickersData.getCache() == null)
                callTickerGetAPI();
            Log.e(TAG, "Fragment AAAAAAAAAAAAA ");
            if (getView() != null) {
                Log.e(TAG, "Fragment BBBBBBBBBBBBB ");
                setChildVisibility();
            } else {
                // Reached from onCreateView, where getView() is still null.
                pendingSetVisible = true;
            }
        } else {

            try {
                if (getView() != null) {

                    Log.e(TAG, "Fragment 33333333 AAAAAAAAAA " + (getView() == null));
                    Log.e(TAG, "Fragment 33333333 ");

                    // Only the three known child types are told they are hidden. Any other child
                    // changes nothing, and an empty frame makes the getTag log call throw, which
                    // the catch absorbs.
                    Fragment fragment = fragmentManager.findFragmentById(R.id.market_frame);
                    Log.e(TAG, "Fragment 444444444444 " + fragment.getTag());
                    if (fragment instanceof MainMarketFragment) {
                        Log.e(TAG, "Fragment 555555555555555 " + fragment.getTag());

                        fragment.setUserVisibleHint(false);
                    } else if (fragment instanceof PairFragment) {

                        fragment.setUserVisibleHint(false);
                    } else if (fragment instanceof MHBFragment) {

                        fragment.setUserVisibleHint(false);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception -->> " + e.getMessage());
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * Set on the first successful ticker response and never reset in this class.
     */
    boolean tickers = false;
    /**
     * Counts every request made, whatever its outcome.
     */
    int tickerCount = 0;
    private void callTickerGetAPI() {
        tickerCount ++;
        Log.e(TAG, "in getTickers() method");
        try {

            // Retrofit delivers these callbacks on Android's main thread. The outer catch only
            // covers errors raised while building or enqueuing the call.
            API.callType().tickersData().enqueue(new Callback<List<TickersData>>() {
                @Override
                public void onResponse(Call<List<TickersData>> call, Response<List<TickersData>> response) {

                    try {

                        Log.e(TAG, "getTickers() TickersData " + response.isSuccessful());

                        if (response.isSuccessful()) {

                            Log.e(TAG, "getTickers() TickersData000 " + response.isSuccessful());

                            tickers = true;
                            // The response body replaces the shared cache. getContext() is read
                            // when the response arrives, not when the request was made.
                            TickersData.setCache(response.body(), new PrimePreference(getContext()));

                            Log.e(TAG, "getTickers() TickersData 2222 " + response.isSuccessful());
                        } else {

                            // A non-2xx response leaves the cache empty, so the next creation or
                            // visible hint requests the tickers again.
                            Log.e(TAG, "Exception --> getTickers() 01 "); }

                        Log.e(TAG, "getTickers() TickersData 4444 " + response.isSuccessful());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception --> getTickers() 02" + e.getMessage());
                    }

                    Log.e(TAG, "getTickers() TickersData 5555555 " + response.isSuccessful());
                }
                @Override
                public void onFailure(Call<List<TickersData>> call, Throwable throwable) {
                    // A network failure is only logged, and no retry is scheduled here.
                    Log.e(TAG, "onFailure --> getTickers() 03" + throwable.getMessage() + " " + throwable.toString());
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Exception --> getTickers() e " + e.getMessage());
        }

        Log.e(TAG, "ENNNNNNNNNNNNNNNNNNNNNNNNNNNNe ");
    }
    private void setChildVisibility() {
        try {
            // commit() is asynchronous, so the child found here can come from an earlier
            // transaction, or there may be none. With no child, the getTag log call throws and the
            // catch swallows it.
            Fragment fragment = fragmentManager.findFragmentById(R.id.market_frame);

            Log.e(TAG, "Fragment 00000 " + fragment.getTag());
            if (fragment instanceof MainMarketFragment) {

                Log.e(TAG, "Fragment 11111111 " + fragment.getTag());
                fragment.setUserVisibleHint(true);
                pendingSetVisible = false;
            } else if (fragment instanceof PairFragment) {
                fragment.setUserVisibleHint(true);
            } else if (fragment instanceof MHBFragment) {
                fragment.setUserVisibleHint(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception -->> " + e.getMessage());
        }
    }
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed is called ");
        try {
            // The child is handled before the base class. An exception from super is logged, not
            // rethrown.
            tellFragments();
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
    }

    /**
     * Back handling for the child: from the main list it moves the home screen from the wallet tab
     * to the info tab, and from a PairFragment it returns to a new main list and shows the bottom
     * navigation again.
     * No other child type changes anything here.
     */
    private void tellFragments() {
        try {
            if (getCont().getSupportFragmentManager() != null) {
                Fragment fragment = getCont().getSupportFragmentManager().findFragmentById(R.id.market_frame);
                if (fragment instanceof MainMarketFragment) {
                    if (getAct() != null)
                        if (getCont().getCurrentItem() == HomeConst.WALLET_POS)
                            getCont().setCurrentItem(HomeConst.INFO_POS);
                } else if (fragment instanceof PairFragment) {
                    FragmentTransaction fragmentTransaction =
                            getAct().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.market_frame,
                            new MainMarketFragment());
                    fragmentTransaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception -->> tellFragments");
        }
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause is called");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop is called");
        super.onStop();
    }

    @Override
    public void onStopParent() {
        Log.e(TAG, "onStopParentStop is called");
        try {

            Log.e(TAG, "Fragment 33333333 AAAAAAAAAA " + (getView() == null));
            Log.e(TAG, "Fragment 33333333");
            // Passes the stop notice on to the child's own onStopParent. super.onStopParent sits
            // after the try, so it runs even when this lookup throws.
            Fragment fragment = fragmentManager.findFragmentById(R.id.market_frame);
            if (fragment instanceof MainMarketFragment)
                ((MainMarketFragment) fragment).onStopParent();
            else if (fragment instanceof PairFragment)
                ((PairFragment) fragment).onStopParent();
            else if (fragment instanceof MHBFragment)
                ((MHBFragment) fragment).onStopParent();
        } catch (Exception e) {
            try {
                Log.e(TAG, "Exception -->> " + e.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Exception ->> onBackPressed" + ex.getMessage());
            }
        }
        super.onStopParent();
    }

    @Override
    public void onResume() {

        try {
            // Every resume replaces the current child with a fresh MainMarketFragment, so a
            // PairFragment or MHBFragment shown before pausing is not kept.
            HomeBaseFragment fragment = MainMarketFragment.newInstance();
            // With no view, getView() throws here. The catch then starts HomeActivity and closes
            // the task's activities with finishAffinity, falling back to finish if that throws.
            marketFrame = getView().findViewById(R.id.market_frame);
            if (fragmentManager != null && marketFrame != null) {

                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.market_frame, fragment);
                transaction.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume Exception  " + e.getMessage());
            startActivity(new Intent(getCont(), HomeActivity.class));
            try {
                this.getCont().finishAffinity();
            } catch (Exception finish) {
                this.getCont().finish();
            }
        }
        // This second check restarts the activity only if the catch above has not already done so.
        if (getView() == null && !getCont().isFinishing()) {
            startActivity(new Intent(getCont(), HomeActivity.class));
            try {
                this.getCont().finishAffinity();
            } catch (Exception finish) {
                this.getCont().finish();
            }
        }
        // super.onResume runs after any restart has been started, because it sits outside both the
        // try and the check above.
        super.onResume();
        Log.e(TAG, "onResume is called ");
    }
}
