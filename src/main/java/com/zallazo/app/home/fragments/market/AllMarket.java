/*
 * Shows every ticker pair (the "ALL" group) as a sortable, searchable, pull-to-refresh list built
 * on MHBFragment's shared fields. onCreateView loads the list from TickersData.getPairOf and
 * fetches when the list is empty. setUserVisibleHint attaches the adapter when the tab is shown,
 * refreshes from the cache or the network, then reapplies the current sort and any active search
 * filter. Three header labels sort by name, value or change. lastSortPos (0 name, 1 value, 2
 * change) and lastSortType (0 ascending, 1 descending) remember the choice, and selectThis
 * highlights the chosen label. startSearch narrows the list by a case-insensitive match on the
 * pair name.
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

public class AllMarket extends MHBFragment {
    SearchView searchView;
    /**
     * Key passed to TickersData.getPairOf and callTickerGetAPI, and returned by getTitle.
     */
    private final static String THIS_PAIR = "ALL";
    public TextView lastSelectView,nameSort,valueSort,changeSort;
    /**
     * lastSortPos chooses the column (0 name, 1 value, 2 change) and lastSortType the direction (0
     * ascending, 1 descending). Both are passed to each fetch and reapplied by mainMarketSorted.
     */
    public int lastSortPos,lastSortType;
    /**
     * Set when the tab became visible before the view or adapter existed; onCreateView then
     * attaches the adapter and fetches.
     */
    public boolean isPendingMC = false;

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public AllMarket() {
        // Leaves searchView null, and setUserVisibleHint reads it when the tab is shown.
        this(null);
    }

    public AllMarket(SearchView searchView){
        this.searchView = searchView;
    }

    public static AllMarket newInstance(SearchView searchView) {
        Log.e("Home Instance Market", "BTCMarket newInstance");
        return new AllMarket(searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View view = inflater.inflate(R.layout.fragment_market_pair, container, false);
        marketPair = view.findViewById(R.id.pair_recycler_view);

        nameSort = view.findViewById(R.id.name_sort);
        valueSort = view.findViewById(R.id.value_sort);
        changeSort = view.findViewById(R.id.change_sort);
        progressView = view.findViewById(R.id.progressView);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
            }
        });
        // Configure the refreshing colors
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        swipeLayout.setRefreshing(true);

        //----Making table----//
        layoutManager = new LinearLayoutManager(getAct());
        marketPair.setItemAnimator(new DefaultItemAnimator());
        marketPair.setLayoutManager(layoutManager);

        // May be null or empty before the first fetch; the check below covers both.
        tickersDataList = TickersData.getPairOf(THIS_PAIR);

        adapter = new GenMarketAdapter(getCont(), tickersDataList);
        // In this class the adapter is attached here only after a deferred visibility change;
        // otherwise setUserVisibleHint attaches it when the tab is shown.
        if(isPendingMC){
            callFavAPI();
            marketPair.setAdapter(adapter);
        }

        if (tickersDataList == null || tickersDataList.size() <= 0)
            callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);

        // Wires the sort headers and resets the sort to name ascending.
        createMainMarketFragSetUp();
        return view;
    }

    private void callFavAPI() {
        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
    }

    /**
     * Runs before super is called. When the tab is shown but the view or adapter is not ready, it
     * only sets isPendingMC and leaves the work to onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG,"ALLMarket setUserVisibleHint "+isVisibleToUser);
        if (isVisibleToUser) {
            if(getView() != null){
                if(marketPair!=null && adapter!=null){
                    marketPair.setAdapter(adapter);
                    // With no ticker cache a fetch is started; otherwise the list is reloaded from
                    // the cache and redrawn at once.
                    if( TickersData.getCache() == null ) {
                        callTickerGetAPI(THIS_PAIR, lastSortPos, lastSortType);
                    } else {
                        tickersDataList = TickersData.getPairOf(THIS_PAIR);
                        adapter.dataList = tickersDataList;
                        adapter.notifyDataSetChanged();
                    }
                    try {
                        // Reapplies the remembered sort to the freshly loaded list; exceptions are
                        // logged so the rest still runs.
                        mainMarketSorted();
                    }catch (Exception e){
                        Log.e(TAG,"Exception mainMarketFragment "+e.getMessage());
                    }
                    // An expanded search view means a query is in effect, so its text filters the
                    // list again after the reload.
                    if(!searchView.isIconified() && tickersDataList != null) {
                        adapter.dataList = filterMe(searchView.getQuery().toString(),tickersDataList);
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    isPendingMC = true;
                }
            }else {
                isPendingMC =true;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    public static String getTitle() {
        return THIS_PAIR;
    }

    public void startSearch(String newText) {
        // Filtering always starts from the full pair list from TickersData, not from the adapter's
        // current, possibly filtered, list.
        adapter.dataList = filterMe(newText,TickersData.getPairOf(THIS_PAIR));
        adapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the pair name. For example, the query "btc" keeps any
     * pair whose name contains "BTC" in any case. A null or empty query returns the given list
     * itself, not a copy.
     */
    private List<TickersData> filterMe(String newText,List<TickersData> dataList) {
        Log.e(TAG,"filterMe "+newText+" "+dataList.size());
        if (newText != null && newText.length() > 0) {
            List<TickersData> validList = new ArrayList<>();
            for (int i = 0; i < dataList.size(); i++) {
                TickersData tickersData = dataList.get(i);
                // The query and each pair name are both upper-cased before the contains check.
                if (tickersData.getPair().toUpperCase().contains(newText.toUpperCase()))
                    validList.add(tickersData);
            }
            return validList;
        } else {
            return dataList;
        }
    }

    // Main Market Methods
    private void createMainMarketFragSetUp() {
        // Each header toggles one shared direction flag, not a flag per column. Starting from name
        // ascending (0,0), tapping Value sorts value descending (1,1); tapping Change next sorts
        // change ascending (2,0). Sorting happens in place on whichever list the adapter holds.
        Log.e(TAG,"ALLcreateMainMarketFragSetUp ");
        nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastSortType==0) {
                    selectThis(nameSort, arrows_desc,0,1);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameDec());
                    adapter.notifyDataSetChanged();
                }else {
                    selectThis(nameSort, arrows_asc,0,0);
                    Collections.sort(adapter.dataList, new TickersData.SortByNameAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        valueSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastSortType==0) {
                    selectThis(valueSort,arrows_desc,1,1);
                    Collections.sort(adapter.dataList, new TickersData.SortByValueDec());
                    adapter.notifyDataSetChanged();
                }else {
                    selectThis(valueSort,arrows_asc,1,0);
                    Collections.sort(adapter.dataList, new TickersData.SortByValueAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        changeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastSortType==0) {
                    selectThis(changeSort,arrows_desc,2,1);
                    Collections.sort(adapter.dataList, new TickersData.SortByChangeDec());
                    adapter.notifyDataSetChanged();
                }else {
                    selectThis(changeSort,arrows_asc,2,0);
                    Collections.sort(adapter.dataList, new TickersData.SortByChangeAcs());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Each view creation resets the sort to name ascending before sorting, replacing any
        // earlier column and direction.
        selectThis(nameSort,arrows_asc,0,0);
        mainMarketSorted();
    }

    /**
     * Sorts the adapter's list in place by the remembered column and direction. A position outside
     * 0 to 2 leaves the order unchanged, and a null list makes the sort throw, which is caught and
     * logged.
     */
    private void mainMarketSorted() {
        Log.e(TAG,"ALLmainMarketSorted lastPos "+lastSortPos);
        Log.e(TAG,"ALLmainMarketSorted lastSortType "+lastSortType);
        try {
            switch (lastSortPos){
                case 0:
                    if(lastSortType==0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByNameAcs());
                        adapter.notifyDataSetChanged();
                    }else {
                        Collections.sort(adapter.dataList, new TickersData.SortByNameDec());
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 1:
                    if(lastSortType==0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByValueAcs());
                        adapter.notifyDataSetChanged();
                    }else {
                        Collections.sort(adapter.dataList, new TickersData.SortByValueDec());
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if(lastSortType==0) {
                        Collections.sort(adapter.dataList, new TickersData.SortByChangeAcs());
                        adapter.notifyDataSetChanged();
                    }else {
                        Collections.sort(adapter.dataList, new TickersData.SortByChangeDec());
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }catch (Exception e){
            Log.e(TAG,"Exception mainMarketFragment "+e.getMessage());
        }
    }

    @Override
    public void selectThis(TextView textView, Drawable icon,int sortPos,int sortType) {
        // The superclass runs first; this override then records the sort state and restyles the
        // labels.
        super.selectThis(textView,icon,sortPos,sortType);
        Log.e(TAG,"ALL selectThis");
        lastSortPos = sortPos;
        lastSortType = sortType;
        // setCompoundDrawables draws each icon at its current bounds, so the arrow drawables must
        // already have bounds set to be visible.
        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        textView.setCompoundDrawables(null,null,icon,null);
        // The previously chosen label returns to the neutral arrows and the primary text colour.
        // Tapping the same label again only swaps its arrow.
        if(lastSelectView!=null && lastSelectView!=textView){
            lastSelectView.setCompoundDrawables(null,null,arrows,null);
            lastSelectView.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }
        lastSelectView = textView;
    }


}
