/*
 * Runs a trading screen for one chosen currency pair, with a buy form, a sell form, live order
 * book lists for both sides, the last price and recent trades. REST calls through API load
 * tickers, wallet balances, order books, trade history and open orders. Once tickers and wallet
 * have both loaded, setNext fills the price and available-balance fields. Four OkHttp sockets
 * share one Request, each subscribing to its own channel, and every text message reaches onUpdate
 * on the main thread, which patches the lists according to the message type.
 * setUserVisibleHint(false) closes every socket, and setUserVisibleHint(true) reloads the data and
 * reopens them.
 */
package com.zallazo.app.home.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.PairNameActivity;
import com.zallazo.app.R;
import com.zallazo.app.data.Buying;
import com.zallazo.app.data.NewOrderData;
import com.zallazo.app.data.OpenOrderData;
import com.zallazo.app.data.OpenOrderResultList;
import com.zallazo.app.data.OrderBookData;
import com.zallazo.app.data.OrderHistoryData;
import com.zallazo.app.data.Result;
import com.zallazo.app.data.Selling;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.TradeBodySend;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.fragments.market.PairFragment;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;
import com.zallazo.app.support.GenericAdapter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All screen state lives in fields shared by the listeners, adapters and socket callbacks.
 * Retrofit callbacks and socket messages both reach these fields on the main thread, because the
 * socket listener posts each message to the main looper, so no locking is used.
 */
public class TradesFragment extends HomeBaseFragment {

    /**
     * The log tag comes from the runtime class, so a subclass would log under its own name rather
     * than this one.
     */
    private String TAG = getClass().getSimpleName();


    /**
     * pendingCall starts true so the first onCreateView starts the loads itself.
     * setUserVisibleHint(true) clears it once it has reloaded with a view, and onStop clears it
     * too. stopCall is true while the fragment is hidden and tells onResume to reload.
     * walletComplete and marketComplete record which of the two loads in callAPIs have succeeded.
     */
    public boolean pendingCall = true,
            stopCall = false,
            walletComplete = false,
            marketComplete = false;
    /**
     * Last wallet response body. setNext looks up the base and quote currency balances in it by
     * abbreviation.
     */
    public List<WalletData> walletData;
    /**
     * Ticker list that setNext scans for the chosen pair's last price. It is refreshed from
     * TickersData's cache before each callAPIs run and after each ticker load.
     */
    public List<TickersData> tickersData;
    /**
     * Null until the first callAPIs, which replaces it with a new call whenever the current one
     * has been executed.
     */
    Call<List<WalletData>> walletCall = null;
    /**
     * Created with the field so callAPIs always has a call to test. It is swapped for a new call
     * once executed or cancelled, because a call can run only once.
     */
    Call<List<TickersData>> marketCall = API.callType().tickersData();
    View view, viewLT, progressView;
    BottomSheetBehavior sheetBehavior;
    LinearLayout layoutBottomSheet;
    RecyclerView order_history_r_v, orderBookRvBuy, orderBookRvSell;
    OrderHistoryAdapter orderHistoryAdapter;
    /**
     * Built once in onCreateView and reused by every socket this class opens. The sockets differ
     * only in the channel named in the first message each one sends.
     */
    Request request;
    /**
     * Holds whichever listener callOHWebSocket or callUserOrderWebSocket created last. The order
     * book and ticker sockets keep their listeners in a local variable instead.
     */
    WebSocketListener listener;
    /**
     * Holds one entry, so both order type spinners can only show position 0, the limit order.
     */
    String[] userOrderTypeList;
    Spinner userOrderTypeSpin, userOrderTypeSpinSell, pairNameChooseSpin;
    ArrayAdapter<String> userOrderTypeAdapter, pairNameChooseAdapter;
    /**
     * last, avBl and avBlSell start at zero. setNext overwrites them only when it finds a matching
     * ticker or wallet entry, so with no match they keep the previous pair's values.
     */
    BigDecimal last = BigDecimal.ZERO, avBl = BigDecimal.ZERO, avBlSell = BigDecimal.ZERO;
    ProgressDialog progressDialog;
    /**
     * Single-slot array behind the pair spinner. setUserVisibleHint writes the new pair into slot
     * 0 in place and then notifies the adapter.
     */
    String[] pairsName;
    /**
     * True while the pair picker is open, so repeated touches do not start it twice.
     * updatePairTouch sets it back.
     */
    boolean pairTouch;

    /**
     * One re-entry guard per side. Each watcher writes into another field of its form, which fires
     * that field's watcher. While the guard is set, every watcher on that side skips its
     * recalculation, so one edit causes one write and no loop. Example: typing in loPrice sets the
     * guard and writes toTotal, and toTotal's watcher then leaves loAmount alone.
     */
    boolean inAfterChangeBuy = false, inAfterChangeSell = false;
    /**
     * Cleared when the keyboard state changes and set when a sell row gets its depth bar. Only log
     * lines read it.
     */
    boolean colorSetOk = false;
    /**
     * Filled by the buy scroll listener each time it runs.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItemPosition, lastVisibleItem;

    /**
     * Measures how many buy rows fit. The lists cannot scroll, but RecyclerView also calls
     * onScrolled with zero deltas after a layout pass that changes the visible range, so this runs
     * after each relayout. The count feeds getItemCount, which trims the list to the rows that
     * fit.
     */
    private RecyclerView.OnScrollListener onScrollListenerBuy = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleItemCount = orderBookRvBuy.getLayoutManager().getChildCount();
            totalItemCount = orderBookRvBuy.getLayoutManager().getItemCount();
            firstVisibleItemPosition = ((LinearLayoutManager) orderBookRvBuy.getLayoutManager()).findFirstVisibleItemPosition();
            lastVisibleItem = firstVisibleItemPosition + visibleItemCount;
            LinearLayoutManager layoutManager = (LinearLayoutManager) orderBookRvBuy.getLayoutManager();
            Log.e(TAG, "Visible item1 fisrt " + layoutManager.findFirstVisibleItemPosition() + " last " + layoutManager.findLastVisibleItemPosition());
            Log.e(TAG, "Visible item2 fisrt " + layoutManager.findFirstVisibleItemPosition() + " last " + layoutManager.findLastCompletelyVisibleItemPosition());
            // The index of the last fully visible row plus one gives the number of rows that fit:
            // a last fully visible index of 7 gives 8. With no fully visible row the index is -1
            // and the count 0, which the adapters treat as not yet measured.
            orgBuyRVVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition() + 1;
            // The first measurement, taken in whatever keyboard state applies, becomes the default
            // size. Math.max keeps a larger value that the sell listener may already have stored.
            if (!onceDefMaxBuy) {
                onceDefMaxBuy = true;
                defMaxBuyRVVisibleItem = Math.max(orgBuyRVVisibleItem, defMaxBuyRVVisibleItem);
            }
            // The first measurement taken with the keyboard open becomes the smaller default that
            // the buy adapter accepts in that state. Neither once flag is cleared anywhere in this
            // class, so each default is taken once per instance.
            if (!onceDefMinBuy && isKeyboardOpen) {
                onceDefMinBuy = true;
                defMinBuyRVVisibleItem = Math.max(orgBuyRVVisibleItem, defMinBuyRVVisibleItem);
            }
        }
    };

    /**
     * Same measurement for the sell list. It also raises the buy count to the sell count, so the
     * buy side is never trimmed to fewer rows than the sell side fits.
     */
    private RecyclerView.OnScrollListener onScrollListenerSell = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) orderBookRvSell.getLayoutManager();
            orgSellRVVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();
            // The count used is the last fully visible index plus one, e.g. index 5 gives 6 rows.
            orgSellRVVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition() + 1;
            // Example: a buy measurement of 6 and a sell measurement of 8 give the buy side 8 as
            // well. The buy adapter reads this on its next getItemCount.
            orgBuyRVVisibleItem = Math.max(orgBuyRVVisibleItem, orgSellRVVisibleItem);
            // The first sell measurement also seeds both default maximums, and Math.max keeps any
            // larger value already stored.
            if (!onceDefMaxSell) {
                onceDefMaxSell = true;
                defMaxSellRVVisibleItem = Math.max(orgSellRVVisibleItem, defMaxSellRVVisibleItem);
                defMaxBuyRVVisibleItem = Math.max(orgBuyRVVisibleItem, defMaxBuyRVVisibleItem);
            }
            // The first sell measurement taken with the keyboard open seeds both keyboard-open
            // defaults in the same way.
            if (!onceDefMinSell && isKeyboardOpen) {
                onceDefMinSell = true;
                defMinSellRVVisibleItem = Math.max(orgSellRVVisibleItem, defMinSellRVVisibleItem);
                defMinBuyRVVisibleItem = Math.max(orgBuyRVVisibleItem, defMinBuyRVVisibleItem);
            }
        }
    };

    /**
     * Fragments are recreated through a public no-argument constructor, so setup is left to
     * newInstance and the lifecycle methods. This constructor only logs.
     */
    public TradesFragment() {
        Log.e(TAG, TAG + "()");
    }

    /**
     * Resets the buy and sell submit buttons to their labels and colors. It acts only while both
     * buttons are attached to a window, so calls made before the view is inflated or after it is
     * detached do nothing.
     */
    public void updateLoDone(int whichTab) {
        if (toDone != null && toDone.isAttachedToWindow() && toDoneSell != null && toDoneSell.isAttachedToWindow()) {
            toDone.setText(getString(R.string.buy));
            toDone.setBackgroundColor(getResources().getColor(R.color.colorBuyBack));
            toDoneSell.setText(getString(R.string.sell));
            toDoneSell.setBackgroundColor(getResources().getColor(R.color.colorSellBack));
        }
    }

    /**
     * Takes no arguments and stores none in the fragment. The chosen pair and side are read from
     * RQPreference at runtime.
     */
    public static TradesFragment newInstance() {
        Log.e("Instance", "TradesFragment newInstance");
        TradesFragment fragment = new TradesFragment();
        return fragment;
    }

    /**
     * secure supplies the user token for the wallet call. preference holds the chosen pair, side,
     * order type and button percentages that most methods read.
     */
    SecurePreference secure;
    RQPreference preference;

    TabLayout buySellTabLayout;

    Toolbar trade_toolbar;
    ImageView trade_toolbarIcon;

    /**
     * Inflates the layout, binds every view and listener and, when pendingCall is set, starts the
     * ticker, wallet and order book loads. The order of the steps matters: fields are found before
     * setUpPRAM and the watchers use them, and the tab listener is added before the saved side is
     * selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onCreateView");
        // Created first because nearly every later step reads the chosen pair or a saved choice
        // from it.
        preference = new RQPreference(getCont().getApplicationContext());
        // Stored in a static field that all instances share. Only the log line in updatePosSell
        // reads it.
        peekHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.trade_b_s_peek_height), getResources().getDisplayMetrics());
        view = inflater.inflate(R.layout.fragment_trade2, container, false);
        // The whole setup sits in one try block. An exception partway through, such as a pair name
        // without a slash, leaves the later listeners unset, but the inflated view is still
        // returned.
        try {
            // Every socket opened later, whatever its channel, connects with this one Request.
            request = new Request.Builder().url(API.socketUrl("wss://trade-stream.example/ws/public/v1/stream/")).build();

            layoutBottomSheet = view.findViewById(R.id.bottom_sheet);
            // Tapping the sheet toggles it between expanded and collapsed. The listener reads
            // sheetBehavior, which is assigned just below and is set by the time any tap arrives.
            layoutBottomSheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
            sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);
            // The sheet is not hideable, so it moves only between collapsed and expanded, and the
            // STATE_HIDDEN case below only logs.
            sheetBehavior.setHideable(false);

            marketTrades = view.findViewById(R.id.market_trades);

            loDecPrice = view.findViewById(R.id.lo_dec_price);
            loDecAmount = view.findViewById(R.id.lo_dec_amount);
            loIncPrice = view.findViewById(R.id.lo_inc_price);
            loIncAmount = view.findViewById(R.id.lo_inc_amount);

            loDecPriceSell = view.findViewById(R.id.lo_dec_price_sell);
            loDecAmountSell = view.findViewById(R.id.lo_dec_amount_sell);
            loIncPriceSell = view.findViewById(R.id.lo_inc_price_sell);
            loIncAmountSell = view.findViewById(R.id.lo_inc_amount_sell);

            loDecPrice = view.findViewById(R.id.lo_dec_price);
            loDecAmount = view.findViewById(R.id.lo_dec_amount);
            loIncPrice = view.findViewById(R.id.lo_inc_price);
            loIncAmount = view.findViewById(R.id.lo_inc_amount);

            loPrice = view.findViewById(R.id.lo_price);
            loAmount = view.findViewById(R.id.lo_amount);

            loPriceSell = view.findViewById(R.id.lo_price_sell);
            loAmountSell = view.findViewById(R.id.lo_amount_sell);

            to25 = view.findViewById(R.id.lo_25);
            to25Sell = view.findViewById(R.id.lo_25_sell);
            to50 = view.findViewById(R.id.lo_50);
            to50Sell = view.findViewById(R.id.lo_50_sell);
            to75 = view.findViewById(R.id.lo_75);
            to75Sell = view.findViewById(R.id.lo_75_sell);
            to100 = view.findViewById(R.id.lo_100);
            to100Sell = view.findViewById(R.id.lo_100_sell);
            toDone = view.findViewById(R.id.lo_done);
            toDoneSell = view.findViewById(R.id.lo_done_sell);
            toAvbl = view.findViewById(R.id.lo_avbl);
            toAvblSell = view.findViewById(R.id.lo_avbl_sell);
            toTotal = view.findViewById(R.id.lo_total);
            toTotalSell = view.findViewById(R.id.lo_total_sell);
            avl_curr = view.findViewById(R.id.avl_curr);
            avl_curr_sell = view.findViewById(R.id.avl_curr_sell);

            // The labels and the calculations use the stored values, keyed by the nominal 25, 50,
            // 75 and 100. If the preference returns 20 for key 25, the first button shows 20% and
            // takes 20% of the balance.
            to25Val = preference.getButtonPercentage(25);
            to50Val = preference.getButtonPercentage(50);
            to75Val = preference.getButtonPercentage(75);
            to100Val = preference.getButtonPercentage(100);

            to25.setText(to25Val + "%");
            to25Sell.setText(to25Val + "%");

            to50.setText(to50Val + "%");
            to50Sell.setText(to50Val + "%");

            to75.setText(to75Val + "%");
            to75Sell.setText(to75Val + "%");

            to100.setText(to100Val + "%");
            to100Sell.setText(to100Val + "%");

            // Saves the current pair through a second RQPreference instance, replaces the home
            // frame with PairFragment and hides the bottom navigation.
            view.findViewById(R.id.open_chart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RQPreference preference2 = new RQPreference(getCont().getApplicationContext());
                    preference2.setChoosePairName(preference.getChoosePairName(), preference.getChoosePairID());
                    FragmentTransaction transaction = getCont().homeFManager.beginTransaction();
                    transaction.replace(R.id.home_frame, PairFragment.newInstance());
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.GONE);
                }
            });

            // setCompoundDrawablesRelative draws the drawables within their own bounds, so both
            // arrows get 35 by 35 pixel bounds before use.
            ic_up = getResources().getDrawable(R.drawable.ic_up_double_arrow);
            ic_up.setBounds(0, 0, 35, 35);
            ic_down = getResources().getDrawable(R.drawable.ic_down_double_arrow);
            ic_down.setBounds(0, 0, 35, 35);
            marketTrades.setCompoundDrawablesRelative(null, null, ic_up, null);

            // Keeps the arrow in step with the sheet: it points down while expanded and up while
            // collapsed. The other states only log.
            sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING: {
                            Log.e("SSSSSSSSSSS", "STATE_DRAGGING Sheet");
                            break;
                        }
                        case BottomSheetBehavior.STATE_SETTLING: {
                            Log.e("SSSSSSSSSSS", "STATE_SETTLING Sheet");
                            break;
                        }
                        case BottomSheetBehavior.STATE_EXPANDED: {
                            marketTrades.setCompoundDrawablesRelative(null, null, ic_down, null);
                            Log.e("SSSSSSSSSSS", "Close Sheet");
                            break;
                        }
                        case BottomSheetBehavior.STATE_COLLAPSED: {
                            marketTrades.setCompoundDrawablesRelative(null, null, ic_up, null);
                            Log.e("SSSSSSSSSSS", "Expand Sheet");
                            break;
                        }
                        case BottomSheetBehavior.STATE_HIDDEN: {
                            Log.e("SSSSSSSSSSS", "STATE_HIDDEN Sheet");

                            break;
                        }
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });

            // The sheet starts collapsed, and the up arrow for this state was already set above.
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);


            order_history_r_v = view.findViewById(R.id.order_history_rv);
            // keeps at most 30 entries, dropping the last one when full
            List<Result> orderHistoryList = new ArrayList<Result>() {
                @Override
                public boolean add(Result result) {
                    // Only these two add methods are capped. Other ways of adding to the list are
                    // not limited.
                    if (size() < 30) {
                        return super.add(result);
                    } else {
                        // When the list is full, the item at the last index goes first: add(0, r)
                        // on 30 items removes index 29 and then inserts, leaving 30.
                        remove(size() - 1);
                        return super.add(result);
                    }
                }

                @Override
                public void add(int index, Result result) {
                    if (size() < 30) {
                        super.add(index, result);
                    } else {
                        remove(size() - 1);
                        super.add(index, result);
                    }
                }
            };
            // The adapter starts with this capped list. Once callOrderHistoryAPI passes in the
            // cached results through changeData, the adapter holds that list instead, and onUpdate
            // trims it itself.
            orderHistoryAdapter = new OrderHistoryAdapter(getCont(), orderHistoryList);
            order_history_r_v.setAdapter(orderHistoryAdapter);

            userOrderTypeList = new String[]{getCont().getResources().getString(R.string.limit_order)};

            trade_toolbar = view.findViewById(R.id.trade_toolbar);
            // Set as the support action bar and then given an empty title, so only the layout's
            // own views show in it.
            getAct().setSupportActionBar(trade_toolbar);
            trade_toolbar.setTitle("");

            secure = new SecurePreference(getCont().getApplicationContext());

            // Both order buttons set open_current_pair before switching to the orders tab, so the
            // flag is already true when the tab changes.
            view.findViewById(R.id.openOrder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCont().open_current_pair = true;
                    getCont().setCurrentItem(HomeConst.ORDER_POS);
                }
            });
            view.findViewById(R.id.openOrderGo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCont().open_current_pair = true;
                    getCont().setCurrentItem(HomeConst.ORDER_POS);
                }
            });

            trade_toolbarIcon = view.findViewById(R.id.trade_toolbar_icon);
            buySellTabLayout = view.findViewById(R.id.buySellTabLayout);
            trade_toolbarIcon.setImageResource(R.drawable.ic_trade_buy);


            pairNameChooseSpin = view.findViewById(R.id.pairNameChoose_spin);
            userOrderTypeSpin = view.findViewById(R.id.userOrderType_spin);
            userOrderTypeSpinSell = view.findViewById(R.id.userOrderType_spin_sell);

            // Tints the pair spinner's background with the primary text color.
            pairNameChooseSpin.getBackground().setColorFilter(getResources().getColor(R.color.textColorPrimary), PorterDuff.Mode.SRC_ATOP);

            progressView = view.findViewById(R.id.progressView);

            // setUpPRAM writes avl_curr and avl_curr_sell, so it runs after those views are found
            // above. It also builds the order book lists that the socket handlers later update.
            setUpPRAM();

            // Runs only on the first creation. A non-empty ticker cache marks the market load as
            // done, so callAPIs then fetches only the wallet. With no cache, it fetches both.
            if (pendingCall) {
                tickersData = TickersData.getCache();
                if (tickersData != null && !tickersData.isEmpty()) {
                    marketComplete = true;
                    callAPIs();
                } else {
                    marketComplete = false;
                    callAPIs();
                }
            }


            // Each tab carries its side's label as a tag.
            buySellTabLayout.getTabAt(0).setTag(getString(R.string.buy));
            buySellTabLayout.getTabAt(1).setTag(getString(R.string.sell));

            // The spinner shows only the chosen pair. Choosing another pair goes through
            // PairNameActivity, which the touch listener below opens.
            pairsName = new String[1];
            pairsName[0] = preference.getChoosePairName();

            pairNameChooseAdapter = new ArrayAdapter<String>(getAct(), R.layout.view_spinner_dropdown_item, pairsName);
            pairNameChooseSpin.setAdapter(pairNameChooseAdapter);
            // length - 1 is 0, the only position.
            pairNameChooseSpin.setSelection(pairsName.length - 1);
            pairTouch = false;

            // Both order type spinners share one adapter over the single-entry list.
            userOrderTypeAdapter = new ArrayAdapter<String>(getAct(), R.layout.view_spinner_dropdown_item, userOrderTypeList);
            userOrderTypeSpin.setAdapter(userOrderTypeAdapter);
            // The selections are applied after the adapters are set, because a spinner can only
            // select a position that its adapter has.
            userOrderTypeSpin.setSelection(preference.getUserOrderType());
            userOrderTypeSpinSell.setAdapter(userOrderTypeAdapter);
            userOrderTypeSpinSell.setSelection(preference.getUserOrderType());
            // On a tab change, the side is saved, the submit buttons are reset,
            // updateOnButtonChange refills both forms and callAPIs runs again. When both loads are
            // already done, callAPIs just reruns setNext to refill the price and balances.
            buySellTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    if (tab.getPosition() != 1) {
                        trade_toolbarIcon.setImageResource(R.drawable.ic_trade_buy);
                        preference.setBuySellChoice(tab.getPosition());
                        updateLoDone(tab.getPosition());
                        updateOnButtonChange(0);
                        callAPIs();
                    } else {
                        trade_toolbarIcon.setImageResource(R.drawable.ic_trade_sell);
                        preference.setBuySellChoice(tab.getPosition());
                        updateLoDone(tab.getPosition());
                        updateOnButtonChange(1);
                        callAPIs();
                    }
                    trade_toolbarIcon.setColorFilter(ContextCompat.getColor(getCont(), R.color.textColorPrimary));
                    Log.e(TAG, "buySellTabLayout -->> addOnTabSelectedListener " + tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The listener is already in place before this select, so restoring the sell tab runs
            // it. Tab 0 is the selected tab by default, so selecting it counts as a reselection,
            // and onTabReselected does nothing.
            if (preference.getBuySellChoice() != 1) {// 1 -->> sell
                trade_toolbarIcon.setImageResource(R.drawable.ic_trade_buy);
                buySellTabLayout.getTabAt(0).select();
            } else {
                trade_toolbarIcon.setImageResource(R.drawable.ic_trade_sell);
                buySellTabLayout.getTabAt(1).select();
            }

            trade_toolbarIcon.setColorFilter(ContextCompat.getColor(getCont(), R.color.textColorPrimary));

            // Returning true consumes every touch, so the spinner's own dropdown never opens. The
            // touch instead opens the pair picker, once until it returns: HomeActivity clears
            // pairTouch on its result.
            pairNameChooseSpin.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!pairTouch) {
                        pairTouch = true;
                        getCont().startActivityForResult(new Intent(getCont(), PairNameActivity.class), 99);
                    }
                    return true;
                }
            });

            // Stored as 0, the limit order. setNext and the order book row taps fill the form
            // fields only when the stored type is 0.
            preference.setUserOrderType(0);


            // Sets the initial labels and colors, the same ones updateLoDone sets.
            toDoneSell.setText(getString(R.string.sell));
            toDoneSell.setBackgroundColor(getResources().getColor(R.color.colorSellBack));
            toDone.setText(getString(R.string.buy));
            toDone.setBackgroundColor(getResources().getColor(R.color.colorBuyBack));

            // The pair name must have the form BASE/QUOTE: for AAA/BBB, index 0 is AAA and index 1
            // is BBB. Without a slash, index 1 throws and the outer catch skips the rest of setup.
            String[] currentPair = preference.getChoosePairName().split("/");
            // Price and total are quoted in the second currency, and the amount in the first.
            loPrice.setHint(getString(R.string.price_trade_pair, currentPair[1]));
            loPriceSell.setHint(getString(R.string.price_trade_pair, currentPair[1]));
            // shorter hint when the full one is too long
            String amtHint = getString(R.string.amount_trade_pair, currentPair[0]);
            if (amtHint.length() > 11) {
                amtHint = getString(R.string.amt_trade_pair, currentPair[0]);
            }
            loAmount.setHint(amtHint);
            loAmountSell.setHint(amtHint);

            toTotal.setHint(getString(R.string.total_trade_pair, currentPair[1]));
            toTotalSell.setHint(getString(R.string.total_trade_pair, currentPair[1]));
            // The buy side spends the quote currency and the sell side the base currency, matching
            // the balances that setNext puts in toAvbl and toAvblSell.
            avl_curr.setText(currentPair[1]);
            avl_curr_sell.setText(currentPair[0]);


            // Touching a total, amount or price field scrolls the sell list back to position 0.
            // Returning false leaves the touch to the EditText, so focus and the cursor still
            // work.
            toTotal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (orderBookRvSell != null && orderBookSellAdapter != null)
                        orderBookRvSell.scrollToPosition(0);
                    return false;
                }
            });
            toTotalSell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (orderBookRvSell != null && orderBookSellAdapter != null)
                        orderBookRvSell.scrollToPosition(0);
                    return false;
                }
            });
            loAmount.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (orderBookRvSell != null && orderBookSellAdapter != null)
                        orderBookRvSell.scrollToPosition(0);
                    return false;
                }
            });
            loAmountSell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (orderBookRvSell != null && orderBookSellAdapter != null)
                        orderBookRvSell.scrollToPosition(0);
                    return false;
                }
            });
            loPrice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (orderBookRvSell != null && orderBookSellAdapter != null)
                        orderBookRvSell.scrollToPosition(0);
                    return false;
                }
            });
            loPriceSell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (orderBookRvSell != null && orderBookSellAdapter != null)
                        orderBookRvSell.scrollToPosition(0);
                    return false;
                }
            });


            // Total watcher for the buy form. onTextChanged clears the percentage highlight on
            // every change, including changes made by code. percentageButton calls selectThis
            // after its setText calls, so its own highlight survives.
            toTotal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        deSelectAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loPrice.onTextChanged " + e.getMessage());
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Derives amount = total / price to 8 decimal places, rounding half down: a
                    // total of 10 and a price of 3 give 3.33333333. The guard stops the write to
                    // loAmount from making loAmount's watcher rewrite the total.
                    if (!inAfterChangeBuy) {
                        inAfterChangeBuy = true;
                        try {
                            // If either the total or the price is empty, the amount is cleared.
                            if (toTotal.getText().toString().isEmpty() || loPrice.getText().toString().isEmpty()) {
                                if (toTotal.getText().toString().isEmpty()){
                                    loAmount.setText("");
                                }
                                if (loPrice.getText().toString().isEmpty()){
                                    loAmount.setText("");
                                }
                            } else {
                                BigDecimal total = new BigDecimal(toTotal.getText().toString());
                                BigDecimal price = new BigDecimal(loPrice.getText().toString());
                                // A zero or negative price gives 0.0 instead of dividing, since
                                // dividing 10 by 0 would throw.
                                if (price.compareTo(BigDecimal.ZERO) <= 0) {
                                    loAmount.setText("0.0");
                                } else {
                                    try {
                                        BigDecimal amount = total.divide(price, 8, BigDecimal.ROUND_HALF_DOWN);
                                        loAmount.setText(amount.toPlainString());
                                    } catch (Exception e) {
                                        loAmount.setText("0.0");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Text that is not a number, such as a lone ".", throws in the
                            // BigDecimal constructor and leaves the amount at 0.0.
                            loAmount.setText("0.0");
                            Log.e(TAG, "Exception ->> loPrice.afterTextChanged " + e.getMessage());
                        }
                        // Cleared after the work, including after a caught exception, because the
                        // catch does not rethrow.
                        inAfterChangeBuy = false;
                    }
                }
            });
            // Same derivation for the sell form: amount = total / price to 8 places, rounding half
            // down. It shares inAfterChangeSell with the other sell watchers.
            toTotalSell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        deSelectAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loPrice.onTextChanged " + e.getMessage());
                    }


                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!inAfterChangeSell) {
                        inAfterChangeSell = true;
                        try {
                            if (toTotalSell.getText().toString().isEmpty() || loPriceSell.getText().toString().isEmpty()) {
                                if (toTotalSell.getText().toString().isEmpty()){
                                    loAmountSell.setText("");
                                }
                                if (loPriceSell.getText().toString().isEmpty()){
                                    loAmountSell.setText("");
                                }
                            } else {
                                BigDecimal total = new BigDecimal(toTotalSell.getText().toString());
                                BigDecimal price = new BigDecimal(loPriceSell.getText().toString());
                                if (price.compareTo(BigDecimal.ZERO) <= 0) {
                                    loAmountSell.setText("0.0");
                                } else {
                                    try {
                                        BigDecimal amount = total.divide(price, 8, BigDecimal.ROUND_HALF_DOWN);
                                        loAmountSell.setText(amount.toPlainString());
                                    } catch (Exception e) {
                                        loAmountSell.setText("0.0");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            loAmountSell.setText("0.0");
                            Log.e(TAG, "Exception ->> loPrice.afterTextChanged " + e.getMessage());
                        }
                        inAfterChangeSell = false;

                    }
                }
            });


            // Price watcher for the buy form. It rewrites total = amount * price without rounding
            // and treats an empty field as 0.0.
            loPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        deSelectAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loPrice.onTextChanged " + e.getMessage());
                    }


                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!inAfterChangeBuy) {
                        inAfterChangeBuy = true;
                        try {
                            String amountText = loAmount.getText().toString();
                            String priceText = loPrice.getText().toString();

                            if (amountText.isEmpty())
                                amountText = "0.0";

                            if (priceText.isEmpty())
                                priceText = "0.0";

                            BigDecimal amountNumber = new BigDecimal(amountText);
                            BigDecimal priceNumber = new BigDecimal(priceText);
                            // The product's scale is the sum of both scales: an amount of 2.50 and
                            // a price of 1.5 give 3.750, and an empty amount with that price gives
                            // 0.00.
                            toTotal.setText(amountNumber.multiply(priceNumber).toPlainString());
                        } catch (Exception e) {
                            // Non-numeric input in either field leaves the total at 0.0.
                            toTotal.setText("0.0");
                            Log.e(TAG, "Exception ->> afterPrice " + e.getMessage());
                        }
                        inAfterChangeBuy = false;

                    }
                }
            });

            // Same total = amount * price calculation for the sell form.
            loPriceSell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        deSelectAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loPrice.onTextChanged " + e.getMessage());
                    }


                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!inAfterChangeSell) {
                        inAfterChangeSell = true;
                        try {
                            String amountText = loAmountSell.getText().toString();
                            String priceText = loPriceSell.getText().toString();

                            if (amountText.isEmpty())
                                amountText = "0.0";

                            if (priceText.isEmpty())
                                priceText = "0.0";

                            BigDecimal amountNumber = new BigDecimal(amountText);
                            BigDecimal priceNumber = new BigDecimal(priceText);
                            toTotalSell.setText(amountNumber.multiply(priceNumber).toPlainString());
                        } catch (Exception e) {
                            toTotalSell.setText("0.0");
                            Log.e(TAG, "Exception ->> afterPrice " + e.getMessage());
                        }
                        inAfterChangeSell = false;


                    }
                }
            });

            // Amount watcher, using the same total = amount * price as the price watcher, so
            // editing either field keeps the total current. Edits to the total work the other way
            // and change the amount.
            loAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        deSelectAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loAmount.onTextChanged " + e.getMessage());
                    }


                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!inAfterChangeBuy) {

                        inAfterChangeBuy = true;
                        try {
                            String amountText = loAmount.getText().toString();
                            String priceText = loPrice.getText().toString();

                            if (amountText.isEmpty())
                                amountText = "0.0";

                            if (priceText.isEmpty())
                                priceText = "0.0";

                            BigDecimal amountNumber = new BigDecimal(amountText);
                            BigDecimal priceNumber = new BigDecimal(priceText);
                            toTotal.setText(amountNumber.multiply(priceNumber).toPlainString());
                        } catch (Exception e) {
                            toTotal.setText("0.0");
                            Log.e(TAG, "Exception ->> loAmount.afterTextChanged " + e.getMessage());
                        }
                        inAfterChangeBuy = false;


                    }
                }

            });
            // Sell amount watcher, which writes toTotalSell = amount * price.
            loAmountSell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        deSelectAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loAmount.onTextChanged " + e.getMessage());
                    }


                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!inAfterChangeSell) {
                        inAfterChangeSell = true;
                        try {
                            String amountText = loAmountSell.getText().toString();
                            String priceText = loPriceSell.getText().toString();

                            if (amountText.isEmpty())
                                amountText = "0.0";

                            if (priceText.isEmpty())
                                priceText = "0.0";

                            BigDecimal amountNumber = new BigDecimal(amountText);
                            BigDecimal priceNumber = new BigDecimal(priceText);
                            toTotalSell.setText(amountNumber.multiply(priceNumber).toPlainString());
                        } catch (Exception e) {
                            toTotalSell.setText("0.0");
                            Log.e(TAG, "Exception ->> loAmount.afterTextChanged " + e.getMessage());
                        }
                        inAfterChangeSell = false;


                    }
                }

            });


            // The step buttons call helper methods that set the side's guard themselves and write
            // the total directly, so the watchers do not also recompute it. Any exception is only
            // logged.
            loDecPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        decreaseValue(loPrice);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loDecPrice.setOnClickListener " + e.getMessage());
                    }
                }
            });

            loDecPriceSell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        decreaseValueSell(loPriceSell);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loDecPrice.setOnClickListener " + e.getMessage());

                    }
                }
            });
            loDecAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        decreaseValue(loAmount);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loDecAmount.setOnClickListener " + e.getMessage());
                    }
                }
            });
            loDecAmountSell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        decreaseValueSell(loAmountSell);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loDecAmount.setOnClickListener " + e.getMessage());
                    }

                }
            });

            loIncPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        increaseValue(loPrice);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loIncPrice.setOnClickListener " + e.getMessage());
                    }
                }
            });
            loIncPriceSell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        increaseValueSell(loPriceSell);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loIncPrice.setOnClickListener " + e.getMessage());
                    }
                }
            });
            loIncAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        increaseValue(loAmount);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loIncAmount.setOnClickListener " + e.getMessage());
                    }
                }
            });
            loIncAmountSell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        increaseValueSell(loAmountSell);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> loIncAmount.setOnClickListener " + e.getMessage());
                    }
                }
            });


            // Each button passes its nominal key, which picks the switch case. The share applied
            // is the stored percentage for that key.
            to25.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageButton(25);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to25.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to25Sell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageSellButton(25);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to25Sell.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to50.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageButton(50);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to50.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to50Sell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageSellButton(50);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to50.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to75.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageButton(75);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to75.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to75Sell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageSellButton(75);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to75.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to100.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageButton(100);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to100.setOnClickListener " + e.getMessage());
                    }
                }
            });

            to100Sell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        percentageSellButton(100);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception ->> to100.setOnClickListener " + e.getMessage());
                    }
                }
            });


            // One dialog is reused by both submit buttons and by callTradeAPI, which changes its
            // message and dismisses it when the request ends.
            progressDialog = Const.createProgressDialog(getCont(), getResources().getColor(R.color.colorPrimaryDeepDark), R.string.please_wait, R.string.validating_data);
            // Buy submit: parses the available balance, amount and total from the fields, rejects
            // any zero value, rejects a total above the quote balance, and otherwise sends the
            // order. Each rejection dismisses the dialog that was shown first.
            toDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        progressDialog.show();
                        String price = loPrice.getText().toString();
                        String amount = loAmount.getText().toString();
                        String sum = toTotal.getText().toString();

                        String pair = preference.getChoosePairName();
                        String availableText = toAvbl.getText().toString();
                        try {
                            // A field that is not a number throws here and produces the invalid
                            // input message. Examples are an empty field, or "--", which is shown
                            // after a pair change until the balances load.
                            BigDecimal availableNumber = new BigDecimal(availableText);
                            BigDecimal amountNumber = new BigDecimal(amount);
                            BigDecimal sumNumber = new BigDecimal(sum);
                            // compareTo ignores scale, so 0.00 counts as zero just like 0.
                            if (availableNumber.compareTo(BigDecimal.ZERO) == 0 || amountNumber.compareTo(BigDecimal.ZERO) == 0 || sumNumber.compareTo(BigDecimal.ZERO) == 0) {
                                progressDialog.dismiss();
                                Const.showCustomMess(getCont(), R.string.inter_valid_input, false);
                            } else {

                                // Buying spends the quote currency, so the balance is compared
                                // with the total: a balance of 100 and a total of 100.01 give the
                                // insufficient balance message.
                                if (availableNumber.compareTo(sumNumber) == LESS_THAN) {
                                    Const.showCustomMess(getCont(), R.string.not_sufficient_balance, false);
                                    progressDialog.dismiss();
                                } else {
                                    // The order is sent as this body. The JSON object built next
                                    // has the same fields and is used only for the log line.
                                    TradeBodySend body = new TradeBodySend(amount, price, pair, sum, "buying");
                                    Log.e(TAG, " P " + pair + " buying");
                                    JSONObject json1 = new JSONObject();
                                    json1.put("amount", amount);
                                    json1.put("unit_price", price);
                                    json1.put("currency_pair", pair);
                                    json1.put("sum", sum);
                                    json1.put("type", "buying");
                                    Log.e(TAG, " P " + pair + " " + json1.toString());
                                    // The dialog stays up, and callTradeAPI dismisses it when the
                                    // request ends.
                                    callTradeAPI(body);
                                }
                            }
                        } catch (Exception e) {
                            Const.showCustomMess(getCont(), R.string.inter_valid_input, false);
                            progressDialog.dismiss();
                        }


                    } catch (Exception e) {
                        // Errors outside the parsing block, such as a missing view, show a generic
                        // message. The dialog is dismissed only if it is showing.
                        Const.showCustomMess(getCont(), R.string.unknown_issue, false);
                        Log.e(TAG, "Exception ->> toDone.setOnClickListener " + e.getMessage());
                        try {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception ee) {
                        }
                    }
                }
            });

            // Sell submit, with the same steps as buy except for the balance check.
            toDoneSell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        progressDialog.show();
                        String price = loPriceSell.getText().toString();
                        String amount = loAmountSell.getText().toString();
                        String sum = toTotalSell.getText().toString();

                        String pair = preference.getChoosePairName();
                        String availableText = toAvblSell.getText().toString();// currency available

                        try {
                            BigDecimal availableNumber = new BigDecimal(availableText);
                            BigDecimal amountNumber = new BigDecimal(amount);
                            BigDecimal sumNumber = new BigDecimal(sum);
                            if (availableNumber.compareTo(BigDecimal.ZERO) == 0 || amountNumber.compareTo(BigDecimal.ZERO) == 0 || sumNumber.compareTo(BigDecimal.ZERO) == 0) {
                                progressDialog.dismiss();
                                Const.showCustomMess(getCont(), R.string.inter_valid_input, false);
                            } else {
                                // Selling spends the base currency, so the balance is compared
                                // with the amount rather than the total: a balance of 2 and an
                                // amount of 2.5 give the insufficient balance message.
                                if (availableNumber.compareTo(amountNumber) == LESS_THAN) {
                                    Const.showCustomMess(getCont(), R.string.not_sufficient_balance, false);
                                    progressDialog.dismiss();
                                } else {
                                    TradeBodySend body = new TradeBodySend(amount, price, pair, sum, "selling");
                                    Log.e(TAG, " P " + pair + " selling");
                                    JSONObject json1 = new JSONObject();
                                    json1.put("amount", amount);
                                    json1.put("unit_price", price);
                                    json1.put("currency_pair", pair);
                                    json1.put("sum", sum);
                                    json1.put("type", "selling");
                                    Log.e(TAG, " P " + pair + " " + json1.toString());
                                    callTradeAPI(body);
                                }
                            }
                        } catch (Exception e) {
                            Const.showCustomMess(getCont(), R.string.inter_valid_input, false);
                            progressDialog.dismiss();
                        }


                    } catch (Exception e) {
                        Const.showCustomMess(getCont(), R.string.unknown_issue, false);
                        Log.e(TAG, "Exception ->> toDoneSell.setOnClickListener " + e.getMessage());
                        try {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception ee) {
                        }
                    }
                }
            });

            // With no open-order cache, the cache is fetched first and its success opens the user
            // order socket. With a cache, the socket opens now. Either way, this path opens the
            // socket only once the cache exists, which onUpdate's user.orders branch appends to.
            if (OpenOrderData.getCache() == null) {
                callAPIOpenOrder();
            } else {
                callUserOrderWebSocket();
            }

        } catch (Exception e) {
            Log.e(TAG, "Trade Exception " + e.getMessage());
        }
        // Returned even when setup failed partway, so the fragment still shows a view.
        return view;
    }

    /**
     * These are the same list objects the order book adapters hold after changeData, so onUpdate
     * can add to them and hand them back.
     */
    List<Buying> orderBookBuyData;
    List<Selling> orderBookSellData;
    OrderBookSellAdapter orderBookSellAdapter;
    OrderBookBuyAdapter orderBookBuyAdapter;

    Button to25, to25Sell, to50, to50Sell, to75, to75Sell, to100, to100Sell, toDone, toDoneSell;
    /**
     * The stored percentages behind the four buttons, read again each time the fragment is shown.
     */
    int to100Val, to75Val, to50Val, to25Val;
    TextView marketTrades, price_head_trade, amount_head_trade, price_head_trade2, amount_head_trade2, pr_am_mid, avl_curr, avl_curr_sell, toAvbl, toAvblSell;
    /**
     * The volume paired with the mid price, taken from the ticker cache or a ticker message.
     * Tapping the mid price copies it into both amount fields.
     */
    String pr_am_midVol;
    EditText loPrice, loAmount, toTotal, loPriceSell, loAmountSell, toTotalSell;
    /**
     * preSelected is the last highlighted percentage button on either side, because selectThis
     * stores buy and sell buttons alike here. deSelectAll resets only this one.
     */
    Button loDecPrice, preSelected,
            loDecAmount, loIncPrice, loIncAmount, loDecPriceSell, loDecAmountSell, loIncPriceSell, loIncAmountSell, preSelectedSell;
    Drawable ic_up, ic_down;

    /**
     * Binds the price and amount headers, the mid price label and both order book lists. On the
     * first pass it also loads both books and posts a lookup of the chosen pair's ticker, which
     * sets the mid price and opens the ticker socket.
     */
    private void setUpPRAM() {
        price_head_trade = view.findViewById(R.id.price_head_trade);
        amount_head_trade = view.findViewById(R.id.amount_head_trade);
        price_head_trade2 = view.findViewById(R.id.price_head_trade2);
        amount_head_trade2 = view.findViewById(R.id.amount_head_trade2);
        pr_am_mid = view.findViewById(R.id.pr_am_mid);
        // Tapping the mid price copies it into both price fields, where it also becomes lastPrice
        // and lastPriceSell, and copies its volume into both amount fields. Before a numeric price
        // is shown, the BigDecimal constructor throws and the tap is only logged.
        pr_am_mid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("KKKKKKKKK", "HEllo ji " + pr_am_mid.getText());
                try {
                    Log.e("KKKKKKKKK", "HEllo ji " + pr_am_mid.getText());

                    updateLoPrice(new BigDecimal(pr_am_mid.getText().toString()));
                    updateLoPriceSell(new BigDecimal(pr_am_mid.getText().toString()));
                    loAmount.setText(pr_am_midVol);
                    loAmountSell.setText(pr_am_midVol);
                } catch (Exception e) {
                    Log.e("KKKKKKKKK", "HEllo Exception " + e.getMessage());
                }

            }
        });
        // A separate instance reads the same stored pair. The headers use the trimmed parts, so
        // "AAA / BBB" still gives AAA and BBB.
        RQPreference rqPreference = new RQPreference(getCont().getApplicationContext());
        String[] currentPair = rqPreference.getChoosePairName().split("/");
        price_head_trade.setText(getCont().getString(R.string.price_trade_pair, currentPair[1].trim()));
        amount_head_trade.setText(getCont().getString(R.string.amount_trade_pair, currentPair[0].trim()));

        price_head_trade2.setText(getCont().getString(R.string.price_trade_pair, currentPair[1].trim()));
        amount_head_trade2.setText(getCont().getString(R.string.amount_trade_pair, currentPair[0].trim()));

        avl_curr.setText(currentPair[1]);
        avl_curr_sell.setText(currentPair[0]);

        orderBookBuyData = new ArrayList<>();
        orderBookRvBuy = view.findViewById(R.id.pr_am_rV_buy);
        // Vertical scrolling is turned off, so dragging never reaches rows past the visible area.
        // getItemCount trims the count to what the scroll listeners measured.
        LinearLayoutManager buyLayoutManager = new LinearLayoutManager(getCont()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        orderBookRvBuy.setLayoutManager(buyLayoutManager);
        orderBookRvBuy.setHasFixedSize(true);
        orderBookRvBuy.setItemAnimator(new DefaultItemAnimator());
        orderBookBuyAdapter = new OrderBookBuyAdapter(getCont(), orderBookBuyData);
        orderBookRvBuy.setAdapter(orderBookBuyAdapter);
        // This listener is what measures how many buy rows fit.
        orderBookRvBuy.setOnScrollListener(onScrollListenerBuy);


        orderBookSellData = new ArrayList<>();

        orderBookRvSell = view.findViewById(R.id.pr_am_rV_sell);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getCont()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // Sell rows are laid out in reverse and stacked from the end, and the list is kept at
        // position 0.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        orderBookRvSell.setLayoutManager(linearLayoutManager);
        orderBookRvSell.setHasFixedSize(true);
        orderBookRvSell.setItemAnimator(new DefaultItemAnimator());
        orderBookSellAdapter = new OrderBookSellAdapter(getCont(), orderBookSellData);
        orderBookRvSell.setAdapter(orderBookSellAdapter);
        orderBookRvSell.setOnScrollListener(onScrollListenerSell);
        orderBookRvSell.scrollToPosition(0);


        // Runs only on the first creation. Later visits load the books from setUserVisibleHint.
        if (pendingCall) {

            callOrderBookBuyAPI();
            callOrderBookSellAPI();


            // A Handler created on the main thread posts the lookup to run after the current work
            // there, once onCreateView has finished. The runOnUiThread call inside then runs at
            // once, because it is already on that thread.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("KKKKKKKKK", "new Handler()  run");
                    String choosedPair = preference.getChoosePairName();
                    if (TickersData.getCache() != null) {
                        Log.e("KKKKKKKKK", "new Handler()  run");
                        for (final TickersData a : TickersData.getCache()) {
                            Log.e("KKKKKKKKK", "a  " + a.getPair() + " l " + a.getLast());
                            Log.e("KKKKKKKKK", "choosedPair  " + choosedPair);
                            // The pair match ignores case. Each match calls callMWSForLast, which
                            // closes the previous ticker socket first, so even duplicate matches
                            // leave only one socket open.
                            if (a.getPair().equalsIgnoreCase(choosedPair)) {
                                Log.e("KKKKKKKKK", "in ififi  " + a.getPair() + " l " + a.getLast());
                                try {
                                    getCont().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("KKKKKKKKK", "on ui " + a.getPair() + " l " + a.getLast());
                                            pr_am_mid.setText(a.getLast());
                                            pr_am_midVol = a.getVolume();
                                            callMWSForLast();
                                        }
                                    });
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * The ticker socket. It is null until the first one opens and is not reset when closed, so
     * callMarketAPI's null check sets the mid price from REST only before the first socket opens.
     */
    WebSocket wsMarketLast;

    /**
     * Opens a ticker socket for the chosen pair and subscribes with {"channel": "ticker", "pair":
     * ...}. Its messages come back with type ticker, and onUpdate uses them to update the mid
     * price.
     */
    private void callMWSForLast() {
        // A socket from an earlier call is closed first.
        cancelMWSForLast();

        // Each socket gets its own client and its own listener instance.
        OkHttpClient mwsForLastClient = new OkHttpClient();
        WebSocketHandlerListener handler = new WebSocketHandlerListener();
        wsMarketLast = mwsForLastClient.newWebSocket(request, handler);
        JSONObject json = new JSONObject();
        try {
            json.put("channel", "ticker");
            json.put("pair", preference.getChoosePairName());
        } catch (Exception e1) {
            Log.e("AAAAAAAAAAAA", "callMWSForLast Exception in " + e1.getMessage());
        }
        // send only queues the message, which goes out once the connection opens, so there is no
        // need to wait for onOpen.
        wsMarketLast.send(json.toString());
        mwsForLastClient.dispatcher().executorService().shutdown();

    }

    /**
     * Closes with code 1000, normal closure. The field keeps the closed socket, so a second call
     * closes it again.
     */
    private void cancelMWSForLast() {
        if (wsMarketLast != null) {
            Log.e("AAAAAAAAAAA", "Closing cancelMWSForLast");
            wsMarketLast.close(1000, "Goodbye!");
        }
    }

    /**
     * Loads the selling side, sorts it with Selling.SortByUnityPrice, gives that list to the
     * adapter and only then opens the order book socket, so live levels are applied on top of a
     * loaded book.
     */
    private void callOrderBookSellAPI() {
        API.callType().orderBook(preference.getChoosePairName(), "selling").enqueue(new Callback<OrderBookData>() {
            @Override
            public void onResponse(Call<OrderBookData> call, Response<OrderBookData> response) {
                try {
                    Log.e(TAG, "callOrderBookSellAPI in " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        Log.e(TAG, "callOrderBookSellAPI() end " + response.body() + "");
                        Log.e(TAG, "callOrderBookSellAPI() end " + response.body().getSelling().size());
                        // The field now holds the response list itself, the same object the
                        // adapter receives, so onUpdate's additions reach the adapter's data.
                        orderBookSellData = response.body().getSelling();
                        Collections.sort(orderBookSellData, new Selling.SortByUnityPrice());
                        orderBookSellAdapter.changeData(orderBookSellData);
                        orderBookSellAdapter.notifyDataSetChanged();
                        orderBookRvSell.scrollToPosition(0);
                        // Called after each successful sell load. callOrderBookWebSocket closes
                        // the previous book socket first, so only one stays open.
                        callOrderBookWebSocket();
                        Log.e(TAG, "callOrderBookSellAPI() end " + response.isSuccessful());
                    } else {
                        Log.e(TAG, "callOrderBookSellAPI  isSuccessful false ==  " + response.isSuccessful());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callOrderBookSellAPI() " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OrderBookData> call, Throwable t) {
                Log.e(TAG, "onFailure callOrderBookSellAPI " + t.toString());
            }
        });
    }

    /**
     * Loads the buying side the same way, sorted with Buying.SortByUnityPrice. It does not open a
     * socket, because the sell load opens the one socket whose messages update both sides.
     */
    private void callOrderBookBuyAPI() {
        API.callType().orderBook(preference.getChoosePairName(), "buying").enqueue(new Callback<OrderBookData>() {
            @Override
            public void onResponse(Call<OrderBookData> call, Response<OrderBookData> response) {
                try {
                    Log.e(TAG, "callOrderBookBuyAPI in " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        Log.e(TAG, "callOrderBookBuyAPI() end " + response.body() + "");
                        Log.e(TAG, "callOrderBookBuyAPI() end " + response.body().getBuying().size());
                        Log.e(TAG, "callOrderBookBuyAPI() end " + response.body().getBuying().get(0).getPair());
                        orderBookBuyData = response.body().getBuying();
                        Collections.sort(orderBookBuyData, new Buying.SortByUnityPrice());
                        orderBookBuyAdapter.changeData(orderBookBuyData);
                        orderBookBuyAdapter.notifyDataSetChanged();
                        Log.e(TAG, "callOrderBookBuyAPI() end " + response.isSuccessful());
                    } else {
                        Log.e(TAG, "callOrderBookBuyAPI  isSuccessful false ==  " + response.isSuccessful());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callOrderBookBuyAPI() " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OrderBookData> call, Throwable t) {
                Log.e(TAG, "onFailure callOrderBookBuyAPI " + t.toString());
            }
        });
    }

    /**
     * Loads the 30 latest trades, the same limit the history list keeps. It stores them in
     * OrderHistoryData's cache, shows them and then opens the trading socket.
     */
    private void callOrderHistoryAPI() {

        Log.e(TAG, "callOrderHistoryAPI in ");
        API.callType().orderHistoryData(preference.getChoosePairName(), 30).enqueue(new Callback<OrderHistoryData>() {
            @Override
            public void onResponse(Call<OrderHistoryData> call, Response<OrderHistoryData> response) {
                try {
                    Log.e(TAG, "callOrderHistoryAPI in " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        Log.e(TAG, "callOrderHistoryAPI() end " + response.body().getNext());
                        Log.e(TAG, "callOrderHistoryAPI() end " + response.body().getPrevious());
                        Log.e(TAG, "callOrderHistoryAPI() end " + response.body().getResults());
                        Log.e(TAG, "callOrderHistoryAPI() end " + response.body().getResults().size());
                        OrderHistoryData.setCache(response.body());
                        // The adapter now holds the cache's own results list, which onUpdate
                        // inserts into and passes back.
                        orderHistoryAdapter.changeData(OrderHistoryData.getCache().getResults());
                        orderHistoryAdapter.notifyDataSetChanged();
                        callOHWebSocket();
                        Log.e(TAG, "callOrderHistoryAPI() end " + response.body() + "");
                        Log.e(TAG, "callOrderHistoryAPI() end " + OrderHistoryData.getCache().getResults().get(0).getSide());
                        Log.e(TAG, "callOrderHistoryAPI() end " + response.isSuccessful());
                    } else {
                        Log.e(TAG, "callOrderHistoryAPI  isSuccessful false ==  " + response.isSuccessful());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callOrderHistoryAPI() " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OrderHistoryData> call, Throwable t) {
                Log.e(TAG, "onFailure callOrderHistoryAPI " + t.toString());
            }
        });
    }

    /**
     * Runs the shown path of setUserVisibleHint once the view exists. getView is already set at
     * this point, so the full reload and socket setup run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUserVisibleHint(true);
    }

    /**
     * Socket for trades on the chosen pair. setUserVisibleHint(false) closes it.
     */
    WebSocket oh_ws;

    /**
     * Subscribes to the trading channel. Its messages have type trading, and onUpdate adds each
     * one to the top of the trade history.
     */
    private void callOHWebSocket() {

        OkHttpClient ohWSClient = new OkHttpClient();
        listener = new WebSocketHandlerListener();
        oh_ws = ohWSClient.newWebSocket(request, listener);
        JSONObject json = new JSONObject();
        try {
            json.put("channel", "trading");
            json.put("pair", preference.getChoosePairName());
        } catch (Exception e1) {
            Log.e(TAG, "Exception in " + e1.getMessage());
        }
        oh_ws.send(json.toString());
        ohWSClient.dispatcher().executorService().shutdown();

    }

    /**
     * This subscribes to the user's own order events. It is opened once the open-order cache
     * exists, which onUpdate appends to, and again each time the tab is shown.
     */
    private void callUserOrderWebSocket() {
        // A socket from an earlier call is closed first.
        closeUserOrderWebSocket();

        // Each socket gets its own client, and this listener is also stored in the listener field.
        OkHttpClient ohWSClient = new OkHttpClient();
        listener = new WebSocketHandlerListener();
        user_order_ws = ohWSClient.newWebSocket(request, listener);
        JSONObject json = new JSONObject();
        try {
            json.put("channel", "user_orders");
            json.put("pair", preference.getChoosePairName());
            // This local variable shadows the RQPreference field only for the token line. The pair
            // above was read from the field.
            SecurePreference preference = new SecurePreference(getContext());
            // The token travels in the subscribe message, since the shared Request sets only a
            // URL.
            json.put("token", preference.getUserToken());
        } catch (Exception e1) {
            Log.e(TAG, "Exception callUserOrderWebSocket in " + e1.getMessage());
        }
        user_order_ws.send(json.toString());
        ohWSClient.dispatcher().executorService().shutdown();

    }

    /**
     * Closes with code 1000. Before any user order socket exists the field is null, and the
     * resulting exception is caught and only logged.
     */
    private void closeUserOrderWebSocket() {

        try {
            user_order_ws.close(1000, "Goodbye!");
        } catch (Exception e1) {
            Log.e(TAG, "Exception  closeUserOrderWebSocket in " + e1.getMessage());
        }

    }

    /**
     * Same behavior for the trading socket.
     */
    private void closeWebSocketClient() {
        try {
            oh_ws.close(1000, "Goodbye!");
        } catch (Exception e1) {
            Log.e(TAG, "Exception  closeWebSocketClient in " + e1.getMessage());
        }
    }

    WebSocket obWS;
    WebSocket user_order_ws;

    /**
     * Closes the previous book socket, then subscribes to order_book for the chosen pair. Its
     * messages arrive with type order.book and carry one price level each.
     */
    private void callOrderBookWebSocket() {


        closeOrderBookWebSocket();
        OkHttpClient wsClient = new OkHttpClient();
        WebSocketHandlerListener handler = new WebSocketHandlerListener();
        obWS = wsClient.newWebSocket(request, handler);
        JSONObject json = new JSONObject();
        try {
            json.put("channel", "order_book");
            json.put("pair", preference.getChoosePairName());
        } catch (Exception e1) {
            Log.e(TAG, "Exception in " + e1.getMessage());
        }
        obWS.send(json.toString());
        wsClient.dispatcher().executorService().shutdown();

    }

    private void closeOrderBookWebSocket() {

        try {
            obWS.close(1000, "Goodbye!");
        } catch (Exception e1) {
            Log.e(TAG, "Exception  closeOrderBookWebSocket in " + e1.getMessage());
        }

    }

    static float peekHeight;

    /**
     * Keeps the sell list at position 0 when the keyboard changes. It does nothing unless the sell
     * list and its adapter exist.
     */
    public void updatePosSell() {
        Log.e(TAG, "KeyboardVisibilityEventListener 2peekHeight " + peekHeight);
        if (orderBookSellAdapter != null && orderBookRvSell != null)
            orderBookRvSell.scrollToPosition(0);
    }

    /**
     * Set by updateKeyboardStatusText and read by both scroll listeners and by the buy adapter's
     * getItemCount.
     */
    boolean isKeyboardOpen = false;
    /**
     * Row counts from the first measurement (max) and from the first measurement with the keyboard
     * open (min). Only the buy adapter compares against them.
     */
    int defMaxBuyRVVisibleItem, defMinBuyRVVisibleItem;
    int defMaxSellRVVisibleItem, defMinSellRVVisibleItem;
    boolean onceDefMaxBuy, onceDefMinBuy;
    boolean onceDefMaxSell, onceDefMinSell;

    /**
     * The org* fields are the measured fits. buyRVVisibleItem and sellRVVisibleItem are those fits
     * limited to the data size, e.g. a fit of 12 with 5 levels gives 5.
     */
    int orgBuyRVVisibleItem, buyRVVisibleItem, sellRVVisibleItem, orgSellRVVisibleItem;
    /**
     * Called when the keyboard opens or closes. Zeroing the measured counts makes both adapters
     * show their full lists until the next layout pass measures again. The delayed runnable then
     * recomputes the depth sums for the new counts.
     */
    public void updateKeyboardStatusText(boolean isOpen) {
        isKeyboardOpen = isOpen;
        Log.e(TAG, "KeyboardVisibilityEventListener isOpen " + isOpen);
        if (orderBookSellAdapter != null && orderBookRvSell != null)
            orderBookRvSell.scrollToPosition(0);
        orgBuyRVVisibleItem = 0;
        orgSellRVVisibleItem = 0;
        buyRVVisibleItem = 0;
        sellRVVisibleItem = 0;
        // Cleared so the next trimmed getItemCount recomputes the sum once more.
        orderBookSellAdapter.isDonePre = false;
        orderBookBuyAdapter.isDonePre = false;

        Handler h = new Handler();
        colorSetOk = false;

        // recompute the depth bars a few times while the layout settles
        final Runnable r = new Runnable() {
            public void run() {
                Log.e(TAG, "runnable called once agin Color Set ok " + colorSetOk);
                Log.e(TAG, "runnable Color Set ok ");
                Log.e(TAG, "Color Set ok Called Handler");
                orderBookSellAdapter.calSumVolume();
                orderBookBuyAdapter.calSumVolume();
                orderBookSellAdapter.notifyDataSetChanged();
                orderBookBuyAdapter.notifyDataSetChanged();

            }
        };

        // The same runnable runs four times, at 50, 90, 140 and 200 ms on the main thread. Each
        // run that comes after a new measurement uses the new counts.
        h.postDelayed(r, 50);
        h.postDelayed(r, 90);
        h.postDelayed(r, 140);
        h.postDelayed(r, 200);
    }

    /**
     * Called with the pair picker's result. It resets the touch flag so the spinner can open the
     * picker again, and clears the lists if the pair changed.
     */
    public void updatePairTouch(boolean isTY) {
        pairTouch = isTY;
        resetAdapterItems();
    }

    /**
     * Compares the previously recorded pair id with the chosen one. On a change, it records the
     * new pair as the previous one, shows -- for both balances and empties the three lists, so old
     * levels do not appear under the new pair. Loads started elsewhere refill them.
     */
    private void resetAdapterItems() {
        try {
            int pairPreID = preference.getPreChoosePairID();
            int pairID = preference.getChoosePairID();
            if (orderBookSellAdapter != null && orderBookRvSell != null)
                orderBookRvSell.scrollToPosition(0);

            Log.e(TAG, pairPreID + " " + pairID);
            if (pairPreID != pairID) {
                preference.setPreChoosePairName();
                // "--" cannot be parsed, so both submit buttons show the invalid input message
                // until setNext writes real balances.
                toAvbl.setText("--");
                toAvblSell.setText("--");
                try {
                    orderBookBuyAdapter.changeData(new ArrayList<Buying>());
                    orderBookBuyAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "updatePairTouch Exception " + e.getMessage());
                }
                try {
                    orderBookSellAdapter.changeData(new ArrayList<Selling>());
                    orderBookSellAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "updatePairTouch Exception " + e.getMessage());
                }
                try {
                    orderHistoryAdapter.changeData(new ArrayList<Result>());
                    orderHistoryAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "updatePairTouch Exception " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updatePairTouch Exception " + e.getMessage());
        }
    }


    /**
     * Sell side rows: price, volume, a depth bar scaled by cumulative volume, and a dot on levels
     * where the user has an open order. The row count is trimmed to the number of rows the list
     * was measured to fit.
     */
    class OrderBookSellAdapter extends GenericAdapter<Selling> {

        class PRAMItemVH extends ItemViewHolder {
            TextView price, amount;
            View itemView, bulb_dot, colorView;

            PRAMItemVH(View view) {
                super(view);
                itemView = view;
                price = findById(R.id.price_trade);
                amount = findById(R.id.amount_trade);
                bulb_dot = findById(R.id.bulb_dot);
                colorView = findById(R.id.colorView);
            }
        }

        /**
         * Swaps in the list, recomputes the visible count and the volume sum used for the bars,
         * and notifies. A caller that notifies again causes one more redraw.
         */
        @Override
        public void changeData(List<Selling> list) {
            this.dataList = list;
            sellRVVisibleItem = Math.min(dataList.size(), orgSellRVVisibleItem);
            calSumVolume();
            notifyDataSetChanged();
        }

        OrderBookSellAdapter(Context cont, List<Selling> list) {
            super(cont, list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_price_amount_item, parent, false);
            return new PRAMItemVH(view);
        }

        /**
         * sumValue is the volume of all visible rows, the denominator of every bar width.
         * viewWidth is a row's measured width, taken once it is non-zero. isDonePre makes
         * getItemCount compute the sum only once after trimming.
         */
        double sumValue = 0;
        int viewWidth = 0;
        boolean isDonePre = false;

        /**
         * Sums the volumes of the first min(size, fit) rows. Example: volumes 1, 2 and 3 with a
         * fit of 2 give 3. A volume that is not a number throws NumberFormatException to the
         * caller.
         */
        private double calSumVolume() {
            sellRVVisibleItem = Math.min(dataList.size(), orgSellRVVisibleItem);
            Log.e(TAG, "Calculate Sum");
            double sum = 0;
            for (int i = 0; i < sellRVVisibleItem; i++) sum += Double.parseDouble(dataList.get(i).getVolume());
            sumValue = sum;
            return sum;
        }

        /**
         * Cumulative volume from row 0 through pos inclusive: for volumes 1, 2 and 3, pos 1 gives
         * 3.
         */
        private double calSumVolume(int pos) {
            Log.e(TAG, "Calculate calSumVolume pos");
            double sum = 0;
            for (int i = 0; i <= pos; i++) sum += Double.parseDouble(dataList.get(i).getVolume());
            return sum;
        }

        /**
         * getMeasuredWidth is 0 before the row is measured. viewWidth then stays 0, and a later
         * bind tries again.
         */
        private void calViewWidth(View view) {
            Log.e(TAG, "Calculate Sum");
            int sum = view.getMeasuredWidth();
            if (sum != 0) viewWidth = sum;
            else return;
        }

        /**
         * Binds one sell row with its formatted price and volume. Rows within the visible count
         * also get the open-order dot, the depth bar and a tap handler. Placeholder rows and rows
         * that fail show dashes.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            PRAMItemVH itemVH = (PRAMItemVH) holder;
            try {
                // This check fails for the 15 placeholder rows shown while the list is empty, and
                // those rows get dashes.
                if (dataList != null && !dataList.isEmpty() && dataList.get(pos) != null && dataList.get(pos).getSide() != null && !dataList.get(pos).getSide().isEmpty()) {
                    Log.e(TAG, "sellRVVisibleItem " + sellRVVisibleItem);
                    Log.e(TAG, "sellRVVisibleItem pospospospospos" + pos);
                    final Selling selling = dataList.get(pos);
                    DecimalFormat df;
                    // Shows at least three and at most eight decimals: 1.5 shows as 1.500 and
                    // 0.123456789 as 0.12345679. DecimalFormat uses the default locale, so the
                    // separator may be a comma.
                    df = new DecimalFormat("#0.000#####");
                    itemVH.price.setTextColor(context.getResources().getColor(R.color.colorSellBack));
                    itemVH.price.setText(df.format(Double.parseDouble(selling.getUnitPrice())));
                    itemVH.amount.setText(df.format(Double.parseDouble(selling.getVolume())));

                    // With no measurement yet, sellRVVisibleItem is 0, so only row 0 gets a dot,
                    // bar and tap handler. The other rows show text only and return early.
                    if (pos <= sellRVVisibleItem) {

                        if (sumValue == 0 || sumValue == 0)
                            calSumVolume();

                        if (viewWidth == 0)
                            calViewWidth(itemVH.itemView);

                        // marks price levels that hold one of the user's open orders
                        boolean foundVisible = false;
                        // Prices are compared as doubles after parsing, so "1.50" and "1.5" match.
                        // Only cached open orders for the same pair, ignoring case, are
                        // considered; before they are loaded there are none.
                        for (OpenOrderResultList oor : OpenOrderData.getCache() == null ? Collections.<OpenOrderResultList>emptyList() : OpenOrderData.getCache().getResults()) {
                            if (selling.getPair().equalsIgnoreCase(oor.getPair())) {
                                if (Double.parseDouble(dataList.get(pos).getUnitPrice()) == Double.parseDouble(oor.getUnitPrice())) {
                                    Log.e(TAG, "2foundeded visible " + dataList.get(pos).getUnitPrice());
                                    itemVH.bulb_dot.setVisibility(View.VISIBLE);
                                    foundVisible = true;
                                }
                            }
                        }
                        // The dot is reset to gone when no order matches, so a recycled row does
                        // not keep the dot from a previous level.
                        if (!foundVisible) {
                            itemVH.bulb_dot.setVisibility(View.GONE);
                        }

                        // depth bar width proportional to the cumulative volume
                        ViewGroup.LayoutParams params = itemVH.colorView.getLayoutParams();
                        // Width = viewWidth * cumulative volume / total visible volume, truncated.
                        // With a row width of 600 and volumes 1, 2 and 3, rows 0, 1 and 2 get 100,
                        // 300 and 600 pixels.
                        params.width = (int) ((viewWidth * calSumVolume(pos)) / sumValue);
                        itemVH.colorView.setLayoutParams(params);
                        Log.e(TAG, "Color Set ok ");
                        colorSetOk = true;

                        // Tapping a level fills both forms with its price and volume, with
                        // trailing zeros removed: 1.2500 becomes 1.25. It does nothing unless the
                        // stored order type is 0.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (preference.getUserOrderType() == 0) {
                                        // updateLoPrice also stores the price as lastPrice, which
                                        // the percentage buttons fall back to.
                                        updateLoPrice(new BigDecimal(dataList.get(pos).getUnitPrice()).stripTrailingZeros());
                                        updateLoPriceSell(new BigDecimal(dataList.get(pos).getUnitPrice()).stripTrailingZeros());
                                        loAmount.setText(new BigDecimal(dataList.get(pos).getVolume()).stripTrailingZeros().toPlainString());
                                        loAmountSell.setText(new BigDecimal(dataList.get(pos).getVolume()).stripTrailingZeros().toPlainString());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception -->> holder.itemView.setOnClickListener");
                                }

                            }
                        });
                    } else {
                        return;
                    }

                } else {
                    itemVH.price.setTextColor(context.getResources().getColor(R.color.colorSellBack));
                    itemVH.price.setText("----");
                    itemVH.amount.setText("----");
                }
            } catch (Exception e) {
                itemVH.price.setTextColor(context.getResources().getColor(R.color.colorSellBack));
                itemVH.price.setText("----");
                itemVH.amount.setText("----");
                return;
            }
            // Binding row 0 scrolls back to position 0, which keeps the list anchored there as
            // rows change.
            try {
                if (pos == 0)
                    orderBookRvSell.scrollToPosition(0);
            } catch (Exception e) {
                itemVH.price.setTextColor(context.getResources().getColor(R.color.colorSellBack));
                itemVH.price.setText("----");
                itemVH.amount.setText("----");
            }

        }

        /**
         * Empty data shows 15 placeholder rows. Once a fit has been measured and is smaller than
         * the data, the count is trimmed to it and the sum is computed once: 40 levels and a fit
         * of 12 show 12 rows.
         */
        @Override
        public int getItemCount() {

            int returningSize = dataList.size();
            Log.e(TAG, "orgSellRVVisibleItem " + orgSellRVVisibleItem);

            if (returningSize == 0) {
                return 15;
            } else if (orgSellRVVisibleItem != 0 && orgSellRVVisibleItem < returningSize) {
                if (!isDonePre)
                    calSumVolume();
                isDonePre = true;
                returningSize = orgSellRVVisibleItem;
            }
            return returningSize;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Buy side rows. They work like the sell side, but are bound in reverse and trimmed by a
     * stricter rule in getItemCount.
     */
    class OrderBookBuyAdapter extends GenericAdapter<Buying> {

        class PRAMItemVH extends ItemViewHolder {
            TextView price, amount;
            View itemView, colorView, bulb_dot;

            PRAMItemVH(View view) {
                super(view);
                itemView = view;
                price = findById(R.id.price_trade);
                amount = findById(R.id.amount_trade);
                colorView = findById(R.id.colorView);
                bulb_dot = findById(R.id.bulb_dot);
            }
        }

        @Override
        public void changeData(List<Buying> list) {
            this.dataList = list;
            buyRVVisibleItem = Math.min(dataList.size(), orgBuyRVVisibleItem);
            calSumVolume();
            notifyDataSetChanged();
        }

        OrderBookBuyAdapter(Context cont, List<Buying> list) {
            super(cont, list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_price_amount_item_buy, parent, false);
            return new PRAMItemVH(view);
        }

        double sumValue = 0;
        int viewWidth = 0;
        boolean isDonePre = false;

        private double calSumVolume() {
            buyRVVisibleItem = Math.min(dataList.size(), orgBuyRVVisibleItem);
            Log.e(TAG, "Calculate Sum");
            double sum = 0;
            for (int i = 0; i < buyRVVisibleItem; i++)
                sum += Double.parseDouble(dataList.get(i).getVolume());
            sumValue = sum;
            return sum;
        }

        private double calSumVolume(int pos) {
            Log.e(TAG, "Calculate calSumVolume pos");
            double sum = 0;
            for (int i = 0; i <= pos; i++) sum += Double.parseDouble(dataList.get(i).getVolume());
            return sum;
        }

        private void calViewWidth(View view) {
            Log.e(TAG, "Calculate Sum");
            int sum = view.getMeasuredWidth();
            if (sum != 0) viewWidth = sum;
            else return;
        }

        /**
         * Binds a buy row from a data index counted from the end. Unlike the sell side, the sum is
         * recomputed on every bind here.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            PRAMItemVH itemVH = (PRAMItemVH) holder;
            final int finalPos;
            try {
                if (dataList != null && !dataList.isEmpty() && dataList.get(pos) != null && dataList.get(pos).getSide() != null && !dataList.get(pos).getSide().isEmpty()) {
                    DecimalFormat df;
                    df = new DecimalFormat("#0.000#####");
                    buyRVVisibleItem = Math.min(orgBuyRVVisibleItem, dataList.size());
                    itemVH.price.setTextColor(context.getResources().getColor(R.color.colorBuyBack));

                    calSumVolume();

                    if (viewWidth == 0)
                        calViewWidth(itemVH.itemView);

                    // rows are shown in reverse order of the data list
                    finalPos = getItemCount() - (pos) - 1;
                    // With 12 rows shown, row 0 binds data index 11 and row 11 binds index 0.
                    final Buying buying = dataList.get(finalPos);
                    Log.e(TAG, "InAdapterOrderRVBuy NotOpen buy Adapter ORG BuyRV  " + getItemCount() + " " + dataList.size() + " " + finalPos + "  " + dataList.get(finalPos).getUnitPrice());
                    itemVH.price.setText(df.format(Double.parseDouble(buying.getUnitPrice())));
                    itemVH.amount.setText(df.format(Double.parseDouble(buying.getVolume())));

                    // The bar and dot apply when the data index is within the visible count. With
                    // no measurement yet, only data index 0 gets them.
                    if (finalPos <= buyRVVisibleItem) {

                        // marks price levels that hold one of the user's open orders
                        boolean foundVisible = false;
                        for (OpenOrderResultList oor : OpenOrderData.getCache() == null ? Collections.<OpenOrderResultList>emptyList() : OpenOrderData.getCache().getResults()) {
                            if (buying.getPair().equalsIgnoreCase(oor.getPair())) {
                                if (Double.parseDouble(dataList.get(finalPos).getUnitPrice()) == Double.parseDouble(oor.getUnitPrice())) {
                                    Log.e(TAG, " visible " + dataList.get(finalPos).getUnitPrice());
                                    itemVH.bulb_dot.setVisibility(View.VISIBLE);
                                    foundVisible = true;
                                }
                            }
                        }
                        if (!foundVisible) {
                            itemVH.bulb_dot.setVisibility(View.GONE);
                        }

                        // depth bar width proportional to the cumulative volume
                        ViewGroup.LayoutParams params = itemVH.colorView.getLayoutParams();
                        Log.e(TAG, "InAdapterOrderRVBuy %  " + calSumVolume(finalPos) + " " + sumValue + " " + viewWidth + "  " + (Math.ceil(viewWidth * calSumVolume(finalPos) / sumValue)));

                        // The width is rounded up: a row width of 600 and a cumulative share of 1
                        // in 7 give 85.7, so 86 pixels. The cumulative volume grows with the data
                        // index, so row 0, which binds the last index, gets the longest bar.
                        params.width = (int) Math.ceil((viewWidth * calSumVolume(finalPos)) / sumValue);
                        itemVH.colorView.setLayoutParams(params);

                        // The handler captures finalPos, so it fills the form from the data index
                        // shown in that row.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (preference.getUserOrderType() == 0) {
                                        updateLoPrice(new BigDecimal(dataList.get(finalPos).getUnitPrice()).stripTrailingZeros());
                                        updateLoPriceSell(new BigDecimal(dataList.get(finalPos).getUnitPrice()).stripTrailingZeros());
                                        loAmount.setText(new BigDecimal(dataList.get(finalPos).getVolume()).stripTrailingZeros().toPlainString());
                                        loAmountSell.setText(new BigDecimal(dataList.get(finalPos).getVolume()).stripTrailingZeros().toPlainString());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception -->> holder.itemView.setOnClickListener");
                                }

                            }
                        });
                    }

                } else {
                    itemVH.price.setTextColor(context.getResources().getColor(R.color.colorBuyBack));
                    itemVH.price.setText("----");
                    itemVH.amount.setText("----");
                }

            } catch (Exception e) {
                Log.e(TAG, "InAdapterOrderRVBuy Exception " + e.getMessage());
                itemVH.price.setTextColor(context.getResources().getColor(R.color.colorBuyBack));
                itemVH.price.setText("----");
                itemVH.amount.setText("----");
            }
        }

        /**
         * Trims to the measured fit only when the fit is smaller than the data and at least the
         * first measured default, or, with the keyboard open, at least the keyboard-open default.
         * Example: with defaults of 12 and 6 and 40 levels, a fit of 8 gives 8 rows with the
         * keyboard open, but all 40 with it closed.
         */
        @Override
        public int getItemCount() {

            int returningSize = dataList.size();
            Log.e(TAG, "InAdapterOrderRVBuy orgBuyRVVisibleItem " + defMinBuyRVVisibleItem + " " + defMaxBuyRVVisibleItem + " " + returningSize + " " + orgBuyRVVisibleItem);
            if (orgBuyRVVisibleItem != 0 && (orgBuyRVVisibleItem < returningSize &&
                    ((orgBuyRVVisibleItem >= defMaxBuyRVVisibleItem) || (orgBuyRVVisibleItem >= defMinBuyRVVisibleItem && isKeyboardOpen)))) {

                if (!isDonePre)
                    calSumVolume();
                isDonePre = true;
                returningSize = orgBuyRVVisibleItem;
            } else if (returningSize == 0) {
                // Empty data shows 15 placeholder rows.
                return 15;
            }
            return returningSize;
        }


        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * A listener type shared by all four sockets, with a new instance for each socket. Text
     * messages go to onUpdate on the main thread, and everything else goes only to the log through
     * output.
     */
    public class WebSocketHandlerListener extends WebSocketListener {

        private WebSocket webSocket;
        /**
         * 1000 is the WebSocket close code for a normal closure.
         */
        public static final int NORMAL_CLOSURE_STATUS = 1000;


        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            this.webSocket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            // Text frames carry the JSON updates that onUpdate dispatches by type. It runs on the
            // UI thread, where the lists it changes are bound.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onUpdate("Receiving : ", text);
                }
            });
        }

        /**
         * Binary frames are only logged. Their hex text is not JSON, so output logs a parse error.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            output("Receiving bytes : ", bytes.hex());
        }

        /**
         * Answers the server's close with a normal close of its own, then logs.
         */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            output("Closing : " + code + " / ", reason);
        }

        /**
         * Failures are only logged. Nothing here reopens the socket; that happens only when a
         * method that opens sockets runs again.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            output("Error : ", t.getMessage());
        }
    }

    /**
     * Handles one socket message according to its type. success is only logged, trading adds a
     * trade to the history, ticker sets the mid price, order.book merges one price level into a
     * side, and user.orders adds an open order. Other types are ignored.
     */
    private void onUpdate(String str, String text) {

        Log.e(TAG, "onUpdate " + text);

        try {
            // Text that is not JSON fails here and is only logged by the outer catch.
            JSONObject json = new JSONObject(text);
            Log.e(TAG, "Parsing Done " + text);
            // Every socket message must carry "type"; a message without it ends in the outer catch
            // and is only logged. The listener hands each message to the UI thread, so the
            // runOnUiThread calls below run at once.
            final String type = json.getString("type");
            Log.e(TAG, "type " + type);
            Log.e(TAG, "type match " + type.equalsIgnoreCase("order.book"));
            try {
                // A missing or mistyped field in any branch makes getInt or getString throw. This
                // inner catch then drops the message and only logs it.
                if (type.equalsIgnoreCase("success")) {
                    Log.e(TAG, "onUpdate Success " + text);
                } else if (type.equalsIgnoreCase("trading")) {
                    Log.e(TAG, "onUpdate trading " + text);
                    int pk = json.getInt("pk");
                    String created_at = json.getString("created_at");
                    String closed_at = json.getString("closed_at");
                    String order_type = json.getString("order_type");

                    String volume = json.getString("amount");
                    String unity_price = json.getString("unit_price");
                    String sum = json.getString("sum");
                    // Read with get and joined to "" so that a non-string value is accepted as
                    // text.
                    String currPair = "" + json.get("currency_pair");
                    final Result result = new Result(pk, created_at, closed_at, order_type, volume, unity_price, sum, currPair);
                    // New trades go in at index 0, so each one shows as the first history row. As
                    // in the list built in onCreateView, at most 30 are kept.
                    OrderHistoryData.getCache().getResults().add(0, result);
                    if (OrderHistoryData.getCache().getResults().size() > 30)
                        OrderHistoryData.getCache().getResults().remove(30);
                    // runOnUiThread runs the adapter update at once, because onUpdate is already
                    // on the main thread.
                    getCont().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            orderHistoryAdapter.changeData(OrderHistoryData.getCache().getResults());
                            orderHistoryAdapter.notifyDataSetChanged();
                        }
                    });
                    Log.e(TAG, "onUpdate trading End ");
                } else if (type.equalsIgnoreCase("ticker")) {

                    Log.e(TAG, "onUpdate ticker " + text);
                    final String value = json.getString("last");
                    // The ticker's volume is what the mid price tap copies.
                    pr_am_midVol = json.getString("volume");
                    getCont().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pr_am_mid.setText(value);
                        }
                    });

                    Log.e(TAG, "onUpdate ticker end ");

                } else if (type.equalsIgnoreCase("order.book")) {

                    Log.e(TAG, "onUpdate order_book " + text);
                    // Each message carries one price level. The pair comes from the stored choice
                    // rather than the message, because the socket was subscribed for that pair.
                    final String order_type = json.getString("order_type");

                    final String sum = json.getString("sum");
                    final String unitPrice = json.getString("unit_price");
                    final String volume = json.getString("amount");
                    final String pair = preference.getChoosePairName();

                    if (order_type.equalsIgnoreCase("buying")) {
                        Log.e(TAG, "onUpdate order_book buying ");
                        orderBookBuyData.add(new Buying(volume, unitPrice, sum, order_type, pair));
                        // Collections.sort is stable, so the new level, appended last, sorts after
                        // an older level with an equal price. The loop then reaches the older one
                        // first as previousData and removes it, leaving the new one.
                        Collections.sort(orderBookBuyData, new Buying.SortByUnityPrice());
                        // drop the older entry when a price level appears twice
                        Buying previousData = null;
                        for (Buying a : orderBookBuyData) {
                            if (previousData != null) {
                                // Prices are compared as BigDecimal values, so 1.50 equals 1.5.
                                // Only the first duplicate pair is removed per message.
                                if (new BigDecimal(a.getUnitPrice()).compareTo(new BigDecimal(previousData.getUnitPrice())) == 0) {
                                    orderBookBuyData.remove(previousData);
                                    // Breaking right after remove ends the for-each loop before
                                    // its next step, which would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                            }
                            previousData = a;
                        }
                        getCont().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                orderBookBuyAdapter.changeData(orderBookBuyData);
                                orderBookBuyAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.e(TAG, "onUpdate order_book selling ");
                        // Selling levels go through the same append, stable sort and duplicate
                        // removal.
                        orderBookSellData.add(new Selling(volume, unitPrice, sum, order_type, pair));
                        Collections.sort(orderBookSellData, new Selling.SortByUnityPrice());
                        Selling previousData = null;
                        for (Selling a : orderBookSellData) {
                            if (previousData != null) {
                                if (new BigDecimal(a.getUnitPrice()).compareTo(new BigDecimal(previousData.getUnitPrice())) == 0) {
                                    orderBookSellData.remove(previousData);
                                    break;
                                }
                            }
                            previousData = a;
                        }

                        getCont().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // changeData recomputes the bar sum and notifies, and the scroll
                                // keeps the sell list at position 0.
                                orderBookSellAdapter.changeData(orderBookSellData);
                                orderBookRvSell.scrollToPosition(0);
                            }
                        });
                    }
                    Log.e(TAG, "OnUpdate End ");
                } else if (type.equalsIgnoreCase("user.orders")) {

                    Log.e(TAG, "onUpdate user.orders " + text);
                    // Each message becomes one open order for the stored pair in OpenOrderData's
                    // cache, and redrawing both books then shows the dot on its price level. The
                    // cache must already exist, or the inner catch drops the message.
                    int pk = json.getInt("pk");
                    String created_at = json.getString("created_at");
                    String closed_at = "" + json.getString("closed_at");
                    String order_type = json.getString("order_type");
                    String sum = json.getString("sum");
                    String pair = preference.getChoosePairName();
                    String volume = json.getString("amount");
                    String unity_price = json.getString("unit_price");
                    OpenOrderData.getCache().getResults().add(new OpenOrderResultList(pk, created_at, closed_at, order_type, sum, pair, volume, unity_price));
                    getCont().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            orderBookBuyAdapter.notifyDataSetChanged();
                            orderBookSellAdapter.notifyDataSetChanged();
                        }
                    });
                    Log.e(TAG, "OnUpdate End ");
                }
            } catch (Exception e) {
                Log.e(TAG, "OnUpdate  Exception Part 1" + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "OnUpdate Exception Paring Error" + e.getMessage());
        }
    }

    /**
     * Logs a socket event. If the text is JSON, it also logs the type and pair, and a missing key
     * is reported as not found.
     */
    public void output(String str, String txt) {
        Log.e(TAG, "output " + str + " " + txt);
        try {
            JSONObject json = new JSONObject(txt);
            try {
                Log.e(TAG, "output json.get type  " + json.get("type"));
                Log.e(TAG, "output json.get pair  " + json.get("pair"));
            } catch (Exception e1) {
                Log.e(TAG, "output obj not found  Done");
            }
        } catch (Exception e) {
            Log.e(TAG, "output Exception Paring Error");
        }
    }

    /**
     * When hidden, stopCall is set and all four sockets are closed. When shown, the percentage
     * labels are refreshed and, once a view exists, the history, both books, open-order socket,
     * balances, prices and ticker are reloaded. Any exception stops the rest of the branch and is
     * only logged.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        Log.e(TAG, TAG + " setUserVisibleHint " + isVisible + " ");
        super.setUserVisibleHint(isVisible);
        try {
            if (!isVisible) {
                stopCall = true;
                // Each close method handles a null field itself, so all four run even if some
                // socket was never opened.
                closeOrderBookWebSocket();
                closeWebSocketClient();
                closeUserOrderWebSocket();
                cancelMWSForLast();
            } else {
                Log.e(TAG, TAG + " setUserVisibleHint inside if ");
                // Resize mode makes the window shrink when the keyboard opens instead of panning.
                getAct().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // The percentages can change while the fragment is away, so the labels are
                // refreshed each time it is shown.
                to25Val = preference.getButtonPercentage(25);
                to50Val = preference.getButtonPercentage(50);
                to75Val = preference.getButtonPercentage(75);
                to100Val = preference.getButtonPercentage(100);

                to25.setText(to25Val + "%");
                to25Sell.setText(to25Val + "%");

                to50.setText(to50Val + "%");
                to50Sell.setText(to50Val + "%");

                to75.setText(to75Val + "%");
                to75Sell.setText(to75Val + "%");

                to100.setText(to100Val + "%");
                to100Sell.setText(to100Val + "%");
                stopCall = false;
                Log.e(TAG, TAG + " setUserVisibleHint inside if 2");
                // Without a view nothing below can be bound. In that case pendingCall is set, so
                // the next onCreateView starts the loads itself.
                if (getView() != null) {
                    Log.e(TAG, TAG + " setUserVisibleHint inside if 3");
                    if (trade_toolbar != null) {
                        Log.e(TAG, TAG + " setUserVisibleHint inside if 4");
                        trade_toolbar.setTitle("");
                    }

                    // Each time the fragment is shown, the sheet starts collapsed.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    Log.e(TAG, "HHHHHHHH " + preference.getBuySellChoice());

                    callOrderHistoryAPI();
                    callOrderBookBuyAPI();
                    callOrderBookSellAPI();
                    // The loads above are asynchronous, so this reset runs before their responses
                    // arrive. After a pair change, the lists are emptied first and then refilled
                    // with the new pair's data.
                    resetAdapterItems();
                    // Hiding closed the user's order socket, so showing opens it again.
                    callUserOrderWebSocket();

                    // The headers and hints are rebuilt from the stored pair, which may have
                    // changed through the picker while the fragment was away.
                    String[] currentPair = preference.getChoosePairName().split("/");
                    price_head_trade.setText(getCont().getString(R.string.price_trade_pair, currentPair[1].trim()));
                    amount_head_trade.setText(getCont().getString(R.string.amount_trade_pair, currentPair[0].trim()));
                    avl_curr.setText(currentPair[1]);
                    avl_curr_sell.setText(currentPair[0]);

                    price_head_trade2.setText(getCont().getString(R.string.price_trade_pair, currentPair[1].trim()));
                    amount_head_trade2.setText(getCont().getString(R.string.amount_trade_pair, currentPair[0].trim()));

                    loPrice.setHint(getString(R.string.price_trade_pair, currentPair[1]));
                    loPriceSell.setHint(getString(R.string.price_trade_pair, currentPair[1]));
                    String amtHint = getString(R.string.amount_trade_pair, currentPair[0]);
                    if (amtHint.length() > 11) {
                        amtHint = getString(R.string.amt_trade_pair, currentPair[0]);
                    }
                    loAmount.setHint(amtHint);
                    loAmountSell.setHint(amtHint);
                    toTotal.setHint(getString(R.string.total_trade_pair, currentPair[1]));
                    toTotalSell.setHint(getString(R.string.total_trade_pair, currentPair[1]));

                    if (orderBookSellAdapter != null && orderBookRvSell != null)
                        orderBookRvSell.scrollToPosition(0);

                    // Restores the saved side. Selecting the sell tab runs the tab listener, which
                    // refills the forms and reruns callAPIs.
                    if (preference.getBuySellChoice() != 1) {// 1 -->> sell
                        Log.e("HHHHHHHH", "        case 0 " + preference.getBuySellChoice());
                        trade_toolbarIcon.setImageResource(R.drawable.ic_trade_buy);
                        buySellTabLayout.getTabAt(0).select();
                    } else {
                        Log.e("HHHHHHHH", "        case 1: " + preference.getBuySellChoice());
                        trade_toolbarIcon.setImageResource(R.drawable.ic_trade_sell);
                        buySellTabLayout.getTabAt(1).select();
                    }
                    trade_toolbarIcon.setColorFilter(ContextCompat.getColor(getCont(), R.color.textColorPrimary));


                    // walletComplete is cleared so the balances reload every time the fragment is
                    // shown. Tickers reload only when the cache is empty.
                    tickersData = TickersData.getCache();
                    walletComplete = false;
                    if (tickersData != null && !tickersData.isEmpty()) {
                        marketComplete = true;
                        callAPIs();
                    } else {
                        marketComplete = false;
                        callAPIs();
                    }
                    // Cleared after this reload, so a later onCreateView does not start the loads
                    // a second time.
                    pendingCall = false;

                    // The adapter wraps this same array, so writing slot 0 and notifying shows the
                    // new name.
                    pairsName[0] = preference.getChoosePairName();
                    pairNameChooseSpin.setSelection(pairsName.length - 1);
                    pairNameChooseAdapter.notifyDataSetChanged();

                    Log.e("KKKKKKKKK", "new Handler()  ");
                    // Same ticker lookup as in setUpPRAM, run after the current main-thread work
                    // finishes.
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("KKKKKKKKK", "new Handler()  run");
                            String choosedPair = preference.getChoosePairName();
                            if (TickersData.getCache() != null) {
                                Log.e("KKKKKKKKK", "new Handler()  run");
                                for (final TickersData a : TickersData.getCache()) {
                                    Log.e("KKKKKKKKK", "a  " + a.getPair() + " l " + a.getLast());
                                    Log.e("KKKKKKKKK", "choosedPair  " + choosedPair);
                                    if (a.getPair().equalsIgnoreCase(choosedPair)) {
                                        Log.e("KKKKKKKKK", "in ififi  " + a.getPair() + " l " + a.getLast());
                                        getCont().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("KKKKKKKKK", "on ui " + a.getPair() + " l " + a.getLast());
                                                pr_am_mid.setText(a.getLast());
                                                pr_am_midVol = a.getVolume();
                                                callMWSForLast();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // The fragment is shown before any view exists, so onCreateView will start the
                    // loads.
                    pendingCall = true;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception -->> setUserVisibleHint " + e.getMessage());
        }
    }

    /**
     * BigDecimal.compareTo returns -1, 0 or 1, so -1 means the left side is smaller.
     */
    final int LESS_THAN = -1;

    public void callAPIs() {
        // A Retrofit call can be executed only once, so an executed or cancelled call is replaced
        // before it is enqueued again. The "JWT " prefix is part of the Authorization value.
        if (walletCall == null || walletCall.isExecuted())
            walletCall = API.callType().userBalance("JWT " + secure.getUserToken());
        if (marketCall.isExecuted() || marketCall.isCanceled()) marketCall = API.callType().tickersData();
        // Each load's success callback sets its flag and calls setNext, which acts only when both
        // flags are set. Example: with cached tickers, marketComplete is already true, so only the
        // wallet loads and its response fills the fields.
        if (!marketComplete)
            callMarketAPI();
        if (!walletComplete) callWalletAPI();
        // When both are already loaded, the fields are refilled at once.
        if (marketComplete && walletComplete)
            setNext();
    }

    /**
     * availableBalance and lastPrice feed the buy percentage buttons, and the two Sell fields feed
     * the sell buttons. They stay null until setNext, or a tap on the mid price or a row, sets
     * them.
     */
    BigDecimal availableBalance, availableBalanceSell, lastPrice, lastPriceSell;

    /**
     * Runs walletCall, which callAPIs has made fresh. On success it stores the body, sets
     * walletComplete and runs setNext. Const.changeBarColor gets true on success and false on
     * every error path. A failure leaves walletComplete false, so the next callAPIs tries again.
     */
    private void callWalletAPI() {

        walletCall.enqueue(new Callback<List<WalletData>>() {
            @Override
            public void onResponse(Call<List<WalletData>> call, Response<List<WalletData>> response) {
                try {
                    Log.e(TAG, "callWalletAPI() " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        walletData = response.body();
                        walletComplete = true;
                        setNext();
                        try {
                            Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callWalletAPI() 01" + e.getMessage());
                        }
                    } else {
                        try {
                            Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callWalletAPI() 02" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), false);
                    } catch (Exception e1) {
                        Log.e(TAG, "Exception --> callWalletAPI() 04" + e1.getMessage());
                    }
                    Log.e(TAG, "Exception --> callWalletAPI() 06 " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<WalletData>> call, Throwable t) {
                try {
                    Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception -->onFailure callWalletAPI() 06" + e.getMessage());
                }
                Log.e(TAG, "onFailure --> onFailure callWalletAPI() 08" + t.getMessage() + " " + t.toString());
            }
        });
    }

    /**
     * Once both loads are in, takes the chosen pair's last price and the two balances. When the
     * order type is 0, it then fills the price and available fields of both forms.
     */
    private void setNext() {
        try {
            Log.e("PAir Name", "Pair " + preference.getChoosePairName());
            // A fresh RQPreference replaces the field before the stored pair is read.
            preference = new RQPreference(getCont().getApplicationContext());
            Log.e("PAir Name", "Pair " + preference.getChoosePairName());
            Log.e("PAir Name", "Pair " + preference.getBuySellChoice());
            if (marketComplete && walletComplete) {
                // If several tickers match, the last one wins.
                for (TickersData a : tickersData)
                    if (a.getPair().equalsIgnoreCase(preference.getChoosePairName())) {
                        last = new BigDecimal(a.getLast());
                    }
                for (WalletData a : walletData)
                    if (a.getCurrency().getAbbreviation().equalsIgnoreCase(preference.getChoosePairName().split("/")[0])) {
                        avBlSell = a.getActiveBalance();
                    }
                for (WalletData a : walletData) {
                    if (a.getCurrency().getAbbreviation().equalsIgnoreCase(preference.getChoosePairName().split("/")[1])) {
                        // The quote balance is rounded to the currency's precision, rounding half
                        // down: with precision 2, 10.125 becomes 10.12 and 10.126 becomes 10.13.
                        // The base balance keeps its scale. A non-numeric precision throws, and
                        // the outer catch ends setNext.
                        avBl = a.getActiveBalance().setScale(Integer.parseInt(a.getCurrency().getPrecision()), BigDecimal.ROUND_HALF_DOWN);
                    }
                }
                if (preference.getUserOrderType() == 0) {
                    Log.e("Last", last.toPlainString());
                    try {
                        // Each update also sets the field text. The price write fires its watcher,
                        // which recomputes the total from the current amount.
                        updateLoPrice(last);
                        updatetoAvbl(avBl);
                        updateLoPriceSell(last);
                        updatetoAvblSell(avBlSell);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception -->> transaction.runOnCommit");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception setNext " + e.getMessage());
        }
    }

    /**
     * Runs marketCall, which callAPIs has made fresh. Results go to the shared cache, and setNext
     * runs if the wallet is already loaded.
     */
    private void callMarketAPI() {
        marketCall.enqueue(new Callback<List<TickersData>>() {
            @Override
            public void onResponse(Call<List<TickersData>> call, Response<List<TickersData>> response) {
                try {
                    Log.e(TAG, "callMarketAPI() " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        TickersData.setCache(response.body(), new PrimePreference(getCont()));
                        // setNext reads the new cache, not the list taken before the load. On a
                        // first visit the last price also starts from it.
                        tickersData = TickersData.getCache();
                        // cancelMWSForLast does not reset the field, so this runs only until the
                        // first ticker socket has been opened.
                        if (wsMarketLast == null) {
                            for (TickersData a : tickersData)
                                if (a.getPair().equalsIgnoreCase(preference.getChoosePairName())) {
                                    pr_am_mid.setText(a.getLast());
                                    pr_am_midVol = a.getVolume();
                                    callMWSForLast();
                                }
                        }

                        marketComplete = true;
                        setNext();
                        try {
                            Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callMarketAPI() 01" + e.getMessage());
                        }
                    } else {
                        // An unsuccessful response leaves marketComplete false, so the next
                        // callAPIs fetches the tickers again.
                        marketComplete = false;
                        try {
                            Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callMarketAPI() 02" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    marketComplete = false;
                    try {
                        Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), false);
                    } catch (Exception e1) {
                        Log.e(TAG, "Exception --> callMarketAPI() 04" + e1.getMessage());
                    }
                    Log.e(TAG, "Exception --> callMarketAPI() 06 " + e.getMessage() + " " + e.getCause() + " " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Call<List<TickersData>> call, Throwable t) {
                marketComplete = false;
                try {
                    Const.changeBarColor(getCont(), trade_toolbar, getAct().getWindow(), false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> onFailure callMarketAPI() 06" + e.getMessage());
                }
                Log.e(TAG, "onFailure --> onFailure callMarketAPI()() 08" + t.getMessage() + " " + t.toString());
            }
        });
    }


    /**
     * On the market tab, back goes to the info tab; on other tabs it does nothing here.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getAct() != null && getCont().getCurrentItem() == HomeConst.MARKET_POS) {
                getCont().setCurrentItem(HomeConst.INFO_POS);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
    }

    /**
     * Runs the hidden path of setUserVisibleHint, which closes every socket and sets stopCall,
     * then clears pendingCall.
     */
    @Override
    public void onStop() {
        setUserVisibleHint(false);
        pendingCall = false;
        Log.e("PRAMFrag", TAG + " onStop ");
        super.onStop();

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels both pending REST loads, and callAPIs later replaces a cancelled market call. If no
     * wallet call exists yet, the exception is caught and logged.
     */
    @Override
    public void onStopParent() {
        try {
            walletCall.cancel();
            marketCall.cancel();
            onPause();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
        super.onStopParent();

    }

    @Override
    public void onResume() {
        // Without the bound views the screen is not reused, and HomeActivity is started afresh.
        // finishAffinity then closes this activity and those below it with the same affinity; if
        // that throws, only this activity is finished.
        if (marketTrades != null && getView() != null && trade_toolbar != null) {
            if (orderBookSellAdapter != null && orderBookRvSell != null)
                orderBookRvSell.scrollToPosition(0);
            // Back after onStop, which closed every socket: reload and reopen them.
            if (stopCall) {
                setUserVisibleHint(true);
                callUserOrderWebSocket();
            }
        } else {
            startActivity(new Intent(getCont(), HomeActivity.class));
            try {
                getCont().finishAffinity();
            } catch (Exception e) {
                getCont().finish();
            }
        }
        // Set on every resume, as in the shown path of setUserVisibleHint.
        getAct().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onResume();
    }

    /**
     * Loads the user's open orders using the JWT token. On success it stores them in
     * OpenOrderData's cache, redraws both books so the dots appear and opens the user order
     * socket. Failures only reach changeBarColor or the log.
     */
    private void callAPIOpenOrder() {

        SecurePreference preference = new SecurePreference(getCont().getApplicationContext());
        API.callType().openOrderData("JWT " + preference.getUserToken()).enqueue(new Callback<OpenOrderData>() {
            @Override
            public void onResponse(Call<OpenOrderData> call, Response<OpenOrderData> response) {
                try {
                    Log.e(TAG, " response " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        OpenOrderData.setCache(response.body());
                        // Both books are redrawn only when both adapters and their lists exist.
                        if (orderBookBuyAdapter != null && orderBookBuyAdapter.dataList != null && orderBookSellAdapter != null && orderBookSellAdapter.dataList != null) {
                            orderBookBuyAdapter.notifyDataSetChanged();
                            orderBookSellAdapter.notifyDataSetChanged();
                        }
                        callUserOrderWebSocket();
                    } else {
                        try {
                            Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                        } catch (Exception ef) {
                            Log.e(TAG, "Exception --> callAPI() " + ef.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                    } catch (Exception ef) {
                        Log.e(TAG, "Exception --> callAPI() " + ef.getMessage());
                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OpenOrderData> call, Throwable t) {
                Log.e(TAG, "onFailure " + t.toString());
            }
        });
    }

    /**
     * Sends the order with the JWT token and a JSON content type. The dialog, still showing from
     * the submit, switches to the creating-order message, and the final try dismisses it after
     * every outcome.
     */
    private void callTradeAPI(final TradeBodySend body) {
        Log.e("Send", "SS " + body);
        progressDialog.setMessage(getString(R.string.creating_order));
        SecurePreference preference = new SecurePreference(getCont().getApplicationContext());
        API.callType().createNewOrder("JWT " + preference.getUserToken(), "application/json;charset=UTF-8", body).enqueue(new Callback<NewOrderData>() {
            @Override
            public void onResponse(Call<NewOrderData> call, Response<NewOrderData> response) {
                try {
                    Log.e(TAG, "createNewOrder() " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        Const.showCustomMess(getCont(), R.string.order_creation_sucessfull, true);
                        // Both flags are cleared so callAPIs reloads the tickers and the wallet.
                        // setNext then refills the price and the reduced balance.
                        walletComplete = false;
                        marketComplete = false;
                        callAPIs();
                        // Only the buy amount is cleared, whichever side placed the order.
                        loAmount.setText("");
                        try {
                            Const.changeBarColor(getCont(), null, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> createNewOrder() 01" + e.getMessage());
                        }
                    } else {
                        try {
                            Const.showCustomMess(getCont(), R.string.order_creation_unsucessfull, false);
                            // Retrofit returns a null body for an unsuccessful response, so these
                            // reads throw NullPointerException, which is caught and logged.
                            Log.e(TAG, "getNonFieldErrors " + response.body().getNonFieldErrors());
                        } catch (NullPointerException e3) {
                            Log.e(TAG, "Exception --> createNewOrder() e3" + e3.getMessage());
                        }
                        try {
                            Log.e(TAG, "getDetail3 " + response.body().getDetail());
                        } catch (NullPointerException e3) {
                            Log.e(TAG, "Exception --> createNewOrder() e3" + e3.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                    } catch (Exception ef) {
                        Log.e(TAG, "Exception --> createNewOrder() 04" + ef.getMessage());
                    }
                    try {
                        Const.showCustomMess(getCont(), R.string.order_creation_unsucessfull, false);
                    } catch (Exception ef) {
                        Log.e(TAG, "Exception --> createNewOrder() 05 " + ef.getMessage());
                    }
                    Log.e(TAG, "Exception --> createNewOrder() 06 " + e.getMessage());
                }
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<NewOrderData> call, Throwable t) {
                try {
                    Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception -->onFailure createNewOrder() 06" + e.getMessage());
                }
                try {
                    Const.showCustomMess(getCont(), R.string.failed_to_create_order, false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> onFailure createNewOrder() 07" + e.getMessage());
                }
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                Log.e(TAG, "onFailure --> onFailure createNewOrder() 08" + t.getMessage() + " " + t.toString());
            }
        });
    }

    /**
     * Fills the buy form from a share of the quote balance: total = balance * stored percent, and
     * amount = total / price to 8 places, rounding half down. Example: a balance of 200, 25% and a
     * price of 4 give a total of 50.00 and an amount of 12.50000000. The guard stops the watchers
     * from recomputing while both fields are written.
     */
    private void percentageButton(int perVal) {
        inAfterChangeBuy = true;
        try {
            deSelectAll();
            String priceText = loPrice.getText().toString();
            // An empty price is filled from lastPrice. Parsing the empty text then throws, so the
            // catch below also uses lastPrice as the number. If lastPrice is null, the whole call
            // is only logged.
            if (priceText.isEmpty()) {
                loPrice.setText(lastPrice.toPlainString());
            }
            BigDecimal priceNumber;
            try {
                priceNumber = new BigDecimal(priceText);
            } catch (Exception e) {
                loPrice.setText(lastPrice.toPlainString());
                priceNumber = lastPrice;
            }
            BigDecimal balanceShare;
            String amountText = "0.0";
            switch (perVal) {
                case 25:
                    // String.valueOf turns the double into its short decimal text, so 25 / 100.0
                    // becomes exactly 0.25. new BigDecimal(double) would instead keep the full
                    // binary expansion, as it does for 0.1.
                    balanceShare = availableBalance.multiply(new BigDecimal(String.valueOf((double) to25Val / 100.0)));
                    // A zero or negative price leaves the amount at 0.0, while the total is still
                    // filled.
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            amountText = balanceShare.divide(priceNumber, 8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmount.setText(amountText);
                    toTotal.setText(balanceShare.toPlainString());
                    selectThis(to25);
                    break;
                case 50:
                    balanceShare = availableBalance.multiply(new BigDecimal(String.valueOf((double) to50Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            amountText = balanceShare.divide(priceNumber, 8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmount.setText(amountText);
                    toTotal.setText(balanceShare.toPlainString());
                    selectThis(to50);
                    break;
                case 75:
                    balanceShare = availableBalance.multiply(new BigDecimal(String.valueOf((double) to75Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            amountText = balanceShare.divide(priceNumber, 8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmount.setText(amountText);
                    toTotal.setText(balanceShare.toPlainString());
                    selectThis(to75);
                    break;
                case 100:
                    balanceShare = availableBalance.multiply(new BigDecimal(String.valueOf((double) to100Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            amountText = balanceShare.divide(priceNumber, 8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmount.setText(amountText);
                    toTotal.setText(balanceShare.toPlainString());
                    selectThis(to100);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> percentageButton " + e.getMessage());
        }
        inAfterChangeBuy = false;
    }

    /**
     * Fills the sell form from a share of the base balance: amount = balance * stored percent, and
     * total = amount * price at 8 places. Example: a balance of 3, 50% and a price of 20 give an
     * amount of 1.5 and a total of 30.00000000.
     */
    private void percentageSellButton(int perVal) {
        inAfterChangeSell = true;
        try {
            deSelectAll();
            String priceText = loPriceSell.getText().toString();
            if (priceText.isEmpty()) {
                loPriceSell.setText(lastPriceSell.toPlainString());
            }
            BigDecimal priceNumber;
            try {
                priceNumber = new BigDecimal(priceText);
            } catch (Exception e) {
                loPriceSell.setText(lastPriceSell.toPlainString());
                priceNumber = lastPriceSell;
            }
            BigDecimal balanceShare;
            String totalText = "0.0";
            switch (perVal) {
                case 25:
                    balanceShare = availableBalanceSell.multiply(new BigDecimal(String.valueOf((double) to25Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            totalText = balanceShare.multiply(priceNumber).setScale(8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmountSell.setText(balanceShare.toPlainString());
                    toTotalSell.setText(totalText);
                    selectThis(to25Sell);
                    break;
                case 50:
                    balanceShare = availableBalanceSell.multiply(new BigDecimal(String.valueOf((double) to50Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            totalText = balanceShare.multiply(priceNumber).setScale(8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmountSell.setText(balanceShare.toPlainString());
                    toTotalSell.setText(totalText);
                    selectThis(to50Sell);
                    break;
                case 75:
                    balanceShare = availableBalanceSell.multiply(new BigDecimal(String.valueOf((double) to75Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            totalText = balanceShare.multiply(priceNumber).setScale(8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmountSell.setText(balanceShare.toPlainString());
                    toTotalSell.setText(totalText);
                    selectThis(to75Sell);
                    break;
                case 100:
                    balanceShare = availableBalanceSell.multiply(new BigDecimal(String.valueOf((double) to100Val / 100.0)));
                    if (priceNumber.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            totalText = balanceShare.multiply(priceNumber).setScale(8, BigDecimal.ROUND_HALF_DOWN).toPlainString();
                        } catch (Exception e) {
                        }
                    }
                    loAmountSell.setText(balanceShare.toPlainString());
                    toTotalSell.setText(totalText);
                    selectThis(to100Sell);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> percentageButton " + e.getMessage());
        }
        inAfterChangeSell = false;

    }

    /**
     * Marks one percentage button as selected and remembers it in preSelected.
     */
    private void selectThis(Button current) {
        try {
            current.setBackground(getResources().getDrawable(R.drawable.per_button_border_selected));
            current.setTextColor(getResources().getColor(R.color.button_selected_color));
            preSelected = current;
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> selectThis " + e.getMessage());
        }
    }

    /**
     * Resets only the remembered button. That is enough because selectThis is the only place that
     * marks a button, and it always records that button here.
     */
    private void deSelectAll() {
        try {
            if (preSelected != null) {
                preSelected.setBackground(getResources().getDrawable(R.drawable.button_border));
                preSelected.setTextColor(getResources().getColor(R.color.textColorPrimary));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> deSelectAll " + e.getMessage());
        }
    }

    // steps the value down by one unit of its last decimal digit
    private void decreaseValue(EditText numText) {
        // Used for both buy fields. The guard blocks the watchers, so this method writes the total
        // itself after changing the field.
        inAfterChangeBuy = true;
        try {
            deSelectAll();
            String numTxt = numText.getText().toString();
            if (numTxt.isEmpty()) {
                numText.setText("0");
                toTotal.setText("0");
            } else {
                BigDecimal num;
                try {
                    num = new BigDecimal(numTxt);
                } catch (Exception e) {
                    num = BigDecimal.ZERO;
                }
                if (num.compareTo(BigDecimal.ZERO) <= 0) {
                    numText.setText("0");
                    toTotal.setText("0");
                } else {
                    StringBuilder sb = new StringBuilder("0");
                    int ln;
                    try {
                        // The step is one unit in the last decimal place: 1.25 has two decimals,
                        // which gives a step of 0.01, so 1.25 becomes 1.24.
                        ln = numTxt.split("\\.")[1].length();
                        sb.append(".");
                    } catch (Exception e) {
                        // Text without a dot has no index 1, so this throws. The whole length is
                        // used instead, which still builds a step of 1: for 150, three digits give
                        // the text 0001.
                        ln = numTxt.length();
                    }
                    for (int i = 0; i < ln - 1; i++) sb.append("0");
                    sb.append("1");

                    BigDecimal val = num.subtract(new BigDecimal(sb.toString()));
                    Log.e("Button", "rs loDecPrice ");
                    // A result below zero is clamped to 0.
                    if (val.compareTo(BigDecimal.ZERO) < 0) {
                        numText.setText("0");
                        toTotal.setText("0");
                    } else {
                        numText.setText(val.toPlainString());
                        // A leading 0 is added so that an empty field, or one like .5, still
                        // parses: .5 becomes 0.5.
                        BigDecimal amountNumber = new BigDecimal("0" + loAmount.getText().toString());
                        BigDecimal priceNumber = new BigDecimal("0" + loPrice.getText().toString());
                        BigDecimal totalNumber = amountNumber.multiply(priceNumber);
                        toTotal.setText(totalNumber.toPlainString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> decreaseValue " + e.getMessage());
        }
        inAfterChangeBuy = false;
    }

    // steps the value up by one unit of its last decimal digit
    private void increaseValue(EditText numText) {
        // Buy-form increment, mirroring decreaseValue: 0.999 becomes 1.000, keeping the digit
        // count of the step.
        inAfterChangeBuy = true;
        try {
            deSelectAll();
            String numTxt = numText.getText().toString();
            if (numTxt.isEmpty()) {
                numText.setText("0");
                toTotal.setText("0");
            } else {
                BigDecimal num;
                try {
                    num = new BigDecimal(numTxt);
                } catch (Exception e) {
                    num = BigDecimal.ZERO;
                }
                if (num.compareTo(BigDecimal.ZERO) < 0) {
                    numText.setText("0");
                    toTotal.setText("0");
                } else {
                    // Zero has no last digit to step, so it jumps to 0.1.
                    if (num.compareTo(BigDecimal.ZERO) == 0) {
                        numText.setText("0.1");
                        BigDecimal amountNumber = new BigDecimal("0" + loAmount.getText().toString());
                        BigDecimal priceNumber = new BigDecimal("0" + loPrice.getText().toString());
                        BigDecimal totalNumber = amountNumber.multiply(priceNumber);
                        toTotal.setText(totalNumber.toPlainString());
                    } else {
                        StringBuilder sb = new StringBuilder("0");
                        int ln;
                        try {
                            ln = numTxt.split("\\.")[1].length();
                            sb.append(".");
                        } catch (Exception e) {
                            ln = numTxt.length();
                        }
                        for (int i = 0; i < ln - 1; i++) sb.append("0");
                        sb.append("1");

                        BigDecimal val = num.add(new BigDecimal(sb.toString()));

                        Log.e("Button", "rs loDecPrice ");
                        numText.setText(val.toPlainString());
                        BigDecimal amountNumber = new BigDecimal("0" + loAmount.getText().toString());
                        BigDecimal priceNumber = new BigDecimal("0" + loPrice.getText().toString());
                        BigDecimal totalNumber = amountNumber.multiply(priceNumber);
                        toTotal.setText(totalNumber.toPlainString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> increaseValue " + e.getMessage());
        }
        inAfterChangeBuy = false;
    }

    /**
     * Sell-form decrement, with the same steps but using the sell guard and toTotalSell.
     */
    private void decreaseValueSell(EditText numText) {
        inAfterChangeSell = true;
        try {
            deSelectAll();
            String numTxt = numText.getText().toString();
            if (numTxt.isEmpty()) {
                numText.setText("0");
                toTotalSell.setText("0");
            } else {
                BigDecimal num;
                try {
                    num = new BigDecimal(numTxt);
                } catch (Exception e) {
                    num = BigDecimal.ZERO;
                }
                if (num.compareTo(BigDecimal.ZERO) <= 0) {
                    numText.setText("0");
                    toTotalSell.setText("0");
                } else {
                    StringBuilder sb = new StringBuilder("0");
                    int ln;
                    try {
                        ln = numTxt.split("\\.")[1].length();
                        sb.append(".");
                    } catch (Exception e) {
                        ln = numTxt.length();
                    }
                    for (int i = 0; i < ln - 1; i++) sb.append("0");
                    sb.append("1");

                    BigDecimal val = num.subtract(new BigDecimal(sb.toString()));
                    Log.e("Button", "rs loDecPrice ");
                    if (val.compareTo(BigDecimal.ZERO) < 0) {
                        numText.setText("0");
                        toTotalSell.setText("0");
                    } else {
                        numText.setText(val.toPlainString());
                        BigDecimal amB = new BigDecimal("0" + loAmountSell.getText().toString());
                        BigDecimal prB = new BigDecimal("0" + loPriceSell.getText().toString());
                        BigDecimal totalB = amB.multiply(prB);
                        toTotalSell.setText(totalB.toPlainString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> decreaseValue " + e.getMessage());
        }
        inAfterChangeSell = false;
    }

    /**
     * Sell-form increment, mirroring increaseValue.
     */
    private void increaseValueSell(EditText numText) {
        inAfterChangeSell = true;
        try {
            deSelectAll();
            String numTxt = numText.getText().toString();
            if (numTxt.isEmpty()) {
                numText.setText("0");
                toTotalSell.setText("0");
            } else {
                BigDecimal num;
                try {
                    num = new BigDecimal(numTxt);
                } catch (Exception e) {
                    num = BigDecimal.ZERO;
                }
                if (num.compareTo(BigDecimal.ZERO) < 0) {
                    numText.setText("0");
                    toTotalSell.setText("0");
                } else {
                    if (num.compareTo(BigDecimal.ZERO) == 0) {
                        numText.setText("0.1");
                        BigDecimal amB = new BigDecimal("0" + loAmountSell.getText().toString());
                        BigDecimal prB = new BigDecimal("0" + loPriceSell.getText().toString());
                        BigDecimal totalB = amB.multiply(prB);
                        toTotalSell.setText(totalB.toPlainString());
                    } else {
                        StringBuilder sb = new StringBuilder("0");
                        int ln;
                        try {
                            ln = numTxt.split("\\.")[1].length();
                            sb.append(".");
                        } catch (Exception e) {
                            ln = numTxt.length();
                        }
                        for (int i = 0; i < ln - 1; i++) sb.append("0");
                        sb.append("1");

                        BigDecimal val = num.add(new BigDecimal(sb.toString()));

                        Log.e("Button", "rs loDecPrice ");
                        numText.setText(val.toPlainString());
                        BigDecimal amB = new BigDecimal("0" + loAmountSell.getText().toString());
                        BigDecimal prB = new BigDecimal("0" + loPriceSell.getText().toString());
                        BigDecimal totalB = amB.multiply(prB);
                        toTotalSell.setText(totalB.toPlainString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> increaseValue " + e.getMessage());
        }
        inAfterChangeSell = false;

    }

    /**
     * Stores the price as lastPrice for the percentage buttons and tab changes, then writes it to
     * the field, which fires the price watcher and recomputes the total.
     */
    public void updateLoPrice(BigDecimal price) {
        try {
            lastPrice = price;
            loPrice.setText(price.toPlainString());
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> updateLoPrice" + e.getMessage());
        }
    }

    public void updateLoPriceSell(BigDecimal price) {
        try {
            lastPriceSell = price;
            loPriceSell.setText(price.toPlainString());
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> updateLoPrice" + e.getMessage());
        }
    }

    /**
     * Stores the number that the percentage buttons use and shows the text that the buy submit
     * parses back.
     */
    public void updatetoAvbl(BigDecimal avbl) {
        try {
            availableBalance = avbl;
            toAvbl.setText(avbl.toPlainString());
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> updatetoAvbl " + e.getMessage());
        }
    }

    public void updatetoAvblSell(BigDecimal avbl) {
        try {
            availableBalanceSell = avbl;
            toAvblSell.setText(avbl.toPlainString());
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> updatetoAvblSell " + e.getMessage());
        }
    }

    /**
     * Resets both forms on a tab change: the price goes back to the last known value or empty, and
     * the total and amount are cleared. The amount is cleared last, so its watcher leaves the
     * total at 0.0 times the price rather than empty, e.g. 0.0 for a price of 5.
     */
    public void updateOnButtonChange(int choice) {

        try {

            if (lastPriceSell != null) {
                loPriceSell.setText(lastPriceSell.toPlainString());
            } else {
                loPriceSell.setText("");
            }
            toTotalSell.setText("");
            loAmountSell.setText("");
            if (lastPrice != null) {
                loPrice.setText(lastPrice.toPlainString());
            } else {
                loPrice.setText("");
            }
            toTotal.setText("");
            loAmount.setText("");
        } catch (Exception e) {
            Log.e(TAG, "Exception -- > updateOnButtonChange");
        }
    }

    /**
     * Hides the keyboard once the activity exists, using the window token of the fragment's view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /**
     * Hides the keyboard only when some view in the activity has focus, because the token comes
     * from that view.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAct().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getAct().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getAct().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Trade history rows showing the time, the price colored by side and the amount, with currency
     * codes taken from the stored pair.
     */
    class OrderHistoryAdapter extends GenericAdapter<Result> {

        RQPreference rqPreference;

        public OrderHistoryAdapter(Context cont, List<Result> list) {
            super(cont, list);
            rqPreference = new RQPreference(cont);
        }

        @Override
        public void changeData(List<Result> list) {
            this.dataList = list;
            notifyDataSetChanged();
        }

        @Override
        public OrderHistoryItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_order_history_list_item, parent, false);
            return new OrderHistoryItemVH(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // getItemViewType always returns 0, so every row takes this path.
            if (holder.getItemViewType() == 0) {
                OrderHistoryItemVH itemVH = (OrderHistoryItemVH) holder;
                try {
                    // Placeholder rows, 10 of them while the list is empty, fail this check and
                    // show dashes.
                    if (dataList != null && !dataList.isEmpty() && dataList.get(pos) != null && dataList.get(pos).getSide() != null && !dataList.get(pos).getSide().isEmpty()) {
                        long timeMilli;
                        Result result = dataList.get(pos);
                        try {
                            // closed_at is either epoch seconds or an ISO timestamp in GMT
                            timeMilli = Long.parseLong(result.getClosedAt()) * 1000;
                        } catch (Exception e) {

                            // The pattern needs milliseconds and a literal Z. Text without the
                            // .SSS part fails to parse and the time becomes -1, which is still
                            // formatted.
                            String str_Local_timeZone = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                            SimpleDateFormat local_formatter = new SimpleDateFormat(str_Local_timeZone);
                            local_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                            try {
                                Date date = local_formatter.parse(result.getClosedAt());
                                timeMilli = date.getTime();
                                Log.e(TAG, "timeMilli_ " + timeMilli);
                            } catch (ParseException p) {
                                timeMilli = -1;
                            }
                        }
                        try {
                            // The currency codes come from the stored pair, not from the trade:
                            // the price gets the quote code and the amount the base code.
                            String curPair = rqPreference.getChoosePairName();
                            String[] split = curPair.split("/");
                            setPrice(itemVH.price, result.getUnitPrice(), result.getSide(), split[1]);
                            setValues(itemVH.amount, result.getVolume(), split[0]);
                        } catch (Exception e) {
                            // If the pair has no slash, only the raw volume is shown.
                            itemVH.amount.setText(result.getVolume());
                        }
                        setTimeStamp(itemVH.time, timeMilli);
                    } else {
                        itemVH.time.setText("----");
                        itemVH.price.setText("----");
                        itemVH.amount.setText("----");
                    }
                } catch (Exception e) {
                    itemVH.time.setText("----");
                    itemVH.price.setText("----");
                    itemVH.amount.setText("----");
                }
            }
        }

        /**
         * Shows p1 followed by a space and p2. Everything from the first space onward is drawn in
         * the secondary color at 40% size, so for 1.5 AAA the code AAA appears small and in that
         * color.
         */
        private void setValues(TextView text, String p1, String p2) {

            String str = p1 + " " + p2;
            Spannable spanRan = new SpannableString(p1 + " " + p2);
            spanRan.setSpan(new ForegroundColorSpan(getColor(R.color.textColorSecondary)), str.indexOf(" "), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRan.setSpan(new RelativeSizeSpan(0.4f), str.indexOf(" "), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(spanRan);
        }

        @Override
        public int getItemCount() {

            // Shows 10 placeholder rows while the list is empty.
            return dataList.size() == 0 ? 10 : dataList.size();
        }

        /**
         * Shows the price cut to 10 characters, so 0.123456789 becomes 0.12345678, followed by the
         * quote code. The color depends on the side: buying uses the buy color, and anything else
         * the sell color.
         */
        private void setPrice(TextView text, String p1, String p2, String p3) {

            if (p1.length() > 10) {
                p1 = p1.substring(0, 10);
            }
            setValues(text, p1, p3);

            Log.e("price3", "Price is " + p1 + "   " + text.getText().toString());

            if (p2.equalsIgnoreCase("buying")) {
                text.setTextColor(getColor(R.color.colorBuyBack));
            } else {
                text.setTextColor(getColor(R.color.colorSellBack));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        class OrderHistoryItemVH extends ItemViewHolder {
            TextView time, price, amount;

            OrderHistoryItemVH(View view) {
                super(view);
                price = findById(R.id.price);
                time = findById(R.id.timestamp);
                amount = findById(R.id.amount);
            }
        }

        /**
         * Shows the given time in the device time zone, formatted for the
         * app language.
         *
         * @param tv        Text View to be set the time stamp.
         * @param timestamp Time stamp value in milliseconds.
         */
        private void setTimeStamp(TextView tv, long timestamp) {

            // Formats in the device's default time zone.
            TimeZone timeZone = Calendar.getInstance().getTimeZone();
            Locale locale;
            String languageCode = new PrimePreference(TradesFragment.this.getContext()).getLanguageCode();
            // Only ru and uk get their own locale. Every other code falls back to en-US, and the
            // month names follow that locale. The pattern has no year.
            if (languageCode.equalsIgnoreCase("ru")) {
                locale = new Locale("ru", "RU");
            } else if (languageCode.equalsIgnoreCase("uk")) {
                locale = new Locale("uk", "UA");
            } else {
                locale = new Locale("en", "US");
            }

            SimpleDateFormat formatter = new SimpleDateFormat("d MMM HH:mm:ss", locale);
            formatter.setTimeZone(timeZone);

            String msg = formatter.format(new Date(timestamp));
            tv.setText(msg);
            Log.e(TAG, "Time: " + msg);
        }
    }
}
