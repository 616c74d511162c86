/*
 * Shows a five-tab market screen whose pages list tickers, while an open WebSocket feeds live
 * ticker values into the shared TickersData cache. onCreate builds the socket request.
 * onCreateView and onViewCreated build the pager, tabs and search view, and then attach the
 * adapter through setUserVisibleHint. onResume opens a socket that subscribes to every cached
 * pair, and each ticker message updates the matching cache entries and refreshes the visible
 * page's list. Each tab change is saved in RQPreference and used to restore the tab later, and
 * onPause saves the tab again and closes the sockets.
 */
package com.zallazo.app.home.fragments.market;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.home.support.ZoomOutPageTransformer;
import com.zallazo.app.rest.API;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class MainMarketFragment extends HomeBaseFragment {
    FragmentManager fragmentManager;
    private String TAG = this.getClass().getSimpleName();
    TabLayout tabLayout;
    public MarketAdapter adapter;
    public boolean isPendingM = false;
    /**
     * Holds the saved tab index and the chosen pair's name and id, which setCurrentTabView reads
     * to pick a tab.
     */
    RQPreference rqPreference;
    public SearchView searchView;
    ImageView backIcon;

    public Toolbar toolbar;


    /**
     * Sends each change of search text to every market page that is attached to the child fragment
     * manager, and skips any other fragment found there.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            Log.e(TAG, "onQueryTextChange " + newText);
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                Log.e(TAG, "fragment " + fragment.getClass().getSimpleName());
                if (fragment instanceof BTCMarket) {
                    ((BTCMarket) fragment).startSearch(newText);
                } else if (fragment instanceof KRBMarket) {
                    ((KRBMarket) fragment).startSearch(newText);
                } else if (fragment instanceof UAHMarket) {
                    ((UAHMarket) fragment).startSearch(newText);
                } else if (fragment instanceof AllMarket) {
                    ((AllMarket) fragment).startSearch(newText);
                } else if (fragment instanceof FavouriteMarket) {
                    ((FavouriteMarket) fragment).startSearch(newText);
                }
            }

            // Returning false here too, so the SearchView still applies its own handling of the
            // change.
            return false;
        }
    };

    public static HomeBaseFragment newInstance() {
        Log.e("Home Instance", "MainMarketFragment newInstance");
        return new MainMarketFragment();
    }

    public ViewPager viewPager;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The request is built once and reused for every socket that callWebSocketClient opens
        // while the fragment lives.
        request = new Request.Builder().url(API.socketUrl("wss://exchange.example/ws/public/v1/stream/")).build();
        listenerList = new ArrayList<>();
        webSocketList = new ArrayList<>();
    }

    public void onAttach(Context context) {
        super.onAttach(context);


    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach is called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");

        View view = inflater.inflate(R.layout.fragment_market_main, container, false);
        // The pages belong to this fragment and go with its view.
        fragmentManager = getChildFragmentManager();

        backIcon = view.findViewById(R.id.market_backIcon);
        backIcon.setVisibility(View.GONE);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the query with submit set to true, so the pages are sent an empty search
                // before the search view collapses.
                if (searchView.getQuery() != null) {
                    if (searchView != null) {
                        searchView.setQuery(null, true);
                    }
                }
                searchView.setIconified(true);
            }
        });

        toolbar = view.findViewById(R.id.market_toolbar);
        // The market toolbar replaces the activity's action bar each time the view is built.
        getAct().setSupportActionBar(toolbar);

        MainMarketFragment.this.toolbar.setTitle(R.string.market);

        rqPreference = new RQPreference(getCont().getApplicationContext());
        viewPager = view.findViewById(R.id.market_view_pager);
        adapter = new MarketAdapter(fragmentManager);

        // With a limit of count minus one, which is 4, all five pages stay alive, so the search
        // listener and the ticker refresh can find each page in the child fragment manager.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e(TAG, "onTabSelected " + tab.getText());
                if (tab.getPosition() == 0) {
                    // Only the favourites tab, position 0, changes its icon when selected, until it
                    // is unselected.
                    tab.setIcon(getCont().getResources().getDrawable(R.drawable.ic_fav_fill_t));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.e(TAG, "onTabUnselected " + tab.getText());
                if (tab.getPosition() == 0) {
                    // Back to the plain title it had before it was selected.
                    tab.setIcon(null);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.e(TAG, "onTabReselected " + tab.getText());
            }
        });
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        view.setTranslationX(view.getWidth() * -1 * viewPager.getCurrentItem());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e(TAG, "onPageScrolled ");
            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG, "onPageSelected ");
                // Every page change is saved at once, so the tab survives even if the fragment is
                // never paused.
                rqPreference.setRequestedMarketView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.e(TAG, "onPageScrollStateChanged " + state + " idl " + ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // Restores the saved tab, or carries out the chart and same-pair rules in
        // setCurrentTabView.
        setCurrentTabView();


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // searchView has to be assigned before the adapter is attached at the end of this method,
        // because every page is created with this instance.
        searchView = (SearchView) view.findViewById(R.id.market_searchView);

        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(queryTextListener);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Leaving search mode shows the toolbar again and hides the back icon. Returning
                // false lets the SearchView collapse as it normally would.
                backIcon.setVisibility(View.GONE);

                toolbar.setVisibility(View.VISIBLE);


                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Entering search mode swaps the toolbar for the back icon, which closes the
                // search.
                toolbar.setVisibility(View.GONE);
                backIcon.setVisibility(View.VISIBLE);

            }
        });
        searchView.setQueryHint(getString(R.string.search));
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(getCont().getResources().getColor(R.color.textColorPrimary));
        searchEditText.setTextColor(getCont().getResources().getColor(R.color.textColorPrimary));
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setColorFilter(ContextCompat.getColor(getCont(), R.color.textColorPrimary));
        // Attaches the adapter now that the view, pager and search view exist, and then selects
        // the restored tab.
        setUserVisibleHint(true);

    }

    /**
     * One listener per opened socket. Text frames go to onUpdate, and other events are only logged
     * through output.
     */
    public class WebSocketHandlerListener extends WebSocketListener {

        /**
         * 1000 is the WebSocket status code for a normal closure.
         */
        public static final int NORMAL_CLOSURE_STATUS = 1000;
        private WebSocket socket;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            // Handled on the UI thread, where the lists show the cached tickers it changes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onUpdate("Receiving : ", text);
                }
            });

        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are logged as a hex string. They are never applied to the ticker
            // cache.
            output("Receiving bytes : ", bytes.hex());

        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with a normal close, which finishes the closing
            // handshake.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            output("Closing : " + code + " / ", reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            output("Error : ", t.getMessage());
        }


    }

    /**
     * Both lists gain one entry each time callWebSocketClient runs, and closeWebSocketClient
     * closes every socket held in them.
     */
    public List<WebSocketHandlerListener> listenerList;
    List<WebSocket> webSocketList;
    Request request;

    void callWebSocketClient() {

        OkHttpClient client = new OkHttpClient();

        WebSocketHandlerListener listener = new WebSocketHandlerListener();
        // The socket connects in the background, and OkHttp queues the send calls below until the
        // connection opens.
        WebSocket webSocket = client.newWebSocket(request, listener);

        listenerList.add(listener);
        webSocketList.add(webSocket);
        JSONObject json;
        // Subscribe to the ticker channel for every cached pair
        for (TickersData td : TickersData.getCache()) {
            // Each cached pair gets its own message, for example {"channel":"ticker","pair":"P"}
            // for a pair named P. If put throws, the object is still sent with whatever fields it
            // already holds.
            json = new JSONObject();
            try {
                json.put("channel", "ticker");
                json.put("pair", td.getPair());
            } catch (Exception e) {
                Log.e("AAAAAAAAAAAA", "Exception in " + e.getMessage());
            }
            webSocket.send(json.toString());
        }
        // Shuts down the dispatcher's executor after the connect has been queued. That connect
        // still runs, but this client accepts no further asynchronous calls.
        client.dispatcher().executorService().shutdown();
    }

    private void closeWebSocketClient() {
        // Does nothing if onCreate has not yet built the list.
        if (webSocketList != null) {
            for (WebSocket webSocket :
                    webSocketList) {
                Log.e("AAAAAAAAAAA", "Closing");
                webSocket.close(WebSocketHandlerListener.NORMAL_CLOSURE_STATUS, "Goodbye!");
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "Market setUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {

            // Before the view and pager exist there is nothing to show, so the request is only
            // flagged in isPendingM.
            if (getView() != null && viewPager != null && adapter != null) {
                try {
                    // The adapter is attached only once, on the first visible call, so later calls
                    // just restore the tab.
                    if (viewPager.getAdapter() == null) {
                        viewPager.setAdapter(adapter);
                    }
                    setCurrentTabView();
                } catch (Exception e) {
                    Log.e(TAG, "Exception getRequestedView in OrderFragment Class");
                }
            } else {
                isPendingM = true;
            }

        } else {

            if (getView() != null && viewPager != null && adapter != null) {
                try {
                    // Becoming hidden saves the current page, so the next visible call can return
                    // to it.
                    rqPreference.setRequestedMarketView(viewPager.getCurrentItem());
                } catch (Exception e) {
                    Log.e(TAG, "Exception -->> setUserVisibleHint " + e.getMessage());
                }
            }

        }
        // The base class is told only after the local handling has finished.
        super.setUserVisibleHint(isVisibleToUser);
    }

    private boolean hasPair(int pairID) {
        try {
            // Any lookup failure, such as an unknown id, counts as not a favourite.
            return TickersData.getPairOf(pairID).isFavorite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tab indices follow MarketAdapter: 0 favourites, 1 BTC, 2 KRB, 3 UAH, 4 all. Name checks run in
     * order, so a pair name containing both "BTC" and "KRB" lands on tab 1 unless the saved tab's
     * own title matches first.
     */
    private void setCurrentTabView() {
        // Saved tab 0 is kept only if the chosen pair is still a favourite. Otherwise the pair
        // name decides the tab. For example, with tab 0 saved and a non-favourite pair named
        // "ABC_KRB", the name has no "BTC" but has "KRB", so tab 2 is selected.
        if (getCont().open_same_pair_market) {
            int p = rqPreference.getRequestedMarketView();
            if (p == 0) {
                if (hasPair(rqPreference.getChoosePairID())) {
                    viewPager.setCurrentItem(p);
                } else if (rqPreference.getChoosePairName().contains("BTC")) {
                    viewPager.setCurrentItem(1);
                } else if (rqPreference.getChoosePairName().contains("KRB")) {
                    viewPager.setCurrentItem(2);
                } else if (rqPreference.getChoosePairName().contains("UAH")) {
                    viewPager.setCurrentItem(3);
                } else {
                    // Here the saved view is 0, so this reselects the favourites tab.
                    viewPager.setCurrentItem(rqPreference.getRequestedMarketView());
                }
            } else if (rqPreference.getChoosePairName().contains(adapter.getPageTitle(p).toString())) {
                viewPager.setCurrentItem(p);
            } else if (rqPreference.getChoosePairName().contains("BTC")) {
                viewPager.setCurrentItem(1);
            } else if (rqPreference.getChoosePairName().contains("KRB")) {
                viewPager.setCurrentItem(2);
            } else if (rqPreference.getChoosePairName().contains("UAH")) {
                viewPager.setCurrentItem(3);
            } else {
                viewPager.setCurrentItem(rqPreference.getRequestedMarketView());
            }
        } else if (HomeActivity.opened_chart) {
            // The local preference hides the field of the same name. It writes back the chosen
            // pair's current name and id before the pair screen opens.
            RQPreference rqPreference = new RQPreference(getCont().getApplicationContext());
            rqPreference.setChoosePairName(rqPreference.getChoosePairName(), rqPreference.getChoosePairID());

            FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
            // Puts the pair screen in the activity's market frame instead of selecting a tab in
            // this pager.
            transaction.replace(R.id.market_frame, PairFragment.newInstance());
            transaction.commit();
        } else {
            viewPager.setCurrentItem(rqPreference.getRequestedMarketView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "onPause is called " + getCont().open_same_pair_market + " " + viewPager.getCurrentItem());
        try {
            // The tab is saved before the sockets close and before the hidden-state handling,
            // which saves it a second time.
            rqPreference.setRequestedMarketView(viewPager.getCurrentItem());
        } catch (Exception e) {
            Log.e(TAG, "Exception -->> onPause " + e.getMessage());
        }
        // Stops the live updates while the screen is not in the foreground. onResume opens a new
        // socket.
        closeWebSocketClient();
        setUserVisibleHint(false);

    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop onPause is called " + getCont().open_same_pair_market + " " + viewPager.getCurrentItem());
        super.onStop();
    }


    @Override
    public void onResume() {
        Log.e(TAG, "onResume is called");
        try {
            // Each resume opens a fresh socket that subscribes to every pair cached at that
            // moment.
            callWebSocketClient();
            Log.e(TAG, "Testing onResume viewPager = null " + (viewPager == null));
            Log.e(TAG, "Testing onResume size  " + TickersData.getCache().size());
            Log.e(TAG, "Testing onResume viewPager  " + viewPager.getCurrentItem());
            Log.e(TAG, "Testing onResume adapter  " + (adapter == null));
        } catch (Exception e) {
            Log.e(TAG, "Testing onResume Exception 1  " + e.getMessage());
        }
        try {
            // This is kept in its own try block, so a failure while opening the socket does not
            // stop the adapter from being attached and the tab from being restored.
            setUserVisibleHint(true);

        } catch (Exception e) {
            Log.e(TAG, "Testing onResume Exception 2  " + e.getMessage());
        }

        super.onResume();

    }

    private void onUpdate(String tag, String txt) {

        try {
            JSONObject json = new JSONObject(txt);
            Log.e("AAAAAAAAAAAAAAAAAAAA", "PArding Done " + txt);
            try {
                // A "success" message is only logged. A "ticker" message updates the cache. Any
                // other type is ignored, and a missing "type" ends up in the inner catch.
                boolean isSuccess = json.getString("type").equalsIgnoreCase("success");
                if (isSuccess) {
                    Log.e("AAAAAAAAAA", "Success ");
                } else if (json.getString("type").equalsIgnoreCase("ticker")) {
                    Log.e("AAAAAAAAAA", "NNNNNNNN ");
                    for (TickersData data2 : TickersData.getCache()) {
                        // Pair names are matched ignoring case, and every cache entry that matches
                        // is updated. If one of the five fields is missing, getString throws after
                        // the earlier setters have run, so the entry is left partly updated.
                        if (data2.getPair().equalsIgnoreCase(json.getString("pair"))) {
                            data2.setFirst(json.getString("first"));
                            data2.setLast(json.getString("last"));
                            data2.setLow(json.getString("low"));
                            data2.setHigh(json.getString("high"));
                            data2.setVolume(json.getString("volume"));
                            Log.e("AAAAAAAAAA", "DDDDDDDDDDD " + data2.getPair());
                        }
                    }

                    Log.e("AAAAAAAAAA", "SSSSSSSSSSSSSSSS ");
                    // Only the page currently shown is refreshed. Because every page is kept
                    // alive, instantiateItem returns that page's existing fragment.
                    final MHBFragment mhbFragment = ((MHBFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem()));
                    // onMessage hands this to the UI thread, so the posted refresh runs at once.
                    getCont().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mhbFragment.adapter.notifyDataSetChanged();
                        }
                    });
                    Log.e("AAAAAAAAAA", "SSSSSSSSSSSS111111111 ");

                }

            } catch (Exception e) {
                Log.e("AAAAAAAAAAAAAAAAAAAA", "obj not found  Done " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("AAAAAAAAAAAAAAAAAAAAAAA", "Exception Paring Error" + e.getMessage());
        }

    }

    /**
     * Logs the tag and text. When the text parses as a JSON object, it also logs the object's type
     * and pair fields.
     */
    public void output(String tag, String txt) {
        Log.e("AAAAAAAAAAAAAAAA", tag + " " + txt);
        try {
            JSONObject json = new JSONObject(txt);
            try {
                Log.e("AAAAAAAAAAAAA", "json.get type  " + json.get("type"));
                Log.e("AAAAAAAAAAAAA", "json.get pair  " + json.get("pair"));
            } catch (Exception e1) {
                Log.e("AAAAAAAAAAAAAAAAAAAA", "obj not found  Done");
            }
        } catch (Exception e) {
            Log.e("AAAAAAAAAAAAAAAAAAAAAAA", "Exception Paring Error");
        }

    }


    @Override
    public void onStopParent() {
        // The base class's stop hook also closes every open socket before it runs its own steps.
        closeWebSocketClient();
        super.onStopParent();
    }

    /**
     * Page positions are 0 favourites, 1 BTC, 2 KRB, 3 UAH and 4 all. getItem and getPageTitle use
     * the same order, and setCurrentTabView relies on it.
     */
    class MarketAdapter extends FragmentStatePagerAdapter {

        MarketAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public MHBFragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each page is created with the host's search view. This is why the adapter is
                    // attached only after onViewCreated has assigned it.
                    return FavouriteMarket.newInstance(searchView);
                case 1:
                    return BTCMarket.newInstance(searchView);
                case 2:
                    return KRBMarket.newInstance(searchView);
                case 3:
                    return UAHMarket.newInstance(searchView);
                case 4:
                    return AllMarket.newInstance(searchView);

            }
            // Any position outside 0 to 4 falls back to the favourites page, and getPageTitle
            // falls back to its title in the same way.
            return FavouriteMarket.newInstance(searchView);

        }

        @Override
        public int getCount() {
            // Fixed at five pages, which also sets the off-screen limit of 4 in onCreateView.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return FavouriteMarket.getTitle();
                case 1:
                    return BTCMarket.getTitle();
                case 2:
                    return KRBMarket.getTitle();
                case 3:
                    return UAHMarket.getTitle();
                case 4:
                    return AllMarket.getTitle();
            }
            return FavouriteMarket.getTitle();

        }


    }

}
