/*
 * Shows the user's open orders in a list with pull-to-refresh, text search and a cancel button on
 * each row. callAPI fetches the orders with the token from SecurePreference, stores the response
 * through OpenOrderData.setCache, then hands the results to the adapter. Every filter path in the
 * adapter re-reads that cache, so a fetch must complete before filters can see new rows. When
 * getCont().open_current_pair is set, the list starts narrowed to the pair name from RQPreference,
 * shown in an overlay label that opens the search view when tapped. Cancelling a row sends a
 * delete request and then reloads through callAPI.
 */
package com.zallazo.app.home.fragments.orders;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.R;
import com.zallazo.app.data.DeleteOrderData;
import com.zallazo.app.data.OpenOrderData;
import com.zallazo.app.data.OpenOrderResultList;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;
import com.zallazo.app.support.GenericAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenOrderFragment extends OHBFragment {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    public SwipeRefreshLayout swipeLayout;
    View progressView;
    TextView progressMessage;

    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;

    /**
     * Label laid over the search view to show the preselected pair. It is hidden by default, shown
     * only when open_current_pair is set, and hidden again when tapped or when myFilter runs.
     */
    public TextView searchViewOverlaper;
    /**
     * Rows handed to the adapter when it is created: the cached results if a cache exists,
     * otherwise an empty list.
     */
    public List<OpenOrderResultList> orderData;
    ProgressDialog progressDialog;
    /**
     * Set to true when the fragment becomes visible before its view exists, and set back to false
     * after setUserVisibleHint has started a load.
     */
    boolean pendingCall = false;
    /**
     * Last keyboard state seen by the layout listener, so onKeyboardVisibilityChanged fires only
     * when the state flips, not on every layout pass.
     */
    boolean isKeyboardShowing = false;
    boolean isSearchTouched = false;


    /**
     * Calls onBackPressed before the framework's onStop runs.
     */
    @Override
    public void onStop() {
        onBackPressed();
        super.onStop();
    }

    /**
     * Holds the call of the most recent successful open-order response.
     */
    Call<OpenOrderData> listCall = null;

    public static OHBFragment newInstance() {
        Log.e("Instance", "OpenOrderFragment newInstance");

        OpenOrderFragment fragment = new OpenOrderFragment();
        return fragment;

    }

    /**
     * Only logs the new state; the layout listener in onCreateView calls it on each open/close
     * transition.
     */
    void onKeyboardVisibilityChanged(boolean opened) {
        Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag " + opened);

    }

    /**
     * The getView() check matters because swipeLayout and the other views are assigned only in
     * onCreateView. Without a view, the method only records pendingCall instead of touching views
     * that are still null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getView() != null) {
                swipeLayout.setRefreshing(true);
                callAPI();
                closeKeyBoard();
                pendingCall = false;
            } else {
                pendingCall = true;
            }
        }

        Log.e(TAG, "User visibility is " + (isVisibleToUser && isVisible() && isAdded() && !isHidden()));
    }

    /**
     * Uses swipeLayout's window token, so it needs a created view and an attached activity.
     * onResume and setUserVisibleHint call it after starting a load.
     */
    public void closeKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(swipeLayout.getApplicationWindowToken(), 0);
    }

    /**
     * toggleSoftInputFromWindow flips the keyboard state rather than only opening it. It is called
     * right after the search view requests focus.
     */
    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(swipeLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Builds the view, wires pull-to-refresh, keyboard detection and the search listeners, and
     * creates the adapter. The adapter is created last because its constructor uses progressView
     * and swipeLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_opened, container, false);

        swipeLayout = view.findViewById(R.id.swipe_container);
        progressView = view.findViewById(R.id.progressView);
        progressMessage = view.findViewById(R.id.progressMessage);

        // The dialog is built once here and reused by deleteRequest for every cancellation.
        progressDialog = Const.createProgressDialog(getCont(), getResources().getColor(R.color.colorPrimaryDeepDark), R.string.please_wait, R.string.connecting_server);

        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        callAPI();
                    }
                });

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // The spinner stays on until a response or failure in callAPI stops it, or until the
        // adapter constructor stops it because cached rows already exist.
        swipeLayout.setRefreshing(true);
        recyclerView = view.findViewById(R.id.order_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        searchViewOverlaper = view.findViewById(R.id.searchViewOverlaper);
        searchViewOverlaper.setVisibility(View.GONE);

        // The keyboard is judged open when the hidden strip below the visible frame exceeds 15% of
        // the root height. Example: root 2000 and r.bottom 1200 give 800 > 300, so open; r.bottom
        // 1900 gives 100, so closed.
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                final Rect r = new Rect();

                swipeLayout.getWindowVisibleDisplayFrame(r);

                final int screenHeight =
                        swipeLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d(TAG, "keypadHeight = " + keypadHeight);

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                        onKeyboardVisibilityChanged(true);
                        if (isSearchTouched) {

                        }
                    }
                } else {
                    // keyboard is closed
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                        onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });

        // Reusing the cached results lets rows from a previous load appear at once. Any exception
        // while reading the cache falls back to an empty list.
        try {
            if (OpenOrderData.getCache() != null) {
                orderData = OpenOrderData.getCache().getResults();
            } else orderData = new ArrayList<>();
        } catch (Exception e) {
            orderData = new ArrayList<>();
        }


        searchView = view.findViewById(R.id.searchView);
        // This listener and the focus, query-focus and close listeners below only log. Returning
        // false from onClose lets the SearchView do its default close handling.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag setOnSearchClickListener" + isSearchTouched);

            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag onFocusChange" + b);
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag setOnQueryTextFocusChangeListener" + b);

            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag setOnCloseListener" + isSearchTouched);
                return false;
            }
        });

        // Both typing and submitting run the adapter's Filter, which filters on a worker thread
        // and publishes on the UI thread. Returning false leaves the SearchView's default handling
        // in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag onQueryTextSubmit" + query);

                orderAdapter.getFilter().filter(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag onQueryTextChange" + query);

                orderAdapter.getFilter().filter(query);
                return false;
            }
        });

        // Searchable info comes from the host activity's component. A maximum width of
        // Integer.MAX_VALUE lets the expanded search view span the whole toolbar width.
        SearchManager searchManager = (SearchManager) getAct().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Must come after progressView and swipeLayout are found, because the adapter constructor
        // changes both when orderData is not empty.
        orderAdapter = new OpenOrderAdapter(getContext(), orderData);
        recyclerView.setAdapter(orderAdapter);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.e(TAG, "keyboard  onKeyboardVisibilityChangedOpenFrag searchManager.setOnCancelListene" + isSearchTouched);
            }
        });


        return view;
    }

    /**
     * Starts a load, then, if a pair was preselected, narrows the list at once from the current
     * cache. flittedMe reads OpenOrderData.getCache(), not orderData. Any exception in this block
     * is swallowed so the view still finishes setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        callAPI();
        try {
            if (getCont().open_current_pair) {

                searchViewOverlaper.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);

                String value = new RQPreference(getCont().getApplicationContext()).getChoosePairName();
                searchViewOverlaper.setText(value);
                // flittedMe only returns the matches. changeData makes them the source list and,
                // while isFilter is false, the visible rows too; notifyDataSetChanged then
                // redraws.
                orderAdapter.changeData(orderAdapter.flittedMe(value));
                orderAdapter.notifyDataSetChanged();

                // Tapping the label expands the search view, removes the label and submits the
                // pair as the query. From then on the normal Filter path controls the list.
                searchViewOverlaper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchView.setIconified(false);
                        searchView.setIconified(false);
                        searchViewOverlaper.setVisibility(View.GONE);
                        searchView.setQuery(value, true);
                        searchView.requestFocus();
                    }
                });

                closeKeyBoard();
            }
        } catch (Exception e) {
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reloads on every resume. Together with onViewCreated and setUserVisibleHint, this can start
     * several overlapping requests, and each response re-renders the list.
     */
    @Override
    public void onResume() {
        callAPI();
        closeKeyBoard();

        super.onResume();
    }

    /**
     * Enqueues the request asynchronously; Retrofit delivers the callbacks on Android's main
     * thread, so they may update views directly.
     */
    public void callAPI() {
        SecurePreference securePreference = new SecurePreference(getCont().getApplicationContext());
        API.callType().openOrderData("JWT " + securePreference.getUserToken()).enqueue(new Callback<OpenOrderData>() {
            @Override
            public void onResponse(Call<OpenOrderData> call, Response<OpenOrderData> response) {
                try {

                    Log.e(TAG, " response " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        // The cache is updated before any filtering below, because cachedOrders(),
                        // flittedMe and the Filter all read from it.
                        OpenOrderData.setCache(response.body());
                        Log.e(TAG, " Open Order Data List ");


                        // Three cases. If the preselected-pair label is still showing, the list is
                        // narrowed to that pair again. If the search view is open and isFilter is
                        // false, the current query is resubmitted so it runs on the fresh cache.
                        // Otherwise all results are handed to changeData.
                        if (getCont().open_current_pair && searchViewOverlaper.getVisibility() == View.VISIBLE) {


                            searchViewOverlaper.setVisibility(View.VISIBLE);
                            swipeLayout.setRefreshing(true);

                            String value = new RQPreference(getCont().getApplicationContext()).getChoosePairName();
                            searchViewOverlaper.setText(value);
                            orderAdapter.changeData(orderAdapter.flittedMe(value));
                            orderAdapter.notifyDataSetChanged();

                            searchViewOverlaper.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    searchView.setIconified(false);
                                    searchView.setIconified(false);
                                    searchViewOverlaper.setVisibility(View.GONE);
                                    searchView.setQuery(value, true);
                                    searchView.requestFocus();
                                    // Unlike the same handler in onViewCreated, this one also
                                    // opens the keyboard after focusing the search view.
                                    showKeyboard();
                                }
                            });
                            closeKeyBoard();
                        } else if (!searchView.isIconified() && !isFilter) {
                            // Resubmitting the same query triggers onQueryTextSubmit, which
                            // re-runs the Filter against the cache just stored.
                            searchView.setQuery(searchView.getQuery(), true);
                        } else {
                            // While isFilter is true, changeData replaces only the source list and
                            // leaves the visible filtered rows as they are.
                            orderAdapter.changeData(response.body().getResults());
                            orderAdapter.notifyDataSetChanged();
                        }


                        progressView.setVisibility(View.GONE);
                        listCall = call;

                    } else {
                        // On a non-successful HTTP status the list is left unchanged and only
                        // Const.changeBarColor is called.
                        try {
                            Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // Any exception while applying the response is logged after the same
                    // Const.changeBarColor call. The code after this catch still runs.
                    try {
                        Const.changeBarColor(getCont(), null, getAct().getWindow(), false);

                    } catch (Exception e1) {
                        Log.e(TAG, "Exception --> callAPI() " + e1.getMessage());
                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());

                }

                // Runs after every response, successful or not: it stops the spinner and shows the
                // nothing_to_show message when the adapter has zero rows. For example, an empty
                // results list gives getItemCount 0, so the message becomes visible.
                try {
                    swipeLayout.setRefreshing(false);

                    if (orderAdapter.getItemCount() <= 0) {
                        progressView.setVisibility(View.VISIBLE);
                        progressMessage.setText(R.string.nothing_to_show);
                    } else {
                        progressView.setVisibility(View.GONE);
                        progressMessage.setText(R.string.please_wait);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception swipeLayout turn off " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OpenOrderData> call, Throwable t) {
                // On a network failure, the spinner and progress view are hidden but the rows
                // already shown are kept.
                try {
                    swipeLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "onFailure swipeLayout turn off " + e.getMessage());
                }
                Log.e(TAG, "onFailure " + t.toString());
            }
        });
    }

    /**
     * Inner class, so it can reach the fragment's views and progressDialog directly. dataList
     * holds the rows on screen and filterDataList the list they are filtered from; both, like
     * isFilter, come from GenOrderAdapter.
     */
    class OpenOrderAdapter extends GenOrderAdapter<OpenOrderResultList> {

        /**
         * The cached open orders, or none before the first load.
         */
        private List<OpenOrderResultList> cachedOrders() {
            return OpenOrderData.getCache() == null ? new ArrayList<OpenOrderResultList>() : OpenOrderData.getCache().getResults();
        }
        /**
         * Limits reloads triggered by bind exceptions to three over the adapter's lifetime;
         * nothing resets it.
         */
        int retryCount = 0;

        /**
         * The filter is created on first use and then reused for every query.
         */
        @Override
        public Filter getFilter() {
            if (valueFilter == null) {
                valueFilter = new MyValueFilter();
            }
            return valueFilter;
        }

        // Do filtering
        public class MyValueFilter extends ValueFilter {
            /**
             * A query is split at "/". If both trimmed halves are at least three characters long,
             * only orders whose pair equals the whole query, ignoring case, are kept. Example:
             * "BTC/USD" gives lengths 3 and 3, so the exact match is used. "BT/USD" or "BTC/"
             * falls back to a substring search over side, volume, pair and unit price.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                final String PAIREX = "/";
                String[] pairCom = charString.split(PAIREX);
                int pairSize = 0;
                int splitPairsText[] = {0, 0};
                if (pairCom.length > 1) {
                    pairSize = 1;
                    splitPairsText[0] = pairCom[0].trim().length();
                    splitPairsText[1] = pairCom[1].trim().length();
                }

                filterDataList = cachedOrders();// trying to get changed list

                // An empty query restores the full cached list and clears isFilter.
                // The rows on screen change only in publishResults, on the UI thread.
                List<OpenOrderResultList> resultList;
                if (charString.isEmpty()) {
                    resultList = filterDataList;
                    isFilter = false;

                } else {

                    ArrayList<OpenOrderResultList> filteredList = new ArrayList<>();

                    //Pairs has to be in ## / ##  Min length for pair is 3
                    if (pairSize == 1 && splitPairsText[0] >= 3 && splitPairsText[1] >= 3) {
                        for (OpenOrderResultList user : filterDataList) {
                            if (user.getPair().toLowerCase().equalsIgnoreCase(charString.toLowerCase())) {
                                filteredList.add(user);
                            }
                        }
                    } else {
                        for (OpenOrderResultList user : filterDataList) {
                            if (user.getSide().toLowerCase().contains(charString.toLowerCase())
                                    || user.getVolume().toLowerCase().contains(charString.toLowerCase())
                                    || user.getPair().toLowerCase().contains(charString.toLowerCase())
                                    || user.getUnitPrice().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(user);
                            }
                        }
                    }
                    resultList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            /**
             * Runs on the UI thread. It replaces only the visible rows; filterDataList stays as
             * set in performFiltering.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                dataList = (ArrayList<OpenOrderResultList>) results.values;
                if (dataList.size() <= 0) {
                    progressView.setVisibility(View.VISIBLE);
                    progressMessage.setText(R.string.nothing_to_show);
                } else {
                    progressView.setVisibility(View.GONE);
                    progressMessage.setText(R.string.please_wait);
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Uses the same matching rules as performFiltering, but synchronously and without
         * publishing. A non-empty query leaves dataList untouched, so the caller must pass the
         * result to changeData and notify. An empty query also resets dataList and isFilter
         * itself.
         */
        @Override
        public List flittedMe(String charSequence) {

            String charString = charSequence;

            filterDataList = cachedOrders();// trying to get changed list

            String pairCom[] = charString.split("/");
            int pairSize = 0;
            int splitPairsText[] = {0, 0};
            if (pairCom.length >= 2) {
                pairSize = 1;
                splitPairsText[0] = pairCom[0].trim().length();
                splitPairsText[1] = pairCom[1].trim().length();
            }

            if (charSequence.isEmpty()) {
                dataList = filterDataList;
                isFilter = false;
                return filterDataList;
            } else {
                ArrayList<OpenOrderResultList> filteredList = new ArrayList<>();

                if (pairSize == 1 && splitPairsText[0] >= 3 && splitPairsText[1] >= 3) {
                    for (OpenOrderResultList user : filterDataList) {
                        if (user.getPair().toLowerCase().equalsIgnoreCase(charString.toLowerCase())) {
                            filteredList.add(user);
                        }
                    }
                } else {
                    for (OpenOrderResultList user : filterDataList) {
                        if (user.getSide().toLowerCase().contains(charString.toLowerCase())
                                || user.getVolume().toLowerCase().contains(charString.toLowerCase())
                                || user.getPair().toLowerCase().contains(charString.toLowerCase())
                                || user.getUnitPrice().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(user);
                        }
                    }
                }

                return filteredList;
            }
        }

        /**
         * When the starting list is non-empty, the progress view and spinner are turned off at
         * once so cached rows are visible before the first response.
         */
        public OpenOrderAdapter(Context context, List<OpenOrderResultList> orderDataList) {
            super(context, orderDataList);
            this.filterDataList = orderDataList;
            if (filterDataList.size() > 0) {
                progressView.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
            }
        }

        /**
         * For example, side "buying", id "all" and an empty third argument keep only the orders
         * whose side contains "buying". Unlike the search path, this always filters the cache and
         * redraws at once through notifyDataSetChanged.
         */
        @Override
        public void myFilter(String id, String side, String pairQuery) {
            searchViewOverlaper.setVisibility(View.GONE);
            filterDataList = cachedOrders();// trying to get changed list

            // All three arguments empty means no filter. For side and id, the word "all" in any
            // case also means no constraint. The third argument is matched against the pair in any
            // case.
            if (id.isEmpty() && side.isEmpty() && pairQuery.isEmpty()) {
                dataList = filterDataList;
                isFilter = false;

            } else {
                ArrayList<OpenOrderResultList> filteredList = new ArrayList<>();
                for (OpenOrderResultList user : filterDataList) {
                    if (!side.isEmpty() && !side.equalsIgnoreCase("all") && !user.getSide().toLowerCase().contains(side.toLowerCase())) {
                        continue;
                    } else if (!id.isEmpty() && !id.equalsIgnoreCase("all") && !user.getPair().toLowerCase().contains(id.toLowerCase())) {
                        continue;
                    } else if (!pairQuery.isEmpty() && !user.getPair().toLowerCase().contains(pairQuery.toLowerCase())) {
                        continue;
                    }

                    filteredList.add(user);
                }
                dataList = filteredList;
            }
            if (dataList.size() <= 0) {
                progressView.setVisibility(View.VISIBLE);
                progressMessage.setText(R.string.nothing_to_show);
            } else {
                progressView.setVisibility(View.GONE);
                progressMessage.setText(R.string.please_wait);
            }
            notifyDataSetChanged();

        }

        /**
         * Does not call notifyDataSetChanged; each caller in callAPI and onViewCreated does that
         * itself after this returns.
         */
        @Override
        public void changeData(List<OpenOrderResultList> orderDataList) {
            this.filterDataList = orderDataList;
            if (!isFilter) dataList = orderDataList;
            if (dataList.size() <= 0) {
                progressView.setVisibility(View.VISIBLE);
                progressMessage.setText(R.string.nothing_to_show);
            } else {
                progressView.setVisibility(View.GONE);
                progressMessage.setText(R.string.please_wait);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new OpenOrderItemVH(inflater.inflate(R.layout.view_open_order_list_item, parent, false));
        }

        /**
         * Only view type 0 is bound, which getItemViewType always returns. Any exception while
         * binding starts a reload through callAPI, up to three in total.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            if (holder.getItemViewType() == 0) {
                OpenOrderItemVH vh = (OpenOrderItemVH) holder;

                try {
                    String pairName = dataList.get(pos).getPair();
                    try {
                        // Pads the slash with spaces, for example "BTC/USD" becomes "BTC / USD".
                        // setPair then styles the text from the slash to the end.
                        pairName = pairName.replace("/", " / ");
                    } catch (Exception es) {
                    }

                    String[] pair = new String[2];
                    try {
                        pair = pairName.split("/");
                    } catch (Exception es) {
                        pair[0] = " ";
                        pair[1] = " ";
                    }
                    String unitPrice = dataList.get(pos).getUnitPrice();

                    Log.e("price", "Price is " + unitPrice + " " + dataList.get(pos).getUnitPrice() + " " + dataList.get(pos).getSide());
                    String volume = dataList.get(pos).getVolume();
                    String side = dataList.get(pos).getSide();

                    try {
                        // createdAt is read as epoch seconds. A missing or non-numeric value shows
                        // the na string instead.
                        long time = Long.parseLong(dataList.get(pos).getCreatedAt());
                        setTimeStamp(vh.time, time);
                    } catch (Exception e) {
                        Log.e("Time Set", "Error in parsing time");
                        vh.time.setText(R.string.na);
                    }
                    setPair(vh.pair, pairName);
                    setAmount(vh.amount, volume, side);

                    Log.e("price1", "Price is " + unitPrice + " " + dataList.get(pos).getUnitPrice() + " " + dataList.get(pos).getSide());
                    setPrice(vh.price, unitPrice, side);
                    Log.e("price2", "Price is " + unitPrice + " " + dataList.get(pos).getUnitPrice() + " " + dataList.get(pos).getSide());

                    // pos is captured when the row is bound, and deleteRequest looks it up in
                    // dataList only when the button is clicked. The dialog is shown here, before
                    // the request; deleteRequest dismisses it.
                    vh.cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                progressDialog.show();
                                deleteRequest(pos);
                            } catch (Exception e) {
                                Log.e("DELETE", "Exception " + e.getMessage());
                            }
                        }

                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("Click", " " + dataList.get(pos));
                        }

                    });

                } catch (Exception e) {
                    if (retryCount < 3) {
                        retryCount++;
                        callAPI();
                    }
                    Log.e("ASS", "Exception " + e.getMessage());
                }

            }

        }

        /**
         * Deletes the order by the pk of the row at pos in the current dataList. Whether the
         * request succeeds, fails or the server answers, it shows a message, dismisses the dialog
         * and reloads the list through callAPI.
         */
        private void deleteRequest(final int pos) {

            try {
                progressDialog.setMessage(OpenOrderFragment.this.getString(R.string.cancelling_order));
                SecurePreference securePreference = new SecurePreference(context.getApplicationContext());
                API.callType().deleteOrderById("JWT " + securePreference.getUserToken(), dataList.get(pos).getPk()).enqueue(new Callback<DeleteOrderData>() {
                    @Override
                    public void onResponse(Call<DeleteOrderData> call, Response<DeleteOrderData> response) {
                        if (response.isSuccessful()) {
                            Const.showCustomMess(context, R.string.open_order_successfully_closed, true);
                        } else {
                            Const.showCustomMess(context, R.string.open_order_error_closed, false);
                        }
                        progressDialog.dismiss();
                        callAPI();
                        Log.e("DELETE ", " response " + response.isSuccessful());
                    }

                    @Override
                    public void onFailure(Call<DeleteOrderData> call, Throwable t) {
                        Log.e("DELETE ", " onFailure response ");
                        Const.showCustomMess(context, R.string.open_order_error_closed, false);
                        callAPI();
                        progressDialog.dismiss();
                    }
                });
            } catch (Exception e) {
                Log.e("DELETE ", " Exception " + e.getMessage());

            }

        }


        /**
         * Colours the text from the first "/" to the end and shrinks it to 0.75 size. Example: for
         * "BTC / USD" the slash is at index 4, so "/ USD" (indices 4 to 9) is styled. A pair
         * without a slash gives index -1, which setSpan rejects with an exception that reaches the
         * catch in onBindViewHolder.
         */
        private void setPair(TextView pair_name, String pairId) {
            SpannableString str = new SpannableString(pairId);
            str.setSpan(new ForegroundColorSpan(getColor(R.color.textColorSecondary)), pairId.indexOf("/"), pairId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(0.75f), pairId.indexOf("/"), pairId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pair_name.setText(str);
        }

        private void setAmount(TextView amount, String amt, String side) {
            // Keeps at most the first ten characters. For example, "0.123456789012" shows as
            // "0.12345678".
            if (amt.length() > 10)
                amt = amt.substring(0, 10);
            amount.setText(context.getString(R.string.amt_value, amt));

        }

        private void setPrice(TextView price, String prc, String side) {
            if (prc.length() > 10)
                prc = prc.substring(0, 10);
            price.setText(context.getString(R.string.price_value, prc));
            Log.e("price3", "Price is " + prc + "   " + price.getText().toString());

            // Any side other than "buying" (compared ignoring case) gets the sell colour.
            if (side.equalsIgnoreCase("buying")) {
                price.setTextColor(getColor(R.color.colorBuyBack));
            } else {
                price.setTextColor(getColor(R.color.colorSellBack));
            }
        }

        /**
         * Formats epoch seconds as "d MMM yyyy, HH:mm" in the device's default time zone. Month
         * names are Russian or Ukrainian when the stored language code is "ru" or "uk", and
         * English otherwise.
         */
        private void setTimeStamp(TextView timeStamp, long time) {
            TimeZone time_zone = Calendar.getInstance().getTimeZone();
            String pref_lang_code = new PrimePreference(OpenOrderFragment.this.getContext()).getLanguageCode();
            Locale locale;
            if (pref_lang_code.equalsIgnoreCase("ru"))
                locale = new Locale("ru", "RU");
            else if (pref_lang_code.equalsIgnoreCase("uk"))
                locale = new Locale("uk", "UA");
            else
                locale = Locale.ENGLISH;

            Log.d("Time zone: ", time_zone.getDisplayName());
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, HH:mm", locale);
            sdf.setTimeZone(time_zone);//set time zone.
            String localTime = sdf.format(new Date(time * 1000L));

            timeStamp.setText(localTime);
            Log.d("Time: ", localTime);
        }

        @Override
        public int getItemCount() {
            // Returns 0 instead of failing while dataList is still null.
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * The field initializers run after super(itemView), so findById can already look inside
         * the inflated row layout.
         */
        class OpenOrderItemVH extends GenericAdapter.ItemViewHolder {
            TextView pair = (TextView) findById(R.id.pair_name);
            TextView price = (TextView) findById(R.id.unit_price);
            TextView time = (TextView) findById(R.id.timestamp);
            TextView amount = (TextView) findById(R.id.amount);
            ImageView cancel = (ImageView) findById(R.id.cancel_button);

            OpenOrderItemVH(View itemView) {
                super(itemView);
            }
        }
    }
}
