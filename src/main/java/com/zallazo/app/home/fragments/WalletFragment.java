/*
 * Hosts the wallet tab as one frame, R.id.wallet_frame, whose content is swapped among the main
 * wallet, currency, deposit and withdrawal screens through the activity's support fragment manager
 * rather than the child manager. onCreateView places a new MainWalletFragment and sends a show
 * hint to it. setUserVisibleHint forwards show and hide hints only to a MainWalletFragment found
 * in the frame. Back steps down a fixed chain: deposit or withdrawal return to currency, currency
 * returns to the main wallet, and the main wallet moves the host to the info position.
 */
package com.zallazo.app.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zallazo.app.R;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.fragments.wallet.CurrencyFragment;
import com.zallazo.app.home.fragments.wallet.DepositFragment;
import com.zallazo.app.home.fragments.wallet.MainWalletFragment;
import com.zallazo.app.home.fragments.wallet.WithdrawalFragment;
import com.zallazo.app.home.support.HomeBaseFragment;

public class WalletFragment extends HomeBaseFragment {

    /**
     * Set in onCreateView; onResume treats null as a broken state and restarts the home activity.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    private String TAG = getClass().getSimpleName();

    /**
     * Sent as the "visible" argument to the new main wallet screen; it is cleared by a hide that
     * arrives before the view exists, or after setChildVisibility delivers a show.
     */
    private boolean pendingSetVisible = false;

    public WalletFragment() {
        // Required empty public constructor
    }

    public static WalletFragment newInstance() {
        Log.e("Home Instance", "AccountFragment newInstance");
        WalletFragment fragment = new WalletFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");

        // The activity's manager, not getChildFragmentManager, owns the frame's content;
        // tellFragments swaps screens through that same manager.
        fragmentManager = getCont().getSupportFragmentManager();

        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        try {

            // Each time the view is created, the frame is replaced with a new main wallet screen,
            // so the tab always restarts at the main wallet.
            HomeBaseFragment fragment =  MainWalletFragment.newInstance() ;

            Bundle args = new Bundle();
            args.putBoolean("visible", pendingSetVisible);
            fragment.setArguments(args);


            if (fragmentManager != null) {

                transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.wallet_frame, fragment);

                // commit() only schedules the transaction, so the findFragmentById in
                // setChildVisibility just below can still see the frame's previous content or
                // nothing.
                transaction.commit();

            } else {
                Log.e(TAG, "transaction is null --> onViewCreated() ");

            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception --> onViewCreated() " + ex.getMessage());
        }

        Log.e(TAG, "pendingSetVisible " + pendingSetVisible);


        setChildVisibility();

        // getView() stays null until onCreateView returns, so this call only records the hint in
        // the base class and skips the getView branch.
        setUserVisibleHint(true);

        return view;
    }


    /**
     * Passes visibility on to the main wallet screen only. A hide that arrives before the view
     * exists clears pendingSetVisible, so the new main wallet screen does not start as visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        Log.e(TAG, "isVisibleToUser  " + isVisibleToUser);

        if (isVisibleToUser) {


            if (getView() != null) {
                Log.e(TAG, "getView != null  ");

                setChildVisibility();

            }
        } else {

            Log.e(TAG, "isVisibleToUser else ");

            try {

                Log.e(TAG, "isVisibleToUser else try");
                if (getView() != null) {

                    Log.e(TAG, "isVisibleToUser else try getView() != null");

                    // On a hide with the view present, only a MainWalletFragment in the frame
                    // receives the false hint; the other screens get none.
                    Fragment fragments = fragmentManager.findFragmentById(R.id.wallet_frame);
                    Log.e(TAG, "isVisibleToUser else try getView() != null fragments");


                    if (fragments instanceof MainWalletFragment) {

                        Log.e(TAG, "isVisibleToUser else try getView() != null  fragments instanceof MainWalletFragment");
                        ((MainWalletFragment) fragments).setUserVisibleHint(false);


                    }

                } else {
                    pendingSetVisible = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "isVisibleToUser else  Exception -->> " + ex.getMessage());
            }

        }
    }


    /**
     * Sends a true hint to the MainWalletFragment in the frame and clears pendingSetVisible only
     * in that case; any other content is left alone, and exceptions are logged.
     */
    private void setChildVisibility() {
        Log.e(TAG, " ininin pendingSetVisible setChildVisibility" + pendingSetVisible);
        try {

            Log.e(TAG, "setChildVisibilitygetView != null  try");
            Fragment fragments = fragmentManager.findFragmentById(R.id.wallet_frame);


            if (fragments instanceof MainWalletFragment) {

                Log.e(TAG, "setChildVisibilitygetView != null  try fragments if (fragments instanceof MainWalletFragment) ");
                ((MainWalletFragment) fragments).setUserVisibleHint(true);

                pendingSetVisible = false;

            }

        } catch (Exception ex) {
            Log.e(TAG, "setChildVisibilityisVisibleToUser Exception -->> " + ex.getMessage());
        }
    }


    @Override
    public void onBackPressed() {
        Log.e(TAG, "Exception ->> onBackPressed");
        // tellFragments runs first so the frame's screen can react before the base class handles
        // back.
        try {
            tellFragments();
            super.onBackPressed();
        } catch (Exception ex) {
            Log.e(TAG, "Exception ->> onBackPressed" + ex.getMessage());
        }

    }

    private void tellFragments() {
        try {

            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.findFragmentById(R.id.wallet_frame);

                if (fragment instanceof MainWalletFragment) {
                    if (getAct() != null) {
                        // From the main wallet, back leaves the wallet tab for the info tab.
                        if (getCont().getCurrentItem() == HomeConst.WALLET_POS) {
                            getCont().setCurrentItem(HomeConst.INFO_POS);
                        }
                    }
                } else if (fragment instanceof WithdrawalFragment || (fragment instanceof DepositFragment)) {

                    // Deposit or withdrawal returns to a new CurrencyFragment by replacing the
                    // frame, not by popping a back stack.
                    FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.wallet_frame, new CurrencyFragment());
                    transaction.commit();

                }
                else if (fragment instanceof CurrencyFragment) {

                    // Currency returns to a new MainWalletFragment, which receives no visibility
                    // argument.
                    FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.wallet_frame, new MainWalletFragment());
                    transaction.commit();

                }


            }
        } catch (Exception ex) {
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

    /**
     * Called by the parent to stop this fragment; it runs this fragment's onPause and then the
     * base handling, and logs any exception.
     */
    @Override
    public void onStopParent() {
        try {
            this.onPause();
        } catch (Exception ex) {
            Log.e(TAG, "Exception ->> onBackPressed" + ex.getMessage());
        }
        super.onStopParent();
    }

    @Override
    public void onResume() {
        // Same restart guard as the orders screen, triggered when the manager, the view or the
        // frame inside it is missing at resume.
        if (fragmentManager == null ||
                getView() == null || getView().findViewById(R.id.wallet_frame) == null) {
            Intent intent = new Intent(getCont(), HomeActivity.class);
            startActivity(intent);
            try {
                getCont().finishAffinity();
            } catch (Exception ex) {
                getCont().finish();
            }
        }

        super.onResume();
    }

}
