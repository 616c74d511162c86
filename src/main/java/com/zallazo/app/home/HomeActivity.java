/*
 * Hosts the main screen: a bottom navigation bar swaps one tab fragment at a time into home_frame,
 * and currentPosition records which tab is shown so that keyboard, back, resume and
 * activity-result handling can reach the right fragment. Back presses never fall through to the
 * default handling. They are routed to the visible fragments, which step back inside their own
 * frames or send the user to the info tab. onPause stamps the time the app went to the background,
 * and onResume compares it and the token time against allowances to log out, restart from
 * StartUpActivity or recreate this activity. After creation, cached or freshly fetched user
 * details give the username under which the device's Firebase token is written to Firestore.
 */
package com.zallazo.app.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zallazo.app.R;
import com.zallazo.app.StartUpActivity;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.fragments.InfoFragment;
import com.zallazo.app.home.fragments.MarketFragment;
import com.zallazo.app.home.fragments.OrdersFragment;
import com.zallazo.app.home.fragments.TradesFragment;
import com.zallazo.app.home.fragments.WalletFragment;
import com.zallazo.app.home.fragments.account.MainAccountFragment;
import com.zallazo.app.home.fragments.account.support.AHBOFragment;
import com.zallazo.app.home.fragments.info.NewsFragment;
import com.zallazo.app.home.fragments.market.MainMarketFragment;
import com.zallazo.app.home.fragments.market.PairFragment;
import com.zallazo.app.home.fragments.wallet.CurrencyFragment;
import com.zallazo.app.home.fragments.wallet.DepositFragment;
import com.zallazo.app.home.fragments.wallet.MainWalletFragment;
import com.zallazo.app.home.fragments.wallet.WithdrawalFragment;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.security.LoginActivity;
import com.zallazo.app.support.Const;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.zallazo.app.home.HomeConst.BEGINNING;
import static com.zallazo.app.home.HomeConst.ENDING;
import static com.zallazo.app.home.HomeConst.INFO_POS;
import static com.zallazo.app.home.HomeConst.MARKET_POS;
import static com.zallazo.app.home.HomeConst.ORDER_POS;
import static com.zallazo.app.home.HomeConst.TRADE_POS;
import static com.zallazo.app.home.HomeConst.WALLET_POS;

public class HomeActivity extends AppCompatActivity {

    /**
     * Looked up again in onCreate and setCurrentItem; the keyboard, resume and result handlers
     * read it to find the live TradesFragment.
     */
    public FragmentManager homeFManager = getSupportFragmentManager();

    private BottomNavigationView bottomNavigationView;

    /**
     * HomeConst index of the tab in home_frame. setCurrentItem sets it right after committing the
     * replace, before that transaction has actually run.
     */
    private int currentPosition = 0;

    private MenuItem prevMenuItem;

    public FrameLayout home_frame;
    /**
     * True only when the market tab is opened while the trade tab was showing; opening market from
     * another tab, or opening the trade tab, sets it false.
     */
    public boolean open_same_pair_market;

    private static final String TAG = "HomeActivity";
    /**
     * Shared by all instances; the back handling clears it when leaving a PairFragment on the
     * trade tab.
     */
    public static boolean opened_chart = false;

    /**
     * Uses reflection on private fields of the material bottom navigation views to keep every item
     * at a fixed width with its label shown. The first missing field jumps straight to the catch,
     * so the label mode and per-item changes after it are skipped as well; a failure only logs.
     */
    private static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            // Each child of the menu view is cast to an item view, so the menu view must hold only
            // items.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShifting(false);

                Field mShiftAmount = item.getClass().getDeclaredField("mShiftAmount");
                mShiftAmount.setAccessible(true);
                mShiftAmount.setInt(item, 0);
                mShiftAmount.setAccessible(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("", "Unable to get fields");
        } catch (IllegalAccessException e) {
            Log.e("", "Unable to change values");
        }
    }

    /**
     * Same pattern as open_same_pair_market but for the orders tab: true only when orders is
     * opened from the trade tab.
     */
    public boolean open_current_pair;

    /**
     * Wallet kind and data left by setWalletSpecific for later reads through the getters; nothing
     * in this class clears them.
     */
    WalletData walletSpecificData;
    int walletType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each start builds its tab anew below, and the tab fragments hold views handed to them
        // when they were made, so no fragment is brought back from a saved state.
        super.onCreate(null);
        Log.e(TAG, "onCreate");

        // Must exist before onResume, onPause and displayFirebaseRegId run, as all of them read
        // this field.
        securePreference = new SecurePreference(getApplicationContext());

        setContentView(R.layout.activity_home);

        home_frame = findViewById(R.id.home_frame);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Called after the layout is inflated because it reads the bar's first child view.
        disableShiftMode(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        homeFManager = getSupportFragmentManager();
        // Opens the info tab, index 0, on every start; no earlier tab is restored.
        setCurrentItem(INFO_POS);

        Log.e(TAG, "TOKENUSER " + (securePreference.getUserToken() != null));

        // The bar is hidden while the soft keyboard is open; see updateKeyboardStatusText.
        KeyboardVisibilityEvent.registerEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                updateKeyboardStatusText(isOpen);
            }
        });


        // An intent carrying theme_change set to true opens the info tab again; a missing or false
        // extra leaves the tab chosen above.
        try {
            if (getIntent().hasExtra("theme_change")) {
                if (getIntent().getBooleanExtra("theme_change", false)) {
                    setCurrentItem(INFO_POS);
                }
            }
        } catch (Exception ext) {
            Log.e(TAG, "Exception " + ext.getMessage());
        }

        // Posted to this thread's message queue, so the user details lookup starts only after
        // onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                displayFirebaseRegId();
            }
        });

    }


    /**
     * Runs on every keyboard show or hide. Only on the trade tab is the change passed on, to each
     * TradesFragment among the top-level fragments; on other tabs only the bar is toggled.
     */
    private void updateKeyboardStatusText(boolean isOpen) {
        Log.e(TAG, "KeyboardVisibilityEventListener ");

        Log.e(TAG, "KeyboardVisibilityEventListener getCurrentItem() " + getCurrentItem());
        bottomNavigationView.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        if (getCurrentItem() == TRADE_POS) {
            Log.e(TAG, "KeyboardVisibilityEventListener TRADE_POS");
            List<Fragment> fragments = homeFManager.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof TradesFragment) {
                    Log.e(TAG, "KeyboardVisibilityEventListener TradesFragment ");
                    ((TradesFragment) fragment).updateKeyboardStatusText(isOpen);
                }
            }
        }
    }


    public int getCurrentItem() {
        return currentPosition;
    }

    /**
     * Stores what a wallet screen chose; getWalletSpecific returns the type and
     * getWalletSpecificData the data.
     */
    public void setWalletSpecific(int walletType, WalletData walletSpecificData) {
        this.walletSpecificData = walletSpecificData;
        this.walletType = walletType;
    }

    public int getWalletSpecific() {
        return walletType;
    }

    public WalletData getWalletSpecificData() {
        return walletSpecificData;
    }


    /**
     * super.onBackPressed is never called, so back does not finish the activity here; only
     * tellBackToFragments or its close dialog can end it. Any exception is logged and the press is
     * dropped.
     */
    @Override
    public void onBackPressed() {
        try {
            Log.e(TAG, "in onBackPressed ");
            tellBackToFragments();

        } catch (Exception ext) {
            Log.e("Testing Home", "Exception --> onBackPressed" + ext.getMessage());
        }
    }


    /**
     * Fragments are checked in the manager's list order, then the pages of the tab in home_frame,
     * and the first one that handles back for the current tab wins and returns. If none handles
     * it, the nav bar is shown and the info tab is reopened. A dialog to close the app appears only if a NewsFragment was present while on
     * the info tab.
     */
    private void tellBackToFragments() {
        try {
            Log.e(TAG, "in tellBackToFragments ");
            // Copied into a new list so the tab's child fragments can be appended without altering
            // the manager's own list.
            List<Fragment> fragments = new ArrayList<>(getSupportFragmentManager().getFragments());
            // The info tab's pages, the news among them, belong to the fragment in home_frame.
            Fragment tab = getSupportFragmentManager().findFragmentById(R.id.home_frame);
            if (tab != null) {
                fragments.addAll(tab.getChildFragmentManager().getFragments());
            }

            NewsFragment newsFragment = null;
            // The first match in list order decides. On the info tab a NewsFragment without
            // clickedMore is only remembered, so the loop keeps looking for an AHBOFragment or an
            // expanded news page.
            for (Fragment fragment : fragments) {
                Log.e(TAG, "getCurrentItem()  " + getCurrentItem());
                if (getCurrentItem() == BEGINNING) {
                    Log.e(TAG, "in BEGINNING");
                    if (fragment instanceof AHBOFragment) {
                        Log.e(TAG, "in AHBOFragment");
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Leaving the AHBO page puts a new MainAccountFragment, built with the
                        // AHBO page's tabLayout, into account_frame and records the step on the
                        // back stack.
                        Fragment f = new MainAccountFragment(((AHBOFragment) fragment).tabLayout);
                        fragmentTransaction.replace(R.id.account_frame, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getBottomNavigationView().setVisibility(View.VISIBLE);
                        Log.e(TAG, "in AHBOFragment current position is");
                        return;
                    } else if (fragment instanceof NewsFragment && ((NewsFragment) fragment).clickedMore) {
                        Log.e(TAG, "in NewsFragment current position is " + ((NewsFragment) fragment).clickedMore);
                        ((NewsFragment) fragment).onBackPressed();
                        Log.e(TAG, "in NewsFragment ");
                        return;
                    } else if (fragment instanceof NewsFragment) {
                        newsFragment = (NewsFragment) fragment;
                    }
                } else if (getCurrentItem() == MARKET_POS) {
                    Log.e(TAG, "in MARKET_POS ");
                    // An expanded search view is collapsed; with the search already iconified,
                    // back falls through to the info tab.
                    if (fragment instanceof MainMarketFragment && !((MainMarketFragment) fragment).searchView.isIconified()) {
                        ((MainMarketFragment) fragment).searchView.setIconified(true);
                        return;
                    }
                } else if (getCurrentItem() == TRADE_POS) {
                    // Any PairFragment on the trade tab counts as an opened chart: the trade tab
                    // is rebuilt from a new TradesFragment and the bar is shown again.
                    if (fragment instanceof PairFragment) {
                        Log.e(TAG, "in TRADE_POS PairFragment");
                        Log.e(TAG, "in PairFragment");
                        opened_chart = false;
                        setCurrentItem(TRADE_POS);
                        getBottomNavigationView().setVisibility(View.VISIBLE);
                        return;
                    }
                } else if (getCurrentItem() == WALLET_POS) {
                    Log.e(TAG, "in WALLET_POS " + fragment.getClass().getSimpleName());
                    // Wallet pages step back one level inside wallet_frame: CurrencyFragment goes
                    // to MainWalletFragment, and DepositFragment or WithdrawalFragment go to
                    // CurrencyFragment.
                    if (fragment instanceof CurrencyFragment) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.wallet_frame, MainWalletFragment.newInstance());
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getBottomNavigationView().setVisibility(View.VISIBLE);
                        return;
                    } else if (fragment instanceof DepositFragment || fragment instanceof WithdrawalFragment) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.wallet_frame, CurrencyFragment.newInstance());
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getBottomNavigationView().setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            // Nothing handled the press, so the info tab is rebuilt whatever tab was showing.
            // Example: back on the orders tab matches no branch above, so it always lands on info.
            getBottomNavigationView().setVisibility(View.VISIBLE);
            setCurrentItem(BEGINNING);
            if (newsFragment != null) {
                closeApplicationAlert();
            }

        } catch (Exception ext) {
            Log.e(TAG, "Exception --> tellFragments " + ext.getMessage());
        }
    }

    /**
     * Puts a new instance of the tab's fragment into home_frame every time, so state from an
     * earlier visit is not kept and reselecting the current tab rebuilds it. Any position outside
     * the cases falls to default, showing info with currentPosition 0. The commit runs later, so a
     * caller that needs the new fragment at once must execute pending transactions, as
     * onActivityResult does.
     */
    public void setCurrentItem(int position) {
        homeFManager = getSupportFragmentManager();
        FragmentTransaction tx = homeFManager.beginTransaction();
        switch (position) {

            case HomeConst.BEGINNING:
            default:
                tx.replace(R.id.home_frame, InfoFragment.newInstance());
                tx.commit();
                currentPosition = HomeConst.BEGINNING;
                break;

            case HomeConst.MARKET_POS:
                tx.replace(R.id.home_frame, MarketFragment.newInstance());
                tx.commit();
                currentPosition = MARKET_POS;
                break;

            case HomeConst.TRADE_POS:
                tx.replace(R.id.home_frame, TradesFragment.newInstance());
                tx.commit();
                currentPosition = TRADE_POS;
                break;

            case HomeConst.ORDER_POS:
                tx.replace(R.id.home_frame, OrdersFragment.newInstance());
                tx.commit();
                currentPosition = ORDER_POS;
                break;

            case HomeConst.WALLET_POS:
                tx.replace(R.id.home_frame, WalletFragment.newInstance());
                tx.commit();
                currentPosition = WALLET_POS;
                break;


        }
        // position itself, not currentPosition, picks the menu item, so the bar's menu order has
        // to match the HomeConst numbering.
        bottomNavigationView.getMenu().getItem(position).setChecked(true);
    }

    /**
     * Yes calls finishAffinity, which finishes this activity and those below it in the task that
     * share its affinity; No only dismisses.
     */
    private void closeApplicationAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.close_application_title);
        builder.setMessage(getString(R.string.close_application_message));

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAffinity();
                    }

                });
        builder.setNegativeButton(R.string.no, null);

        AlertDialog dialog = builder.create();
        // The decor background is set before show, so the dialog opens with the app's background
        // colour.
        dialog.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorBackground));
        dialog.show();
    }

    AlertDialog dialog;
    SecurePreference securePreference;

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume");

        try {
            // curr, backAt and tokenTime are compared directly, so all are milliseconds. A stored
            // -1 sends tokenTime to logout and makes backAt skip the gap checks.
            long curr = Const.getCurrentTimeInMilliseconds();
            long backAt = securePreference.getAppInBackAt();
            long tokenTime = securePreference.getUserTokenTime();
            long recreateAllow = Const.changeToMill(10);
            long restartAllow = Const.changeToMill(60);

            // The launching intent, extras included, is reused for a restart or recreation, so a
            // theme_change extra survives the relaunch.
            Intent intent_send = getIntent();

            if (tokenTime == -1) {
                Log.e(TAG, "onResume doLogout");
                doLogout();

            } else {
                Log.e(TAG, "onResume tokenTime else");
                // 21600000 ms is six hours. Once the token time is that old, the app restarts from
                // StartUpActivity before any background gap is checked. Example: tokenTime 0 with
                // curr 21600000 restarts; curr 21599999 moves on to the backAt test.
                if (curr >= tokenTime + 21600000) {
                    Log.e(TAG, "onResume curr >= plus6");
                    intent_send.setClass(this, StartUpActivity.class);
                    startActivity(intent_send);
                    try {
                        finishAffinity();
                    } catch (Exception ext) {
                        finish();
                    }
                } else if (backAt != -1) {
                    Log.e(TAG, "onResume backAt");
                    // Cleared first so a later resume without an onPause in between does not
                    // measure the same gap again.
                    securePreference.setAppInBackAt(-1);

                    // The longer allowance is tested first, so a gap past restartAllow restarts
                    // from StartUpActivity. A gap only past recreateAllow recreates HomeActivity
                    // with the same intent. A shorter gap leaves the activity as it is.
                    if (backAt + restartAllow < curr) {
                        Log.e(TAG, "BACKAT2 " + backAt + " " + restartAllow + " " + curr);
                        intent_send.setClass(this, StartUpActivity.class);
                        startActivity(intent_send);
                        try {
                            finishAffinity();
                        } catch (Exception ext) {
                            finish();
                        }
                    } else if (backAt + recreateAllow < curr) {
                        Log.e(TAG, "onResume (backAt + recreateAllow) < curr");
                        Log.e(TAG, "BACKAT1 " + backAt + " " + recreateAllow + " " + curr);
                        intent_send.setClass(this, HomeActivity.class);
                        startActivity(intent_send);
                        try {
                            finishAffinity();
                        } catch (Exception ext) {
                            finish();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "BACKAT1 Exception " + ex.getMessage());
        }

        // Value 2 selects light mode, while 1 and any other value select dark mode.
        // setDefaultNightMode applies to the whole app, not just this activity.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        int theme_setting = preferences.getInt(getString(R.string.theme_setting), getResources().getInteger(R.integer.default_theme));

        if (theme_setting == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme_setting == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }


        // navigationItemSelectedListener is set when the activity is created. If the navigation
        // view was never assigned, the activity relaunches itself instead of resuming this
        // instance.
        if (bottomNavigationView != null && navigationItemSelectedListener != null) {
            // Back on the trade tab, each TradesFragment in the top-level list is told
            // updatePosSell.
            if (getCurrentItem() == TRADE_POS) {
                Log.e(TAG, "KeyboardVisibilityEventListener getCurrentItem == 1");
                List<Fragment> fragments = homeFManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TradesFragment) {
                        Log.e(TAG, "KeyboardVisibilityEventListener TradesFragment ");
                        ((TradesFragment) fragment).updatePosSell();
                    }
                }
            }
        } else {
            // Starts a fresh HomeActivity with an empty intent, unlike the relaunches above, which
            // reuse the launching intent.
            Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
            startActivity(intent);
            try {
                finishAffinity();
            } catch (Exception ext) {
                finish();
            }
        }
        // super.onResume runs last, after any relaunch has already been started.
        super.onResume();
    }

    /**
     * Const.logOut gets the application context; then every activity of this affinity is finished
     * and the login screen started.
     */
    private void doLogout() {
        Log.e(TAG, "in doLogout() method");
        Const.logOut(getApplicationContext());
        finishAffinity();
        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");

        try {
            // The pause time that onResume turns into the background gap.
            securePreference.setAppInBackAt(Const.getCurrentTimeInMilliseconds());
            Log.e(TAG, "onPause BACKAT " + securePreference.getAppInBackAt());
            Log.e("Testing onPause", "in onPause ");
            tellFragmentsStop();
            super.onPause();
        } catch (Exception e) {
            Log.e(TAG, "Exception --> onBackPressed" + e.getMessage());
        }
    }

    /**
     * Only top-level fragments are told to stop, and this happens before super.onPause. Children
     * of the tab fragment are not walked, unlike in tellBackToFragments.
     */
    private void tellFragmentsStop() {
        try {
            Log.e("Testing onPause", "in tellFragmentsStop ");
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragments) {
                Log.e("Testing onPause", "in tellFragmentsStop in for loop ");
                if (fragment instanceof HomeBaseFragment) {
                    Log.e("Testing onPause", "in tellFragmentsStop in for loop in if");
                    ((HomeBaseFragment) fragment).onStopParent();
                }

            }
        } catch (Exception ext) {
            Log.e(TAG, "Exception --> tellFragments" + ext.getMessage());
        }
    }

    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The data string of a result with request 121 and result 90 waits in address_value until
        // read with getAddress_value and cleared with removeAddress_value; a null data string
        // keeps the old value.
        if (resultCode == 90 && requestCode == 121) {
            if (data.getDataString() != null)
                address_value = data.getDataString();
        }
        // Result 99 from any request brings the trade tab forward, switching to it if needed, and
        // gives each TradesFragment found updatePairTouch(false) and setUserVisibleHint(true).
        if (resultCode == 99) {
            try {
                if (getCurrentItem() != TRADE_POS) {
                    setCurrentItem(TRADE_POS);
                    // The loop below has to find the new trade fragment.
                    homeFManager.executePendingTransactions();
                }
                Log.e(TAG, "KeyboardVisibilityEventListener getCurrentItem == 1");
                List<Fragment> fragments = homeFManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TradesFragment) {
                        Log.e(TAG, "KeyboardVisibilityEventListener TradesFragment ");
                        ((TradesFragment) fragment).updatePairTouch(false);
                        ((TradesFragment) fragment).setUserVisibleHint(true);
                    }
                }
            } catch (Exception ext) {
                Log.e(TAG, "Exception --> onActivityResult " + ext.getMessage());
            }
        }
    }

    /**
     * Empty means nothing is waiting. Both the start value and removeAddress_value use the empty
     * string, and a null is never stored.
     */
    String address_value = "";

    public String getAddress_value() {
        return address_value;
    }

    public void removeAddress_value() {
        address_value = "";
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.e(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Returning false means the bar does not mark the item itself; setCurrentItem and
     * item.setChecked do the marking instead.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // Each case calls setCurrentItem, which replaces the tab even when the same item is
            // tapped again; an id with no case does nothing.
            switch (item.getItemId()) {
                case R.id.action_info:
                    Log.e("Testing", "in OnNavigationItemSelectedListener Pre " + getCurrentItem());
                    setCurrentItem(HomeConst.BEGINNING);
                    Log.e("Testing", "in OnNavigationItemSelectedListener Curr " + getCurrentItem());
                    item.setChecked(true);
                    break;
                case R.id.action_market:
                    // The flag has to be set before setCurrentItem, while getCurrentItem still
                    // reports the tab being left.
                    if (getCurrentItem() == TRADE_POS) {
                        open_same_pair_market = true;
                    } else {
                        open_same_pair_market = false;
                    }
                    Log.e("Testing", "in OnNavigationItemSelectedListener Pre " + getCurrentItem());
                    setCurrentItem(HomeConst.MARKET_POS);
                    Log.e("Testing", "in OnNavigationItemSelectedListener Curr " + getCurrentItem());
                    item.setChecked(true);
                    break;
                case R.id.action_order:
                    if (getCurrentItem() == TRADE_POS) {
                        open_current_pair = true;
                    } else {
                        open_current_pair = false;
                    }
                    Log.e("Testing", "in OnNavigationItemSelectedListener Pre " + getCurrentItem());
                    setCurrentItem(HomeConst.ORDER_POS);
                    Log.e("Testing", "in OnNavigationItemSelectedListener Curr " + getCurrentItem());
                    item.setChecked(true);
                    break;
                case R.id.action_trade:
                    // Opening the trade tab directly clears both flags, so a flag can only become
                    // true on a move from trade to market or orders.
                    open_current_pair = false;
                    open_same_pair_market = false;
                    Log.e("Testing", "in OnNavigationItemSelectedListener Pre " + getCurrentItem());
                    setCurrentItem(HomeConst.TRADE_POS);
                    Log.e("Testing", "in OnNavigationItemSelectedListener Curr " + getCurrentItem());
                    item.setChecked(true);
                    break;
                case R.id.action_wallet:
                    Log.e("Testing", "in OnNavigationItemSelectedListener Pre " + getCurrentItem());
                    setCurrentItem(HomeConst.WALLET_POS);
                    Log.e("Testing", "in OnNavigationItemSelectedListener Curr " + getCurrentItem());
                    item.setChecked(true);
                    break;
            }
            return false;
        }
    };

    /**
     * Maps a page index to a new tab fragment with the same HomeConst numbering as setCurrentItem;
     * any index outside 1 to 4 gives the info fragment.
     */
    static class HomePagerAdapter extends FragmentStatePagerAdapter {
        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case MARKET_POS:
                    Log.e("Testing", "in getItem " + position + " MarketFragment.newInstance() ");
                    return MarketFragment.newInstance();
                case TRADE_POS:
                    Log.e("Testing", "in getItem " + position + " TradesFragment.newInstance() ");
                    return TradesFragment.newInstance();
                case ORDER_POS:
                    Log.e("Testing", "in getItem " + position + " OrdersFragment.newInstance() ");
                    return OrdersFragment.newInstance();
                case WALLET_POS:
                    Log.e("Testing", "in getItem " + position + " WalletFragment.newInstance() ");
                    return WalletFragment.newInstance();
                case INFO_POS:
                default:
                    Log.e("Testing", "in getItem " + position + " AccountFragment.newInstance() ");
                    return InfoFragment.newInstance();
            }

        }

        @Override
        public int getCount() {
            // ENDING is the last index, so the count is 4 + 1 = 5 pages.
            return ENDING + 1;
        }
    }

    /**
     * Without cached user details or a username, it fetches them, and that fetch calls back here.
     * With a username, it saves the username and, if a Firebase token is stored, writes it under
     * the key token to Firestore document tokens/<username>, replacing that document's fields.
     */
    private void displayFirebaseRegId() {

        if (UserDetailsData.getCacheData() == null) {
            callUserDetailsAPI();
        } else {
            String username = UserDetailsData.getCacheData().getUsername();
            String firebaseToken = securePreference.getFirebaseToken();
            if (username == null) {
                callUserDetailsAPI();
            } else {
                securePreference.setUsername(username);
                if (firebaseToken != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("token", firebaseToken);
                    FirebaseFirestore.getInstance()
                            .collection("tokens")
                            .document(username)
                            .set(map);
                }

            }
        }

    }


    /**
     * Sends the stored user token as "JWT <token>". A successful response caches the body and goes
     * back through displayFirebaseRegId. A failure, or an exception while handling the response,
     * also goes back there, which requests again while no username is cached.
     */
    private void callUserDetailsAPI() {

        SecurePreference securePreference = new SecurePreference(getApplicationContext());
        String token = "JWT " + securePreference.getUserToken();
        Call<UserDetailsData> callDashboardUser = API.callType().userDetailsData(token);
        callDashboardUser.enqueue(new Callback<UserDetailsData>() {
            @Override
            public void onResponse(@NonNull Call<UserDetailsData> call, @NonNull Response<UserDetailsData> response) {
                try {
                    // The body is cached even for an unsuccessful response, where Retrofit gives a
                    // null body.
                    UserDetailsData.setCacheData(response.body());
                    if (response.isSuccessful()) {
                        UserDetailsData.setCacheData(response.body());
                        displayFirebaseRegId();
                        HomeActivity.this.securePreference.setUsername(response.body().getUsername());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Something Wants Wrong");
                    displayFirebaseRegId();
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserDetailsData> call, @NonNull Throwable t) {
                Log.e(TAG, "AA1" + call.request().toString());
                Log.e(TAG, "onFailure " + t.toString());
                displayFirebaseRegId();
            }
        });
    }


}
