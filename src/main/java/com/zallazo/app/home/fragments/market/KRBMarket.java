/*
 * Shows the KRB rows of the shared ticker cache in a pull-to-refresh list with three sortable
 * column headers and a search filter. onCreateView inflates the views, takes rows from TickersData
 * or fetches them through callTickerGetAPI, and builds the adapter. createMainMarketFragSetUp then
 * wires the headers and resets the sort to name ascending. Each time the tab is shown,
 * setUserVisibleHint attaches the adapter, reloads, re-sorts and re-filters; if the views are not
 * built yet it sets isPendingMC instead. lastSortPos and lastSortType hold the current sort:
 * selectThis writes them, and the fetch, refresh and re-sort paths read them.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.R;
import com.zallazo.app.data.TickersData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KRBMarket extends MHBFragment {

    /**
     * Pair code used both to pick rows from TickersData and as the argument of every fetch in this
     * class; getTitle returns it too.
     */
    private static final String THIS_PAIR = "KRB";

    public TextView changeSort;
    /**
     * Header currently highlighted, kept so selectThis can reset it when another header is chosen;
     * null until the first selectThis.
     */
    public TextView lastSelectView;
    /**
     * Column of the current sort as mainMarketSorted reads it: 0 name, 1 value, 2 change. Only
     * selectThis changes it here.
     */
    public int lastSortPos;
    /**
     * Direction of the current sort: 0 ascending, 1 descending. Header clicks read it to pick the
     * next direction.
     */
    public int lastSortType;
    public TextView nameSort;
    public TextView valueSort;

    // Set when the tab becomes visible before its views and adapter exist.
    public boolean isPendingMC = false;

    /**
     * Search box held from outside this fragment; setUserVisibleHint reads its expanded state and
     * query. It is null when the no-argument constructor is used.
     */
    SearchView searchView;

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public KRBMarket() {
        this(null);
    }

    public KRBMarket(SearchView searchView) {
        this.searchView = searchView;
    }

    public static String getTitle() {
        return THIS_PAIR;
    }

    public static KRBMarket newInstance(SearchView searchView) {
        Log.e("Home Instance Market", "KRBMarket newInstance");
        return new KRBMarket(searchView);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View view = inflater.inflate(R.layout.fragment_market_pair, container, false);

        marketPair = (RecyclerView) view.findViewById(R.id.pair_recycler_view);
        nameSort = (TextView) view.findViewById(R.id.name_sort);
        valueSort = (TextView) view.findViewById(R.id.value_sort);
        changeSort = (TextView) view.findViewById(R.id.change_sort);
        progressView = view.findViewById(R.id.progressView);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull re-fetches with the sort currently in effect rather than a
                        // default one.
                        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
                    }
                }
        );
        swipeLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light)
        );

        // Started before the cache check so the spinner already turns while a fetch runs.
        swipeLayout.setRefreshing(true);
        tickersDataList = TickersData.getPairOf(THIS_PAIR);

        // Fetches only when the cache has no KRB rows, and otherwise stops the spinner. The list
        // can still be null when the adapter is built below, and sorting it then fails inside
        // mainMarketSorted's catch.
        if (tickersDataList == null || tickersDataList.size() <= 0) {
            callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
        } else {
            swipeLayout.setRefreshing(false);
        }

        layoutManager = new LinearLayoutManager(getAct());
        marketPair.setItemAnimator(new DefaultItemAnimator());
        marketPair.setLayoutManager(layoutManager);

        // The adapter is built on every view creation but attached here only on the pending path;
        // otherwise setUserVisibleHint attaches it when the tab is shown.
        adapter = new GenMarketAdapter(getCont(), tickersDataList);

        // isPendingMC means the tab became visible before this view existed, so the visible-tab
        // work is done now: a fetch and attaching the adapter.
        if (isPendingMC) {
            callFavAPI();
            marketPair.setAdapter(adapter);
        }

        // Runs after the adapter exists because it sorts adapter.dataList; it also resets the sort
        // to name ascending, overriding any column chosen before the view was rebuilt.
        createMainMarketFragSetUp();
        return view;
    }

    /**
     * Fetches with the current sort; onCreateView calls it only on the pending-visibility path.
     */
    private void callFavAPI() {
        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "KRBMarket setUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null) {
                // Both are set only in onCreateView, so this branch needs the view to have been
                // built; if not, the work is deferred through isPendingMC.
                if (marketPair != null && adapter != null) {
                    marketPair.setAdapter(adapter);
                    // With no cache at all a fetch is started. With a cache, the KRB rows are
                    // reloaded from it, which drops any earlier search filter before the sort and
                    // filter below are applied again.
                    if (TickersData.getCache() == null) {
                        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
                    } else {
                        tickersDataList = TickersData.getPairOf(THIS_PAIR);
                        adapter.dataList = tickersDataList;
                        adapter.notifyDataSetChanged();
                    }
                    try {
                        mainMarketSorted();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception mainMarketFragment " + e.getMessage());
                    }

                    // Re-applies the open search query to the reloaded rows so the list matches
                    // the search box; a collapsed search leaves the full list.
                    if (!searchView.isIconified() && tickersDataList != null) {
                        adapter.dataList = filterMe(searchView.getQuery().toString(), tickersDataList);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    isPendingMC = true;
                }
            } else {
                isPendingMC = true;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Filters from the full cached KRB list rather than the current adapter list, so a shorter
     * query widens the result again. Needs onCreateView to have run, since adapter is set there.
     */
    public void startSearch(String query) {
        adapter.dataList = filterMe(query, TickersData.getPairOf(THIS_PAIR));
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps rows whose pair text contains the query, ignoring case: query "rb" keeps any pair
     * containing "RB", "Rb" or "rb".
     */
    private List<TickersData> filterMe(String query, List<TickersData> tickers) {
        // tickers must not be null, as its size is read here before any check.
        Log.e(TAG, "filterMe " + query + " " + tickers.size());
        if (query != null && query.length() > 0) {
            ArrayList<TickersData> ret = new ArrayList<>();

            for (int i = 0; i < tickers.size(); i++) {
                TickersData ticker = tickers.get(i);
                if (ticker.getPair().toUpperCase().contains(query.toUpperCase())) {
                    ret.add(ticker);
                }
            }

            return ret;
        } else {
            // A null or empty query returns the given list itself, not a copy, so later header
            // sorts reorder that same list.
            return tickers;
        }
    }

    private void createMainMarketFragSetUp() {
        Log.e(TAG, "KRBcreateMainMarketFragSetUp ");

        nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Direction toggles on lastSortType alone, not per column: after name ascending,
                // tapping value gives value descending, and tapping it again gives value
                // ascending.
                if (lastSortType == 0) {
                    selectThis(nameSort, arrows_desc, 0, 1);
                    // Sorts whatever the adapter currently shows, including a search-filtered
                    // list.
                    Collections.sort(adapter.dataList, new TickersData.SortByNameDec());
                    adapter.notifyDataSetChanged();
                } else {
                    selectThis(nameSort, arrows_asc, 0, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        valueSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        changeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Starts each new view at name ascending; mainMarketSorted then applies that order to the
        // list.
        selectThis(nameSort, arrows_asc, 0, 0);
        mainMarketSorted();
    }


    /**
     * Re-applies the stored column and direction to adapter.dataList; a lastSortPos outside 0 to 2
     * leaves the order unchanged.
     */
    private void mainMarketSorted() {
        Log.e(TAG, "KRBmainMarketSorted lastPos " + lastSortPos);
        Log.e(TAG, "KRBmainMarketSorted lastSortType " + lastSortType);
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

    @Override
    public void selectThis(TextView textView, Drawable sortIcon, int lastSortPos, int lastSortType) {
        super.selectThis(textView, sortIcon, lastSortPos, lastSortType);
        Log.e(TAG, "KRB selectThis");
        // Stored after the superclass call, so these are the values mainMarketSorted and the
        // header clicks read next.
        this.lastSortPos = lastSortPos;
        this.lastSortType = lastSortType;
        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        textView.setCompoundDrawables(null, null, sortIcon, null);
        // Only a different previous header is reset to the neutral arrows and primary color;
        // tapping the same header again keeps it highlighted with the new icon.
        if (lastSelectView != null && lastSelectView != textView) {
            lastSelectView.setCompoundDrawables(null, null, arrows, null);
            lastSelectView.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }
        lastSelectView = textView;
    }
}
