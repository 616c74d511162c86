/*
 * Shows the user's wallet balances as a list under one header row that holds the KRB, BTC and UAH
 * totals and a switch that hides zero balances. A cached list from WalletData is shown at once
 * when there is one. callAPIs then fetches fresh balances over Retrofit when the view becomes
 * visible through setUserVisibleHint, on pull-to-refresh, or when a fetch was left pending before
 * the view existed. A successful reply replaces walletData, is cached and sorted; calSetValues
 * then sums the totals and hideZroBalance picks which list the adapter shows. The fragment and its
 * inner adapter share walletData, the three totals and the hide preference.
 */
package com.zallazo.app.home.fragments.wallet;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.R;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.GenericAdapter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainWalletFragment extends HomeBaseFragment {

    /**
     * Its spinner is turned on by setUserVisibleHint and turned off after each reply, after each
     * failure, and in calSetValues.
     */
    public SwipeRefreshLayout swipeLayout;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    WalletAdapter adapter;
    Toolbar toolbar;
    PrimePreference primePreference;

    View progressView;

    /**
     * The full list, as fetched or cached; the adapter may show a filtered list built from it
     * instead, see hideZroBalance.
     */
    List<WalletData> walletData;


    /**
     * Reused by callAPIs until it has been executed; onStopParent cancels it.
     */
    Call<List<WalletData>> walletCall = null;
    SecurePreference secure;

    /**
     * Read from the "visible" argument in onCreate; when true, onCreateView starts a fetch as soon
     * as the view exists.
     */
    boolean pendingVisibleFromParent;
    /**
     * Set by a successful reply and cleared by setAdapter and calSetValues, so each reply runs
     * calSetValues at most once.
     */
    boolean walletComplete = false;

    /**
     * Totals drawn by the header row; the adapter constructor seeds them from WalletData's stored
     * totals and calSetValues replaces them.
     */
    BigDecimal krbTotal = BigDecimal.ZERO;
    BigDecimal btcTotal = BigDecimal.ZERO;
    BigDecimal uahTotal = BigDecimal.ZERO;


    public static HomeBaseFragment newInstance(){
        Log.e("Instance","MainAccountFragment newInstance");
        return new MainWalletFragment();
    }

    private String TAG = getClass().getSimpleName();
    /**
     * Set when setUserVisibleHint(true) arrives before the view and toolbar exist, so onCreateView
     * can start the delayed fetch.
     */
    private boolean pendingCall = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // A missing key gives false, so this flag then starts no fetch.
            pendingVisibleFromParent = args.getBoolean("visible", false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_wallet_main, container, false);
        toolbar = view.findViewById(R.id.wallet_toolbar);
        getAct().setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.wallet);

        primePreference = new PrimePreference(getContext());
        secure = new SecurePreference(getCont().getApplicationContext());


        progressView = view.findViewById(R.id.progressView);


        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callAPIs();
            }
        });

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // A cached list is shown at once and hides the progress view; with no cache, an empty list
        // is shown until the first reply.
        walletData = WalletData.getCache();
        if(walletData == null) {
            walletData = new ArrayList<>();

        }else {

            progressView.setVisibility(View.GONE);
            Collections.sort(walletData, new WalletData.SortByCurrency());

        }

        recyclerView = (RecyclerView) view.findViewById(R.id.wallet_recycler_view);
        layoutManager = new LinearLayoutManager(getAct());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        // Passes the stored totals so the header can show them before any reply; if any of the
        // three is null, the current totals stay.
        adapter = new WalletAdapter(getCont(), walletData,WalletData.getBtc(),WalletData.getKrb(),WalletData.getUah());
        recyclerView.setAdapter(adapter);
        // A cached list follows the saved hide choice too.
        hideZroBalance();


        // Covers a visibility hint that came before the view existed, and the "visible" argument.
        if(pendingCall || pendingVisibleFromParent) {
            callAPIs();
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts a fetch if getView returns the view at this point; otherwise it leaves
        // pendingCall set.
        setUserVisibleHint(true);

    }


    /**
     * Builds a balance request authorised with "JWT " plus the stored user token and enqueues it,
     * so a newly built request uses the token as read at that moment.
     */
    private void callAPIs() {
        Log.e(TAG,"callAPIs start");



        // A Retrofit call can only run once, so create a fresh one when needed
        if(walletCall == null || walletCall.isExecuted()) {
            Log.e(TAG,"callAPIs in walletCall != null");
            walletCall = API.callType().userBalance("JWT "+secure.getUserToken());
        }

        callWalletAPI();

    }


    private void callWalletAPI() {
        walletCall.enqueue(new Callback<List<WalletData>>() {
            @Override
            public void onResponse(@NonNull Call<List<WalletData>> call, @NonNull Response<List<WalletData>> response) {
                try {
                    Log.e(TAG, "callWalletAPI() " + response.isSuccessful());
                    // An unsuccessful status leaves the shown list and totals as they were.
                    if (response.isSuccessful()) {
                        WalletData.setCache(response.body());
                        walletData = response.body();
                        walletComplete = true;
                        // Sorted with the same comparator as a cached list in onCreateView, so
                        // both paths show the same order.
                        Collections.sort(walletData, new WalletData.SortByCurrency());
                        setAdapter();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callWalletAPI() 06 " + e.getMessage());
                }
                // An error answer stops the pull-to-refresh spinner and the progress view too.
                swipeLayout.setRefreshing(false);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<List<WalletData>> call, @NonNull Throwable t) {
                Log.e(TAG, "onFailure --> onFailure callWalletAPI() 08" + t.getMessage() + " " + t.toString());
                swipeLayout.setRefreshing(false);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs calSetValues only when walletComplete is set, then clears the flag so a later call
     * without a new reply does nothing.
     */
    private void setAdapter() {
        Log.e(TAG, "setAdapter start");
        if ( walletComplete) {
            walletComplete = false;
            Log.e(TAG, "setAdapter marketComplete && walletComplete");
            calSetValues();
            try {
                Log.e(TAG, "setAdapter marketComplete && walletComplete  try");
                progressView.setVisibility(View.GONE);

            } catch (Exception e){
                Log.e(TAG, "onFailure Exception swipeLayout turn off " + e.getMessage());
            }

        }
    }


    /**
     * Sums the KRB, BTC and UAH values of every item in the full list, hidden zero items included.
     * It stores the totals in WalletData and in the fields the header reads, then refreshes the
     * adapter. For example, two items worth 0.5 and 0.25 BTC give a BTC total of 0.75.
     */
    private void calSetValues() {
        Log.e(TAG, "calSetValues inside ");


        BigDecimal totalBtc = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalKrb = new BigDecimal(BigInteger.ZERO);
        BigDecimal totalUah = new BigDecimal(BigInteger.ZERO);

        for (int i = 0; i < walletData.size(); i++) {
            WalletData walletItem = walletData.get(i);
            totalKrb = totalKrb.add(new BigDecimal(walletItem.getInKrb()));
            totalBtc = totalBtc.add(new BigDecimal(walletItem.getInBtc()));
            totalUah = totalUah.add(new BigDecimal(walletItem.getInGrn()));

        }

        // Arguments go in BTC, KRB, UAH order.
        WalletData.setBKU(totalBtc,totalKrb,totalUah);

        btcTotal = totalBtc;
        krbTotal = totalKrb;
        uahTotal = totalUah;

        Log.e(TAG,"Values BTC "+ totalBtc + " "+ btcTotal);
        Log.e(TAG,"Values KRB "+ totalKrb + " "+ krbTotal);
        Log.e(TAG,"Values UAH "+ totalUah + " "+ uahTotal);

        // The full list is set here, then hideZroBalance may swap it for the filtered one, so the
        // hide choice still holds after each reply.
        adapter.dataList = walletData;
        adapter.notifyDataSetChanged();

        walletComplete = false;
        hideZroBalance();

        try {
            Log.e(TAG, "setAdapter marketComplete && walletComplete  try");
            swipeLayout.setRefreshing(false);
            progressView.setVisibility(View.GONE);

        } catch (Exception e){
            Log.e(TAG, "onFailure Exception swipeLayout turn off " + e.getMessage());
        }
    }







    /**
     * Picks what the adapter shows from the hide preference. When it is on, only items whose
     * balance compares unequal to zero are kept, so 0.000 is dropped while any positive or
     * negative balance stays; when it is off, the full walletData list is shown. It reads adapter
     * and primePreference, so it must run only after onCreateView has set both.
     */
    private void hideZroBalance() {

        Log.e(TAG,"hideZroBalance notZeroWalletList inside ");
            boolean isWalletHidden = primePreference.getHideZeroBalanceValue();
            List<WalletData> notZeroWalletList = new ArrayList<>();

            for (WalletData walletAces : walletData) {
                Log.e(TAG,"notZeroWalletList 1 " + isWalletHidden + " " + walletAces.getCurrency().getSystemName() + " " + walletAces.getBalance() + " " + (isWalletHidden &&
                        walletAces.getBalance().compareTo(BigDecimal.ZERO) != 0));
                if (isWalletHidden && walletAces.getBalance().compareTo(BigDecimal.ZERO) != 0) {
                    Log.e(TAG,"notZeroWalletList " + walletAces.getBalance());
                    notZeroWalletList.add(walletAces);
                }
            }


            Log.e(TAG,"notZeroWalletList " + notZeroWalletList.size());


            if (isWalletHidden) {
                adapter.dataList = notZeroWalletList;
            } else {
                adapter.dataList = walletData;
            }

            adapter.notifyDataSetChanged();
   }


    /**
     * Only a true hint fetches; a false hint, as sent by onStop, just reaches super.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG,TAG + " setUserVisibleHint " + isVisibleToUser);
        if(isVisibleToUser) {
            // Without a view or toolbar, the fetch is left as pendingCall for onCreateView.
            if (getView() != null && toolbar != null) {
                toolbar.setTitle(R.string.wallet);
                swipeLayout.setRefreshing(true);
                callAPIs();
                pendingCall = false;
            } else{
                pendingCall = true;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStop() {
        setUserVisibleHint(false);
        Log.e(TAG,TAG + " onStop ");

        super.onStop();
    }



    @Override
    public void onBackPressed() {
        Log.e(TAG,"Exception ->> onBackPressed");

        try {
            // Back on the order tab returns to the info tab. On other tabs it does nothing here.
            if (getAct() != null && getCont().getCurrentItem() == HomeConst.ORDER_POS) {
                getCont().setCurrentItem(HomeConst.INFO_POS);
            }
        }catch (Exception err){
            Log.e(TAG,"Exception ->> onBackPressed" + err.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the balance call in flight when the parent stops. If walletCall is still null, the
     * cancel throws, onPause is skipped and the error is only logged; super.onStopParent runs
     * either way.
     */
    @Override
    public void onStopParent() {
        try {
           walletCall.cancel();
            onPause();
        }catch (Exception err){
            Log.e(TAG,"Exception ->> onBackPressed" + err.getMessage());
        }
        super.onStopParent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Lists walletData behind one header row: position 0 is the header and position n shows
     * dataList item n-1.
     */
    class WalletAdapter extends GenericAdapter<WalletData> {

        // Set when the switch is touched, so only user changes are handled
        boolean isTouchedHide = false;

        /**
         * Leaves the fragment's totals as they are.
         */
        WalletAdapter(Context context, List<WalletData> dataList) {
            super(context, dataList);
        }

        WalletAdapter(Context context, List<WalletData> dataList, BigDecimal btc, BigDecimal krb, BigDecimal uah) {
            super(context, dataList);

            // All three stored totals must be present; otherwise the fragment keeps its current
            // totals.
            if(btc != null && krb != null && uah != null) {
                Log.e(TAG,"ValuesAA != null " + btc + " " + krb + " " + uah);

                btcTotal = btc;
                krbTotal = krb;
                uahTotal = uah;

                Log.e(TAG,"ValuesAA != null " + btcTotal + " " + krbTotal + " " + uahTotal);
            }

            Log.e(TAG,"ValuesAA getBTC  " + btcTotal);
            Log.e(TAG,"ValuesAA getKRB  " + krbTotal);
            Log.e(TAG,"ValuesAA getUAH  " + uahTotal);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                return new WalletHeaderVH(inflater.inflate(R.layout.view_wallet_list_header, parent, false));
            } else {
                return new WalletItemVH(inflater.inflate(R.layout.view_wallet_list_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.e("Adapter", " onBindViewHolder " + position);
            if (holder.getItemViewType() == 0) {
                WalletItemVH vh = (WalletItemVH) holder;
                // Minus one skips the header row at position 0.
                WalletData curr = (dataList).get(position - 1);
                String symbol = curr.getCurrency().getAbbreviation();
                BigDecimal inOrders = curr.getInOrders();
                BigDecimal inAuctions = curr.getInAuctions();
                // At least one integer digit and three to eight decimals: 1.5 shows as 1.500 and
                // 0.123456789 as 0.12345679.
                DecimalFormat dc = new DecimalFormat("#0.000#####");

                vh.currency.setText(symbol);
                setOrders(vh.inOrders, dc.format(inOrders));
                setAuctions(vh.inAuctions, dc.format(inAuctions));
                vh.actBal.setText(dc.format(curr.getBalance()));
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen item goes to setWalletSpecific before the currency screen
                        // replaces the wallet frame, and the bottom navigation is then hidden; the
                        // cast needs the adapter's context to be a HomeActivity.
                        FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                        getCont().setWalletSpecific( 1, curr);
                        transaction.replace(R.id.wallet_frame, CurrencyFragment.newInstance());
                        transaction.commit();

                        ((HomeActivity) context).getBottomNavigationView().setVisibility(View.GONE);
                    }
                });

            } else {
                WalletHeaderVH vh = (WalletHeaderVH) holder;

                Log.e(TAG,"Values getBTC  " + btcTotal);
                Log.e(TAG,"Values getKRB  " + krbTotal);
                Log.e(TAG,"Values getUAH  " + uahTotal);


                // toPlainString avoids exponent notation, so a total of 1E-8 shows as 0.00000001.
                vh.balKRB.setText(context.getString(R.string.krb_value, krbTotal.toPlainString()));
                vh.balBTC.setText(context.getString(R.string.btc_value, btcTotal.toPlainString()));
                vh.balUAH.setText(context.getString(R.string.uah_value, uahTotal.toPlainString()));
                vh.titleMess.setText(R.string.your_total_balance);
                Log.e(TAG,"in the On Item View");

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG,"Clicken On e On Item View");
                    }
                });

                // Set from the saved choice on each bind; isTouchedHide is false at that point, so
                // a listener left on a recycled holder saves nothing.
                vh.hide_head.setChecked(primePreference.getHideZeroBalanceValue());

                vh.hide_head.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Returning false lets the switch still handle the touch and toggle.
                        isTouchedHide = true;
                        return false;
                    }
                });

                vh.hide_head.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only a change that follows a touch is saved and applied; clearing the
                        // flag makes the next programmatic change be ignored.
                        if(isTouchedHide) {

                            isTouchedHide = false;

                            primePreference.setHideZeroBalanceValue(isChecked);
                            hideZroBalance();
                        }
                    }
                });
            }

        }

        private void setOrders(TextView orders, String balance) {
            orders.setText(context.getString(R.string.in_orders_value, balance));

        }

        private void setAuctions(TextView auctions, String balance) {
            auctions.setText(getString(R.string.in_auctions_value, balance));

        }

        @Override
        public int getItemCount() {
            // Plus one for the header, so an empty list still shows the header with its totals and
            // switch.
            return dataList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 is the header row, 0 a wallet item
            if (position == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        class WalletItemVH extends ItemViewHolder {


            TextView currency = findById(R.id.currency);
            TextView inOrders = findById(R.id.in_orders);
            TextView inAuctions = findById(R.id.in_auctions);
            TextView actBal = findById(R.id.active_balance);

            WalletItemVH(View itemView) {
                super(itemView);
            }
        }

        /**
         * hide_head is the hide-zero-balance switch wired up in onBindViewHolder.
         */
        class WalletHeaderVH extends HeaderViewHolder {

            TextView titleMess = findById(R.id.title_mess);
            TextView balKRB = findById(R.id.balKRB);
            TextView balBTC = findById(R.id.balBTC);
            TextView balUAH = findById(R.id.balUAH);
            Switch hide_head = findById(R.id.hide_head);

            WalletHeaderVH(View itemView) {
                super(itemView);
            }
        }
    }
}
