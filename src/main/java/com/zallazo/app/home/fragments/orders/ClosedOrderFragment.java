/*
 * Loads the user's closed orders from the REST API, sorts them by time, keeps them in the
 * ClosedOrderData cache and shows them in a RecyclerView with search and pair filtering.
 * onCreateView builds the views and seeds the inner adapter from whatever the cache already holds,
 * and onViewCreated then starts callAPI. Each successful response replaces the cache before
 * anything else. The response then either reapplies the chosen-pair filter, hands the list to the
 * adapter, or resubmits the current search query. Every filter path in the adapter reads
 * ClosedOrderData.getCache() rather than the rows on screen, so a filter always runs against the
 * latest full list. The progressView doubles as the empty-list message: it shows nothing_to_show
 * when no rows remain and please_wait otherwise.
 */
package com.zallazo.app.home.fragments.orders;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.R;
import com.zallazo.app.data.ClosedOrderData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;
import com.zallazo.app.support.GenericAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClosedOrderFragment extends OHBFragment {
    private String TAG = getClass().getSimpleName();
    /**
     * The list from the most recent successful response, or the cache or an empty list before any
     * response arrives.
     */
    public List<ClosedOrderData> orderData;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public SwipeRefreshLayout swipeLayout;
    public TextView searchViewOverlaper;

    /**
     * Set to the call of the last successful response.
     */
    Call<List<ClosedOrderData>> listCall = null;

    View progressView;
    TextView progressMessage;

    public static OHBFragment newInstance() {
        Log.e("Instance", "ClosedOrderFragment newInstance");
        return new ClosedOrderFragment();
    }

    /**
     * Set when the page becomes visible before its view exists, and cleared when a reload is
     * started from setUserVisibleHint.
     */
    boolean pendingCall;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_closed, container, false);

        swipeLayout = view.findViewById(R.id.swipe_container);
        progressView = view.findViewById(R.id.progressView);
        progressMessage = view.findViewById(R.id.progressMessage);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callAPI();
            }
        });

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // The spinner stays on until a response arrives, or until the adapter constructor finds
        // cached rows.
        swipeLayout.setRefreshing(true);

        searchViewOverlaper = view.findViewById(R.id.searchViewOverlaper);
        // The pair overlay starts hidden and is shown only by onViewCreated when the host asks to
        // open the current pair.
        searchViewOverlaper.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.order_recycler_view);

        // set a LinearLayoutManager to handle Android
        // RecyclerView behavior
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Any exception while reading the cache falls back to an empty list, so the adapter always
        // gets a non-null list.
        try {
            if (ClosedOrderData.getCache() != null) {
                orderData = ClosedOrderData.getCache();
            } else {
                orderData = new ArrayList<>();
            }
        } catch (Exception e) {
            orderData = new ArrayList<>();
        }

        searchView = view.findViewById(R.id.searchView);

        // Submitting and typing both run the adapter's Filter on each keystroke, and returning
        // false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                orderAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                orderAdapter.getFilter().filter(newText);
                return false;
            }
        });

        SearchManager searchManager = (SearchManager) getAct().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Integer.MAX_VALUE lets the expanded search field take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // This must follow the lookups of swipeLayout and progressView, because the adapter
        // constructor changes both of them when the list is not empty.
        orderAdapter = new ClosedOrderAdapter(getContext(), orderData);
        recyclerView.setAdapter(orderAdapter);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request starts before the pair check below, so that check filters the cache as it is
        // now, and the response handler filters again while the overlay stays visible.
        callAPI();

        try {
            // The chosen pair name from RQPreference is shown in the overlay and narrows the list
            // through flittedMe and changeData. Any exception in this block is swallowed, so the
            // fragment still shows the unfiltered list.
            if (getCont().open_current_pair) {
                searchViewOverlaper.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);
                final String value = new RQPreference(getCont().getApplicationContext()).getChoosePairName();
                searchViewOverlaper.setText(value);
                orderAdapter.changeData(orderAdapter.flittedMe(value));
                orderAdapter.notifyDataSetChanged();

                // Tapping the overlay moves the pair name into the real SearchView as a submitted
                // query and hides the overlay. Later responses then take the search branch of
                // callAPI instead of the overlay branch.
                searchViewOverlaper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

    }

    /**
     * Sends the user token with a "JWT " prefix and handles the reply asynchronously, so the
     * caller returns at once. This method is called on view creation, on pull-to-refresh and when
     * the page becomes visible.
     */
    public void callAPI() {
        SecurePreference preference = new SecurePreference(getCont().getApplicationContext());
        Call<List<ClosedOrderData>> call = API.callType().closedOrder("JWT " + preference.getUserToken());
        call.enqueue(new Callback<List<ClosedOrderData>>() {
            @Override
            public void onResponse(Call<List<ClosedOrderData>> call, Response<List<ClosedOrderData>> response) {
                try {

                    Log.e(TAG, " response " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        orderData = response.body();
                        // The list is sorted with SortByTime and cached before any branch below,
                        // because flittedMe and the Filter read from the cache and not from
                        // orderData.
                        Collections.sort(orderData, new ClosedOrderData.SortByTime());
                        ClosedOrderData.setCache(orderData);
                        Log.e(TAG, " Open Order Data List ");

                        // This branch is taken only while the pair overlay is still showing. In
                        // that case the pair filter is rebuilt from the new cache so the overlay
                        // text and the rows stay in step.
                        if (getCont().open_current_pair && searchViewOverlaper.getVisibility() == View.VISIBLE) {
                            searchViewOverlaper.setVisibility(View.VISIBLE);
                            swipeLayout.setRefreshing(true);
                            final String value = new RQPreference(getCont().getApplicationContext()).getChoosePairName();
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
                                    showKeyboard();
                                }
                            });
                            closeKeyBoard();
                        } else if (searchView.isIconified() || isFilter) {
                            Log.e(TAG, " searchView  isIconified  changeData");
                            orderAdapter.changeData(orderData);
                            orderAdapter.notifyDataSetChanged();
                        } else {
                            Log.e(TAG, " searchView not  isIconified  ");
                            searchView.setQuery(searchView.getQuery(), true);
                        }

                        progressView.setVisibility(View.GONE);
                        listCall = call;

                        try {
                            // changeBarColor is called with true after a successful response, and
                            // with false after an unsuccessful response or an exception in this
                            // handler.
                            Const.changeBarColor(getCont(), null, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception callAPI" + e.getMessage());
                        }

                    } else {

                        try {
                            Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception callAPI" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                    } catch (Exception ee) {
                        Log.e(TAG, "Exception callAPI" + ee.getMessage());
                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }

                // This runs after every response, successful or not. It stops the spinner and sets
                // the empty state from the adapter's current row count, where 0 rows shows
                // nothing_to_show.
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
            public void onFailure(Call<List<ClosedOrderData>> call, Throwable t) {
                // A network failure stops the spinner and hides the message, leaving the previous
                // rows in place.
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


    /*Adapter*/
    class ClosedOrderAdapter extends OHBFragment.GenOrderAdapter<ClosedOrderData> {

        /**
         * One MyValueFilter is created on first use and reused after that.
         */
        @Override
        public Filter getFilter() {
            if (valueFilter == null) valueFilter = new MyValueFilter();
            return valueFilter;
        }


        public class MyValueFilter extends ValueFilter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                boolean isSlash = false;
                int lengthSlash[] = {0, 0};

                // Examples: "btc/usd" splits into lengths 3 and 3, so it matches only pair
                // BTC/USD. "btc/us" gives 3 and 2, so it falls back to substring matching. "btc/"
                // splits into one part because split drops trailing empty strings.
                String p[] = charString.split("/");

                if (p.length > 1) {
                    isSlash = true;
                    lengthSlash[0] = p[0].trim().length();
                    lengthSlash[1] = p[1].trim().length();
                }

                // Filtering always starts from the full cached list, so narrowing and widening the
                // query both work.
                filterDataList = ClosedOrderData.getCache();

                // Only an empty query clears isFilter here.
                // The rows on screen change only in publishResults, on the UI thread.
                List<ClosedOrderData> resultList;
                if (charString.isEmpty()) {
                    resultList = filterDataList;
                    isFilter = false;
                } else {
                    List<ClosedOrderData> filteredList = new ArrayList<>();
                    for (ClosedOrderData item : filterDataList) {
                        if ((isSlash && lengthSlash[0] >= 3 && lengthSlash[1] >= 3)) {
                            if (item.getPair().toLowerCase().equalsIgnoreCase(charString.toLowerCase())) {
                                filteredList.add(item);
                            }
                        } else {
                            // closedAt is matched as its raw stored string, which is the seconds
                            // value parsed in onBindViewHolder, not the formatted date.
                            if (item.getPair().toLowerCase().contains(charString.toLowerCase())
                                    || item.getType().toLowerCase().contains(charString.toLowerCase())
                                    || item.getClosedAt().toLowerCase().contains(charString.toLowerCase())
                                    || item.getUnitPrice().toLowerCase().contains(charString.toLowerCase())
                                    || item.getVolume().toLowerCase().contains(charString.toLowerCase())
                                    ) {
                                filteredList.add(item);
                            }
                        }

                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On the UI thread, the computed list replaces the rows on screen and the empty
                // message is updated to match.
                dataList = (ArrayList<ClosedOrderData>) results.values;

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

        @Override
        public List flittedMe(String search) {
            boolean isSlash = false;
            int lengthSlash[] = {0, 0};

            String p[] = search.split("/");

            if (p.length > 1) {
                isSlash = true;
                lengthSlash[0] = p[0].trim().length();
                lengthSlash[1] = p[1].trim().length();
            }
            filterDataList = ClosedOrderData.getCache();

            if (search.isEmpty()) {
                dataList = filterDataList;
                isFilter = false;
                return filterDataList;

            } else {

                List<ClosedOrderData> filteredList = new ArrayList<>();
                for (ClosedOrderData item : filterDataList) {


                    if ((isSlash && lengthSlash[0] >= 3 && lengthSlash[1] >= 3)) {
                        if (item.getPair().toLowerCase().equalsIgnoreCase(search.toLowerCase())) {
                            filteredList.add(item);
                        }
                    } else {
                        if (item.getPair().toLowerCase().contains(search.toLowerCase())
                                || item.getType().toLowerCase().contains(search.toLowerCase())
                                || item.getClosedAt().toLowerCase().contains(search.toLowerCase())
                                || item.getUnitPrice().toLowerCase().contains(search.toLowerCase())
                                || item.getVolume().toLowerCase().contains(search.toLowerCase())
                                ) {
                            filteredList.add(item);
                        }
                    }

                }
                return filteredList;
            }


        }

        @Override
        public void myFilter(String pair, String orderType, String pairQuery) {
            // Hiding the overlay means a later callAPI response will not reapply the chosen-pair
            // filter over this one.
            searchViewOverlaper.setVisibility(View.GONE);

            filterDataList = ClosedOrderData.getCache();

            // Only when all three criteria are empty does the adapter show the whole cache and
            // clear isFilter.
            if (pair.isEmpty() && orderType.isEmpty() && pairQuery.isEmpty()) {
                dataList = filterDataList;
                isFilter = false;
            } else {
                List<ClosedOrderData> filteredList = new ArrayList<>();
                for (ClosedOrderData item : filterDataList) {
                    if (((orderType.isEmpty() || orderType.equalsIgnoreCase("all")) || item.getType().toLowerCase().contains(orderType.toLowerCase())) &&
                            ((pair.isEmpty() || pair.equalsIgnoreCase("all")) || item.getPair().toLowerCase().contains(pair.toLowerCase()))
                            &&
                            (pairQuery.isEmpty() || item.getPair().toLowerCase().contains(pairQuery.toLowerCase()))

                            ) {
                        filteredList.add(item);
                    }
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
         * Keeps the given list as the filter source. A non-empty list, such as rows cached from an
         * earlier load, hides the progress message and stops the spinner at once, before any
         * response arrives.
         */
        public ClosedOrderAdapter(Context context, List<ClosedOrderData> list) {
            super(context, list);

            this.filterDataList = list;
            if (list.size() > 0) {
                progressView.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
            }
        }

        @Override
        public void changeData(List<ClosedOrderData> list) {
            this.filterDataList = list;
            if (!isFilter) {
                dataList = list;
            }

            // The empty check uses dataList, the rows actually shown, which can differ from the
            // list just passed in.
            if (dataList.size() <= 0) {
                progressView.setVisibility(View.VISIBLE);
                progressMessage.setText(R.string.nothing_to_show);
            } else {
                progressView.setVisibility(View.GONE);
                progressMessage.setText(R.string.please_wait);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;
            view = inflater.inflate(R.layout.view_close_order_list_item, parent, false);
            return new ClosedOrderItemVH(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            try {
                if (dataList.size() < pos) {
                    return;
                }

                if (holder.getItemViewType() == 0) {
                    ClosedOrderItemVH item = (ClosedOrderItemVH) holder;
                    String pairName = dataList.get(pos).getPair();
                    try {
                        // Spaces are added around the slash for display, so "BTC/USD" becomes "BTC
                        // / USD" before setPair styles it.
                        pairName = pairName.replace("/", " / ");
                    } catch (Exception e) {
                    }

                    String price = dataList.get(pos).getUnitPrice();
                    Log.e("price", "Price is " + price + " " + dataList.get(pos).getUnitPrice() + " " + dataList.get(pos).getType());

                    String amount = dataList.get(pos).getVolume();
                    String type = dataList.get(pos).getType();

                    try {
                        // closedAt holds epoch seconds as a string. A value that cannot be parsed
                        // shows "N.A." in place of a date.
                        long seconds = Long.parseLong(dataList.get(pos).getClosedAt());
                        setTimeStamp(item.time, seconds);
                    } catch (Exception e) {
                        Log.e("Time Set", "Error in parsing time");
                        item.time.setText("N.A.");
                    }

                    setPair(item.pair, pairName);
                    setAmount(item.amount, amount, type);
                    Log.e("price1", "Price is " + price + " " + dataList.get(pos).getUnitPrice() + " " + dataList.get(pos).getType());

                    setPrice(item.price, price, type);
                    Log.e("price2", "Price is " + price + " " + dataList.get(pos).getUnitPrice() + " " + dataList.get(pos).getType());

                    // Tapping a row only logs that order.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("Click", " " + dataList.get(pos));

                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception onBindViewHolder " + dataList.size() + "  " + e.getMessage());
            }
        }

        /**
         * Everything from the "/" to the end is drawn in the secondary color at 75% size. For "BTC
         * / USD", indexOf gives 4 and length gives 9, so "/ USD" is styled.
         */
        private void setPair(TextView text, String pairName) {
            String pair = pairName;

            SpannableString spannableString = new SpannableString(pair);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getColor(R.color.textColorSecondary));

            int start = pair.indexOf("/");
            int end = pair.length();

            spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(.75f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.setText(spannableString);

        }

        private void setAmount(TextView text, String amount, String type) {
            String temp = amount;

            // Volumes longer than 10 characters are cut to their first 10, so "0.123456789012" is
            // shown as "0.12345678".
            if (amount.length() > 10) {
                temp = amount.substring(0, 10);
            }
            text.setText(context.getString(R.string.amt_value, temp));
        }

        private void setPrice(TextView text, String price, String type) {
            try {
                String temp = price;

                // Prices are cut to 10 characters the same way as amounts.
                if (price.length() > 10) {
                    temp = price.substring(0, 10);
                }
                text.setText(context.getString(R.string.price_value, temp));
                Log.e("price3", "Price is " + temp + "   " + text.getText().toString());

                // A type equal to "buying", ignoring case, gets the buy color, and every other
                // type gets the sell color.
                if (type.equalsIgnoreCase("buying"))
                    text.setTextColor(getColor(R.color.colorBuyBack));
                else
                    text.setTextColor(getColor(R.color.colorSellBack));
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
            }
        }

        private void setTimeStamp(TextView text, long seconds) {
            // Uses the device's default time zone. The locale comes from the saved language code:
            // "ru" gives ru_RU, "uk" gives uk_UA, and any other code gives en_US.
            TimeZone userTimeZone = Calendar.getInstance().getTimeZone();
            String _langCode = new PrimePreference(ClosedOrderFragment.this.getContext()).getLanguageCode();
            Locale locale;
            if (_langCode.equalsIgnoreCase("ru"))
                locale = new Locale("ru", "RU");
            else if (_langCode.equalsIgnoreCase("uk"))
                locale = new Locale("uk", "UA");
            else
                locale = new Locale("en", "US");


            Log.d("Time zone: ", userTimeZone.getDisplayName());

            SimpleDateFormat lt = new SimpleDateFormat("d MMM yyyy, HH:mm", locale);
            lt.setTimeZone(userTimeZone);
            // Date takes milliseconds, so the stored seconds are multiplied by 1000. For example,
            // 1500 becomes 1,500,000.
            String time = lt.format(new Date(seconds * 1000));
            text.setText(time);
            Log.d("Time: ", time);
        }

        @Override
        public int getItemCount() {
            // A null row list counts as 0 rows, so the RecyclerView draws nothing instead of
            // failing.
            if (dataList == null)
                return 0;
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses view type 0, which is the only type onBindViewHolder fills in.
            return 0;
        }

        class ClosedOrderItemVH extends GenericAdapter.ItemViewHolder {
            TextView time, pair, price, amount;

            /**
             * The four text views are looked up once here and reused each time the holder is
             * rebound.
             */
            ClosedOrderItemVH(View itemView) {
                super(itemView);

                pair = (TextView) findById(R.id.pair_name);
                price = (TextView) findById(R.id.unit_price);
                time = (TextView) findById(R.id.timestamp);
                amount = (TextView) findById(R.id.amount);
            }
        }
    }


    @Override
    public void onStop() {
        // Runs the inherited onBackPressed before the platform's own stop handling.
        onBackPressed();
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "closeOrder OnResume");
        // Hides any soft keyboard left open when the fragment returns to the foreground.
        closeKeyBoard();
        super.onResume();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, "closeOrder setUserVisibleHint " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible and its view exists, the list is reloaded with the spinner
        // showing. Before the view exists, only pendingCall is recorded, and onViewCreated's own
        // callAPI loads the list later.
        if (isVisibleToUser) {
            Log.e(TAG, "closeOrder setUserVisibleHint inside 000 ");
            if (getView() != null) {
                Log.e(TAG, "closeOrder setUserVisibleHint inside ");
                callAPI();
                closeKeyBoard();
                swipeLayout.setRefreshing(true);
                pendingCall = false;
            } else {
                pendingCall = true;
            }
        }
        Log.e(TAG, "User visiblity is " + isVisibleToUser);
    }


    public void closeKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses swipeLayout's window token, so this may only be called after onCreateView has
        // assigned swipeLayout.
        inputManager.hideSoftInputFromWindow(swipeLayout.getApplicationWindowToken(), 0);
    }


    public void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_FORCED keeps the keyboard open after it is toggled on, and this is called when the
        // pair overlay hands its text to the SearchView.
        inputManager.toggleSoftInputFromWindow(swipeLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }
}
