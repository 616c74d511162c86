/*
 * Shows the favourite tickers, read from TickersData under the "FAV" code, in a swipe-refreshable
 * list with three sortable headers and a search filter. When the list is null or empty,
 * progressView shows an empty-favourites message with an image instead. lastSortPos and
 * lastSortType carry column and direction between selectThis, the header handlers,
 * mainMarketSorted and every fetch. isPendingMC moves adapter attachment and fetching into
 * onCreateView when the visibility hint arrives before the view exists.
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

public class FavouriteMarket extends MHBFragment {
    /**
     * Header labels; lastSelectView tracks the highlighted one so it can be reset when another
     * label is chosen.
     */
    public TextView nameSort, valueSort, changeSort, lastSelectView;
    /**
     * Column (0 name, 1 value, 2 change) and direction (0 ascending, 1 descending) of the current
     * sort.
     */
    public int lastSortPos, lastSortType;
    private static final String THIS_PAIR = "FAV";
    /**
     * Set when the page became visible before its view or adapter existed; checked in
     * onCreateView.
     */
    public boolean isPendingMC = false;
    /**
     * Set only by the constructors and null through the no-argument one; read in
     * setUserVisibleHint to reapply an active query.
     */
    private final SearchView searchView;

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public FavouriteMarket() {
        this(null);
    }

    public FavouriteMarket(SearchView searchView) {
        this.searchView = searchView;

    }

    public static FavouriteMarket newInstance(SearchView searchView) {
        Log.e("Home Instance Market", "FavouriteMarket newInstance");
        return new FavouriteMarket(searchView);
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

        // A pull to refresh refetches favourites with the current sort; unlike the BTC page, the
        // spinner is not started when the view is built.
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
        // With no cache a fetch starts and tickersDataList keeps its previous value; otherwise the
        // favourites are read from the cache.
        if (TickersData.getCache() == null)
            callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
        else tickersDataList = TickersData.getPairOf(THIS_PAIR);
        // A null or empty list turns progressView into a visible empty-favourites message, with
        // the image placed below the text.
        if (tickersDataList == null || tickersDataList.size() <= 0) {
            ((TextView) progressView).setText(R.string.fav_list_empty);
            progressView.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_hamster);
            // setCompoundDrawablesRelative uses the drawable's current bounds, which default to
            // zero size, so they are set to its intrinsic size first or the image would not show.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ((TextView) progressView).setCompoundDrawablesRelative(null, null, null, drawable);
        }
        layoutManager = new LinearLayoutManager(getAct());
        marketPair.setItemAnimator(new DefaultItemAnimator());
        marketPair.setLayoutManager(layoutManager);
        // The extra true argument is passed only on this page; the list may be null or empty here.
        adapter = new GenMarketAdapter(getCont(), tickersDataList, true);
        // Does the deferred work from setUserVisibleHint: fetch and attach the adapter, which is
        // otherwise attached only when the page becomes visible.
        if (isPendingMC) {
            callFavAPI();
            marketPair.setAdapter(adapter);
        }

        // Wires the headers and starts from name ascending regardless of earlier sort state.
        createMainMarketFragSetUp();

        return view;
    }

    /**
     * Fetches favourites with the current sort; called only for the deferred case.
     */
    private void callFavAPI() {
        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "FAVMarket setUserVisibleHint " + isVisibleToUser);
        // Only becoming visible does work; hiding just forwards the hint.
        if (isVisibleToUser) {
            if (getView() != null) {
                // Without both the list view and the adapter, the refresh is postponed through
                // isPendingMC.
                if (marketPair != null && adapter != null) {

                    marketPair.setAdapter(adapter);
                    // Each time the page is shown, favourites are reread from the cache and
                    // replace the adapter's list, or fetched when there is no cache.
                    if (TickersData.getCache() == null)
                        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
                    else {
                        tickersDataList = TickersData.getPairOf(THIS_PAIR);
                        adapter.dataList = tickersDataList;
                        adapter.notifyDataSetChanged();
                    }
                    try {
                        // Applies the remembered sort to the new list before filtering.
                        mainMarketSorted();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception mainMarketFragment " + e.getMessage());
                    }

                    // An expanded search view means a query may be active; filtering the sorted
                    // list keeps its order. Example: query "usd" keeps pairs whose upper-cased
                    // name contains "USD".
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
     * Starts from a fresh cache read each time, so widening the query restores rows; no sort is
     * reapplied.
     */
    public void startSearch(String query) {
        adapter.dataList = filterMe(query, TickersData.getPairOf(THIS_PAIR));
        adapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on each pair; the list must be non-null since its size is
     * logged first. A null or empty query returns the input list itself, so sorting the adapter
     * list then reorders it.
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
     * Registers the toggling header handlers, then resets to name ascending and sorts.
     */
    private void createMainMarketFragSetUp() {
        Log.e(TAG, THIS_PAIR + "createMainMarketFragSetUp ");
        nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle reads only lastSortType, not which header was used last: after value
                // descending (type 1), tapping name gives name ascending (type 0).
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
        // Column 1, with the same direction toggle.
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
        // Column 2, with the same direction toggle.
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
        // selectThis sets position 0 and type 0 here, so mainMarketSorted below always sorts by
        // name ascending at this point.
        selectThis(nameSort, arrows_asc, 0, 0);
        mainMarketSorted();
    }

    /**
     * Maps lastSortPos 0, 1 or 2 to the name, value or change comparator, ascending when
     * lastSortType is 0 and descending otherwise, then sorts adapter.dataList in place and
     * notifies; other positions do nothing, and exceptions are logged rather than thrown.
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
     * Stores the choice, then recolours: the chosen label takes the accent colour and the given
     * arrow, and a different previously chosen label returns to the neutral arrows and primary
     * colour.
     */
    @Override
    public void selectThis(TextView textView, Drawable icon, int currentPos, int sortType) {
        super.selectThis(textView, icon, currentPos, sortType);
        Log.e(TAG, THIS_PAIR + " selectThis");

        lastSortPos = currentPos;
        lastSortType = sortType;

        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        // The icon's bounds must already be set, since setCompoundDrawables uses them as they are.
        textView.setCompoundDrawables(null, null, icon, null);
        // Skipped when the same label is chosen again, so its new arrow stays.
        if (lastSelectView != null && lastSelectView != textView) {
            lastSelectView.setCompoundDrawables(null, null, arrows, null);
            lastSelectView.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }
        lastSelectView = textView;
    }

    /**
     * Returns an empty title, unlike the BTC page, which returns its code.
     */
    public static String getTitle() {
        return "";
    }
}
