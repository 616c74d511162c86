/*
 * Shows the cached BTC tickers in a swipe-refreshable list that three header labels sort by name,
 * value or change, and that a search query can narrow. Rows come from TickersData.getPairOf("BTC")
 * when the cache holds them, otherwise from callTickerGetAPI with the current sort, and each path
 * hands its list to the shared adapter. lastSortPos (0 name, 1 value, 2 change) and lastSortType
 * (0 ascending, 1 descending) are written only by selectThis and read by the header handlers,
 * mainMarketSorted and every fetch. If the visibility hint arrives before the view exists,
 * isPendingMC moves attaching the adapter and fetching into onCreateView.
 */
package com.zallazo.app.home.fragments.market;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.R;
import com.zallazo.app.data.TickersData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BTCMarket extends MHBFragment {

    /**
     * Header labels for the three sort columns; lastSelectView is the one currently highlighted,
     * so selectThis can reset it when a different one is chosen.
     */
    public TextView nameSort, valueSort, changeSort, lastSelectView;
    /**
     * lastSortPos picks the column (0 name, 1 value, 2 change) and lastSortType the direction (0
     * ascending, 1 descending); both are also passed to each callTickerGetAPI call.
     */
    public int lastSortPos, lastSortType;
    private static final String THIS_PAIR = "BTC";
    /**
     * Set when setUserVisibleHint runs before the view or adapter exists; onCreateView then does
     * the fetch and adapter attachment itself.
     */
    public boolean isPendingMC = false;
    /**
     * Read in setUserVisibleHint to reapply an active query; null when built through the
     * no-argument constructor.
     */
    SearchView searchView;

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public BTCMarket() {
        this(null);
    }

    public BTCMarket(SearchView searchView) {
        this.searchView = searchView;
    }

    public static BTCMarket newInstance(SearchView searchView) {
        Log.e("Home Instance Market", "BTCMarket newInstance");
        return new BTCMarket(searchView);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View view = inflater.inflate(R.layout.fragment_market_pair, container, false);
        marketPair = view.findViewById(R.id.pair_recycler_view);
        nameSort = view.findViewById(R.id.name_sort);
        valueSort = view.findViewById(R.id.value_sort);
        changeSort = view.findViewById(R.id.change_sort);
        progressView = view.findViewById(R.id.progressView);

        swipeLayout = view.findViewById(R.id.swipe_container);

        // A pull to refresh refetches with the current column and direction, so the new rows keep
        // the order the user chose.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
            }
        });
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // The spinner starts on and is turned off below only when cached rows already exist;
        // otherwise it stays on while the fetch runs.
        swipeLayout.setRefreshing(true);
        layoutManager = new LinearLayoutManager(getAct());
        marketPair.setItemAnimator(new DefaultItemAnimator());
        marketPair.setLayoutManager(layoutManager);
        tickersDataList = TickersData.getPairOf("BTC");
        // Built from the cached list, which may still be null or empty at this point.
        adapter = new GenMarketAdapter(getCont(), tickersDataList);

        // Visibility arrived before the view was built, so the work setUserVisibleHint skipped is
        // done here; otherwise the adapter is attached only in setUserVisibleHint.
        if (isPendingMC) {
            callFavAPI();
            marketPair.setAdapter(adapter);
        }
        // A null or empty cache triggers a fetch; otherwise the cached rows are shown and the
        // spinner is stopped.
        if (tickersDataList == null || tickersDataList.size() <= 0)
            callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
        else
            swipeLayout.setRefreshing(false);

        // Wires the headers and resets the sort to name ascending, so a recreated view starts in
        // that order whatever was chosen before.
        createMainMarketFragSetUp();

        return view;
    }

    /**
     * Fetches with the current sort; called only for the deferred case in onCreateView.
     */
    private void callFavAPI() {
        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "BTCMarket setUserVisibleHint " + isVisibleToUser);
        // Only becoming visible does work; hiding just passes the hint on.
        if (isVisibleToUser) {
            if (getView() != null) {
                // Both the list view and the adapter must exist; otherwise the refresh is
                // postponed through isPendingMC.
                if (marketPair != null && adapter != null) {
                    marketPair.setAdapter(adapter);
                    // With no cache at all a fetch starts; otherwise the BTC rows are reread from
                    // the cache and replace whatever list the adapter held.
                    if (TickersData.getCache() == null)
                        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
                    else {
                        tickersDataList = TickersData.getPairOf("BTC");
                        adapter.dataList = tickersDataList;
                        adapter.notifyDataSetChanged();
                    }
                    try {
                        // Reapplies the remembered column and direction to the fresh list before
                        // any filtering.
                        mainMarketSorted();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception mainMarketFragment " + e.getMessage());
                    }
                    // An expanded search view means a query may be active; filtering the sorted
                    // list keeps its order. Example: query "eth" keeps only pairs whose
                    // upper-cased name contains "ETH".
                    if (!searchView.isIconified() && tickersDataList != null) {
                        adapter.dataList = filterMe(searchView.getQuery().toString(), tickersDataList);
                        adapter.notifyDataSetChanged();
                    }
                } else isPendingMC = true;
            } else {
                isPendingMC = true;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Filters a fresh read of the BTC cache rather than the current adapter list, so a shorter
     * query brings back rows a longer one removed; no sort is reapplied here.
     */
    public void startSearch(String query) {
        adapter.dataList = filterMe(query, TickersData.getPairOf("BTC"));
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps tickers whose pair contains the query, comparing both upper-cased, so "btc" and "BTC"
     * match alike. The list must not be null, since its size is read first. A null or empty query
     * returns the given list itself, not a copy, so later in-place sorts reorder that list.
     */
    private List<TickersData> filterMe(String query, List<TickersData> tickersData) {
        Log.e(TAG, "filterMe " + query + " " + tickersData.size());
        if (query != null && query.length() > 0) {
            ArrayList<TickersData> newList = new ArrayList<>();
            for (int i = 0; i < tickersData.size(); i++) {
                TickersData ticker = tickersData.get(i);
                if (ticker.getPair().toUpperCase().contains(query.toUpperCase()))
                    newList.add(ticker);
            }
            return newList;
        } else
            return tickersData;
    }

    /**
     * Installs the three header click handlers, then selects name ascending and sorts to match.
     */
    private void createMainMarketFragSetUp() {
        Log.e(TAG, "BTC" + "createMainMarketFragSetUp ");
        nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The direction toggles on lastSortType alone, whichever column was used last:
                // after name ascending (type 0), tapping value sorts value descending (type 1).
                if (lastSortType == 0) {
                    selectThis(nameSort, arrows_desc, 0, 1);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameDec());
                    adapter.notifyDataSetChanged();
                } else {
                    selectThis(nameSort, arrows_asc, 0, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Same toggle as the name header, for column 1.
        valueSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastSortType == 0) {
                    selectThis(valueSort, arrows_desc, 1, 1);
                    Collections.sort(adapter.dataList, new TickersData.SortByValueDec());
                    adapter.notifyDataSetChanged();
                } else {
                    selectThis(valueSort, arrows_asc, 1, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByValueAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Same toggle, for column 2.
        changeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastSortType == 0) {
                    selectThis(changeSort, arrows_desc, 2, 1);
                    Collections.sort(adapter.dataList, new TickersData.SortByChangeDec());
                    adapter.notifyDataSetChanged();
                } else {
                    selectThis(changeSort, arrows_asc, 2, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByChangeAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Overrides any earlier choice with position 0 and type 0, so mainMarketSorted below
        // always sorts by name ascending here.
        selectThis(nameSort, arrows_asc, 0, 0);
        mainMarketSorted();
    }

    /**
     * Re-sorts adapter.dataList in place from the remembered column and direction and notifies the
     * adapter; a position outside 0 to 2 leaves the list untouched, and any exception, such as one
     * from a null list, is logged instead of propagating.
     */
    private void mainMarketSorted() {
        Log.e(TAG, THIS_PAIR + "mainMarketSorted lastPos " + lastSortPos);
        Log.e(TAG, THIS_PAIR + "mainMarketSorted lastSortType " + lastSortType);
        try {
            switch (lastSortPos) {

                case 0:
                    if (lastSortType == 0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByNameAcs());
                        adapter.notifyDataSetChanged();
                    } else {
                        Collections.sort(adapter.dataList, new TickersData.SortByNameDec());
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    if (lastSortType == 0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByValueAcs());
                        adapter.notifyDataSetChanged();
                    } else {
                        Collections.sort(adapter.dataList, new TickersData.SortByValueDec());
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (lastSortType == 0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByChangeAcs());
                        adapter.notifyDataSetChanged();
                    } else {
                        Collections.sort(adapter.dataList, new TickersData.SortByChangeDec());
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception mainMarketFragment " + e.getMessage());
        }
    }

    /**
     * Records the chosen column and direction, highlights the tapped label with the accent colour
     * and the given arrow, and returns the previously selected label to the neutral arrows icon
     * and primary text colour.
     */
    @Override
    public void selectThis(TextView textView, Drawable icon, int currentPos, int sortType) {
        super.selectThis(textView, icon, currentPos, sortType);
        Log.e(TAG, THIS_PAIR + " selectThis");

        lastSortPos = currentPos;
        lastSortType = sortType;

        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        // setCompoundDrawables draws with the drawable's existing bounds, so icon must already
        // have bounds set to appear.
        textView.setCompoundDrawables(null, null, icon, null);
        // Choosing the same label again skips the reset, so its new arrow is not replaced.
        if (lastSelectView != null && lastSelectView != textView) {
            lastSelectView.setCompoundDrawables(null, null, arrows, null);
            lastSelectView.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }
        lastSelectView = textView;
    }

    /**
     * The tab title is the same code used to fetch and read this market.
     */
    public static String getTitle() {
        return THIS_PAIR;
    }
}
