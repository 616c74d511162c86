/*
 * Shows the market list for the "UAH" pair, loading it on demand and letting the user sort and
 * filter it. onCreateView builds the views, either reuses the cached tickers from TickersData or
 * starts a load, and wires up the three sort headers. setUserVisibleHint attaches the adapter,
 * refreshes its data and reapplies the current sort and search filter each time the page is shown.
 * If the page is shown before its views exist, isPendingMC is set instead, and onCreateView
 * finishes that work later. lastSortPos and lastSortType are shared by the header clicks, the
 * re-sort and the reloads.
 */
package com.zallazo.app.home.fragments.market;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class UAHMarket extends MHBFragment {

    /**
     * lastSelectView is the header that is highlighted now, so selectThis can reset it when
     * another header is picked.
     */
    public TextView changeSort,nameSort,valueSort,lastSelectView;
    /**
     * lastSortPos picks the column (0 name, 1 value, 2 change) and lastSortType the direction (0
     * uses the Acs comparators, 1 the Dec ones).
     */
    public int lastSortPos,lastSortType;
    // set when the fragment became visible before its views were ready
    public boolean isPendingMC=false;
    private static final String THIS_PAIR = "UAH";
    SearchView searchView;

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public UAHMarket() {
        // Leaves searchView null.
        this(null);
    }

    public UAHMarket(SearchView searchView)
    {
        this.searchView=searchView;
    }

    public static UAHMarket newInstance(SearchView searchView) {
        Log.e("Home Instance Market", "UAHMarket newInstance");
        return new UAHMarket(searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View v = inflater.inflate(R.layout.fragment_market_pair, container, false);
        marketPair = v.findViewById(R.id.pair_recycler_view);
        nameSort = v.findViewById(R.id.name_sort);
        valueSort = v.findViewById(R.id.value_sort);
        changeSort = v.findViewById(R.id.change_sort);
        progressView = v.findViewById(R.id.progressView);
        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reload passes along the current sort position and type.
                callTickerGetAPI(THIS_PAIR,lastSortPos,lastSortType);
            }
        });
        swipeLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light)
        );
        // The spinner is shown straight away and stays until the load clears it, if one runs.
        swipeLayout.setRefreshing(true);


        tickersDataList = TickersData.getPairOf(THIS_PAIR);
        // If there is no cached list for this pair, or it is empty, a load starts and the spinner
        // set just above stays on. Otherwise the cache is shown and the spinner is cleared at
        // once.
        if (tickersDataList == null || tickersDataList.size() <= 0) {
            callTickerGetAPI(THIS_PAIR,lastSortPos,lastSortType);
        } else {
            swipeLayout.setRefreshing(false);
        }
        layoutManager = new LinearLayoutManager(getAct());
        marketPair.setItemAnimator(new DefaultItemAnimator());
        marketPair.setLayoutManager(layoutManager);
        // The adapter holds the same list object, so the sorts below reorder it in place.
        adapter = new GenMarketAdapter(getCont(), tickersDataList);

        // The adapter is attached here only when visibility came first; otherwise
        // setUserVisibleHint attaches it.
        if (isPendingMC){
            callFavAPI();
            marketPair.setAdapter(adapter);
        }

        createMainMarketFragSetUp();
        return v;
    }



    private void callFavAPI() {
        callTickerGetAPI(THIS_PAIR,lastSortPos,lastSortType);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        Log.e(TAG, "UAHMarket setUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {
            if(getView()!=null)
                if (marketPair != null&&adapter!=null) {
                    // If TickersData has no cache at all, the data is reloaded. Otherwise the
                    // adapter takes the latest list for this pair from the cache.
                    marketPair.setAdapter(adapter);
                    if (TickersData.getCache() == null)
                        callTickerGetAPI(THIS_PAIR,lastSortPos, lastSortType);
                    else {
                        tickersDataList = TickersData.getPairOf(THIS_PAIR);
                        adapter.dataList = tickersDataList;
                        adapter.notifyDataSetChanged();
                    }

                    try {
                        // The re-sort runs after the data swap, so the fresh list gets the column
                        // and direction the user last chose.
                        mainMarketSorted();
                    }
                    catch (Exception e){
                        Log.e(TAG,"Exception mainMarketFragment "+e.getMessage());
                    }

                    // An expanded search view keeps its query: the shown list is narrowed again
                    // after the refresh.
                    if(!searchView.isIconified() && tickersDataList != null){
                        adapter.dataList = filterMe(searchView.getQuery().toString(), tickersDataList);
                        adapter.notifyDataSetChanged();
                    }

                } else isPendingMC = true;
            else isPendingMC = true;
        }

        super.setUserVisibleHint(isVisibleToUser);

    }

   public void startSearch(String query){
       // The filter runs on a fresh list from TickersData, not on the adapter's sorted list, so
       // matches keep the order getPairOf returns.
       adapter.dataList = filterMe(query,TickersData.getPairOf(THIS_PAIR));
       adapter.notifyDataSetChanged();
   }


    /**
     * Matches by a case-insensitive substring of getPair, so query "ua" keeps any pair that
     * contains "UA". A null or empty query returns the given list object itself, not a copy.
     */
    private List<TickersData> filterMe(String query,List<TickersData> tickers) {
        Log.e(TAG, "filterMe "+query+" "+tickers.size());
        if (query != null && query.length() > 0) {
            List<TickersData> market = new ArrayList<TickersData>();
            TickersData ticker;
            for (int i = 0; i < tickers.size(); ++i) {
                ticker= tickers.get(i);
                if (ticker.getPair()
                        .toUpperCase()
                        .contains(query.toUpperCase())) {
                    market.add(ticker);
                }
            }
            return market;
        }
        return tickers;
    }


    /**
     * Each header click flips lastSortType, which is shared by all three headers. After name with
     * type 0, a click on value sorts value with the Dec comparator. A second click on value then
     * switches to the Acs one.
     */
    private void createMainMarketFragSetUp() {
        Log.e(TAG, "UAHcreateMainMarketFragSetUp ");
        nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lastSortType==0) {
                    selectThis(nameSort, arrows_desc, 0, 1);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameDec());
                    adapter.notifyDataSetChanged();
                }
                else {
                    selectThis(nameSort, arrows_asc, 0, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        valueSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lastSortType==0) {
                    selectThis(valueSort, arrows_desc, 1, 1);
                    Collections.sort(adapter.dataList, new TickersData.SortByValueDec());
                    adapter.notifyDataSetChanged();
                }
                else {
                    selectThis(valueSort, arrows_asc, 1, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByValueAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        changeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lastSortType==0) {
                    selectThis(changeSort, arrows_desc, 2, 1);
                    Collections.sort(adapter.dataList, new TickersData.SortByChangeDec());
                    adapter.notifyDataSetChanged();
                }
                else {
                    selectThis(changeSort, arrows_asc, 2, 0);
                    Collections.sort(adapter.dataList, new TickersData.SortByChangeAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Resets the choice to name with type 0 each time the view is built, then sorts to match.
        selectThis(nameSort, arrows_asc, 0, 0);
        mainMarketSorted();
    }

    /**
     * Reapplies the comparator given by lastSortPos and lastSortType. Any exception, such as a
     * null list, is logged and the list keeps its current order.
     */
    private void mainMarketSorted() {
        Log.e(TAG, "UAHmainMarketSorted lastPos " + lastSortPos);
        Log.e(TAG, "UAHmainMarketSorted lastSortType " + lastSortType);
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
                // A position other than 0, 1 or 2 matches no case and leaves the list unsorted.
                case 2:
                    if (lastSortType == 0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByChangeAcs());
                        adapter.notifyDataSetChanged();
                    } else {
                        Collections.sort(adapter.dataList, new TickersData.SortByChangeDec());
                        adapter.notifyDataSetChanged();
                    }
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception mainMarketFragment "+e.getMessage());
        }
    }

    @Override
    public void selectThis(TextView textView, Drawable icon, int orderBy, int sortType) {
        super.selectThis(textView, icon, orderBy, sortType);
        Log.e(TAG, "UAH selectThis");
        // The choice is stored before the views change, so later reloads and re-sorts use it.
        lastSortPos = orderBy;
        lastSortType = sortType;

        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        textView.setCompoundDrawables(null, null, icon, null);

        // The previous header gets back the neutral arrows and the primary text color. Selecting
        // the same header again only updates its icon.
        if (lastSelectView != null && lastSelectView != textView) {
            lastSelectView.setCompoundDrawables(null, null, arrows, null);
            lastSelectView.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }

        lastSelectView = textView;

    }

    /**
     * Returns the pair key, the same value this fragment uses to query TickersData.
     */
    public static String getTitle(){
        return THIS_PAIR;
    }
}
