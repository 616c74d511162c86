/*
 * Shows a searchable list of trading pairs with their last price and change, and lets the user
 * pick one by checking its row. Rows come from the shared TickersData cache when it has entries.
 * Otherwise they come from an asynchronous tickers request that refills that cache, and
 * pull-to-refresh repeats that request. Text typed in the SearchView goes through the adapter's
 * filter, which swaps the rows shown while keeping the full list for later queries. Picking a row
 * stores its name and id through RQPreference and finishes with result code 99, which the back key
 * also returns.
 */
package com.zallazo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;
import com.zallazo.app.support.GenericAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PairNameActivity extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class name, used by every log call here, including the
     * adapter's.
     */
    String TAG = getClass().getSimpleName();
    RQPreference rqPreference;

    Toolbar toolbar;
    RecyclerView recyclerView;
    PairNameAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    Intent intent;
    SearchView searchView;
    ImageView backIcon;
    View progressView;
    List<TickersData> pairNamesList;
    SwipeRefreshLayout swipeLayout;
    /**
     * Shared by all rows as the change arrow; both are set up once in onCreate.
     */
    private Drawable increase, decrease;
    /**
     * Submitting and typing both run the adapter's filter, so the list narrows on each keystroke;
     * returning false leaves the SearchView's default handling in place.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            adapter.getFilter().filter(query);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            adapter.getFilter().filter(newText);
            return false;
        }
    };
    /**
     * Holds the call of the last successful tickers response; it stays null until one arrives.
     */
    Call<List<TickersData>> listCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_name);

        intent = getIntent();
        progressView = findViewById(R.id.progressView);
        swipeLayout = findViewById(R.id.swipe_container);
        // Pull-to-refresh repeats the request; the spinner is turned off in both of its callbacks.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callAPI();
            }
        });

        backIcon = findViewById(R.id.pair_name_backIcon);
        // Hidden until the search view expands, when it takes the toolbar's place.
        backIcon.setVisibility(View.GONE);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the typed text, then asks the view to collapse; the close listener below
                // is what swaps the toolbar back in.
                if (searchView.getQuery() != null && searchView != null) {
                    searchView.setQuery(null, true);
                }
                searchView.setIconified(true);
            }
        });


        searchView = findViewById(R.id.pair_name_searchView);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(queryTextListener);
        // The close and open-search listeners work as a pair: opening hides the toolbar and shows
        // the back icon, and closing does the reverse.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                backIcon.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbar.setVisibility(View.GONE);
                backIcon.setVisibility(View.VISIBLE);

            }
        });

        searchView.setQueryHint(getString(R.string.search));
        // The inner text field of the AppCompat SearchView is looked up by its library id so its
        // hint and text colors can match the theme.
        EditText searchEditText = searchView.findViewById(
                androidx.appcompat.R.id.search_src_text);
        searchEditText.setHintTextColor(getResources().getColor(R.color.textColorPrimary));
        searchEditText.setTextColor(getResources().getColor(R.color.textColorPrimary));

        ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
        searchClose.setColorFilter(ContextCompat.getColor(this, R.color.textColorPrimary));

        // setCompoundDrawables, used in setChange and setChangeNA, takes a drawable's bounds as
        // they are. Each arrow therefore gets fixed 35 by 35 pixel bounds here, plus a tint for
        // rise or fall.
        increase = getResources().getDrawable(R.drawable.ic_increase);
        increase.setBounds(0, 0, 35, 35);
        DrawableCompat.setTint(increase, getResources().getColor(R.color.colorIncrease));

        decrease = getResources().getDrawable(R.drawable.ic_decrease);
        decrease.setBounds(0, 0, 35, 35);
        DrawableCompat.setTint(decrease, getResources().getColor(R.color.colorDecrease));

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // The spinner shows at once; it is turned off by the cached-data branch below or by
        // whichever callback of callAPI runs.
        swipeLayout.setRefreshing(true);

        toolbar = findViewById(R.id.pair_name_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_pair_name);

        pairNamesList = new ArrayList<>();

        rqPreference = new RQPreference(getApplicationContext());
        // Id of the pair chosen earlier, passed to the adapter so that row starts checked.
        int pairId = rqPreference.getChoosePairID();

        recyclerView = findViewById(R.id.pair_name_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the empty list and gets its rows later through changeData.
        adapter = new PairNameAdapter(this, pairNamesList, pairId);

        recyclerView.setAdapter(adapter);
        // The cached list is reused across openings, so the network is hit only when the cache is
        // empty or on pull-to-refresh.
        if (TickersData.getCache().isEmpty()) {
            callAPI();
        } else {
            adapter.changeData(TickersData.getCache());
            swipeLayout.setRefreshing(false);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the tickers request without blocking; on Android, Retrofit runs the callback methods
     * on the main thread, which is why they touch views directly.
     */
    private void callAPI() {
        API.callType().tickersData().enqueue(new Callback<List<TickersData>>() {
            @Override
            public void onResponse(Call<List<TickersData>> call, Response<List<TickersData>> response) {
                try {

                    Log.e(TAG, "callType().pair_nameData " + response.isSuccessful());
                    // A non-2xx response skips the cache update and only gets the bar color call
                    // with false.
                    if (response.isSuccessful()) {
                        Log.e(TAG, "OK till this");
                        // A null or empty body throws here, before the cache is touched. The outer
                        // catch then calls the bar color with false, and the rows on screen stay
                        // as they were.
                        Log.e(TAG,
                                "OK till this aaaaa " + response.body().get(0).getPair());
                        // The fetched list replaces the shared cache, so the next opening of this
                        // screen skips the request; the adapter is then given the cache rather
                        // than the raw body.
                        TickersData.setCache(response.body(),
                                new PrimePreference(getApplicationContext()));
                        Log.e(TAG, "OK till this avvvvvvvvvvaaaaa " );
                        adapter.changeData(TickersData.getCache());
                        Log.e(TAG, "OK till this ccccccccccccccccccc " );
                        listCall = call;

                        try {
                            // The bar color call gets true after a stored response and false in
                            // every error path. Each call sits in its own try, so a failure there
                            // cannot skip the spinner shutdown at the end.
                            Const.changeBarColor(PairNameActivity.this, toolbar, getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 01" + e.getMessage());
                        }

                    } else {

                        try {
                            Const.changeBarColor(PairNameActivity.this, toolbar, getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 02" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(PairNameActivity.this, toolbar, getWindow(), false);
                    } catch (Exception e4) {
                        Log.e(TAG, "Exception --> callAPI() 04" + e4.getMessage());

                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }
                // Runs after every outcome of onResponse, so the spinner and progress view are not
                // left showing.
                try {
                    swipeLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "Exception swipeLayout turn off " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<TickersData>> call, Throwable t) {
                try {
                    Const.changeBarColor(PairNameActivity.this, toolbar, getWindow(), false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callAPI() 06" + e.getMessage());

                }

                // Network or parsing failures land here; any rows already shown are left alone.
                Log.e(TAG, "onFailure --> callAPI() " + t.getMessage() + " " + t.toString());

                try {
                    swipeLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "Exception swipeLayout turn off " + e.getMessage());
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open search takes the first back press: the query is emptied, so the filter shows the
        // whole list again, and then the view collapses.
        if (!searchView.isIconified()) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
        } else {
            // Leaving without a pick still reports 99 to the caller, the same code goTo uses.
            setResult(99);
            finish();
            super.onBackPressed();
        }

    }

    /**
     * Adapter over the ticker rows: dataList holds what is shown, and filterDataList holds the
     * unfiltered source that searches run against.
     */
    class PairNameAdapter extends GenericAdapter<TickersData> implements Filterable {

        /**
         * Only changeData replaces this list; filtering reads it but never changes it, so clearing
         * the search brings every row back.
         */
        private List<TickersData> filterDataList;
        /**
         * Pk of the pair that was checked when the screen opened; it is not updated when another
         * row is checked.
         */
        private int defaultPair;
        private PairItemVH defaultItemHolder;
        ValueFilter valueFilter;
        /**
         * Set to true by a touch on any checkbox and reset to false by goTo.
         */
        boolean chTouch = false;

        PairNameAdapter(Context context, List<TickersData> dataList, int choosePairID) {
            super(context, dataList);
            defaultPair = choosePairID;
            filterDataList = dataList;
        }

        @Override
        public void changeData(List<TickersData> newList) {
            // Both lists point to the same new list, so any filter result shown before is dropped
            // and later searches run on the new rows.
            filterDataList = newList;
            this.dataList = newList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PairItemVH(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_pair_name_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder hold, int pos) {
            PairItemVH holder = (PairItemVH) hold;

            TickersData tickersData = dataList.get(pos);
            String pairName = tickersData.getPair();
            int pk = tickersData.getPk();
            // Spaced variant for display; the original name is what gets stored on selection
            String displayName;
            try {
                // For example, "BTC/USDT" becomes "BTC / USDT", and the split below gives "BTC "
                // and " USDT"; the second part goes to setLast as the market. If pairName is null,
                // replace throws and displayName stays null, so split throws too and the fallback
                // of two blanks is used.
                displayName = pairName.replace("/", " / ");
            } catch (Exception e) {
                displayName = pairName;
            }
            String[] words;
            try {
                words = displayName.split("/");
            } catch (Exception e) {
                words = new String[]{" ", " "};
            }
            String change = tickersData.getChange().toPlainString();
            String last = tickersData.getLast();
            String first = tickersData.getFirst();

            setPair(holder.pairName, displayName);
            setLast(holder.lastValue, last, words[1]);
            // A first value of "0" or "0.0" shows the not-available text instead of a change
            // figure.
            if (first.equalsIgnoreCase("0") || first.equalsIgnoreCase("0.0")) {
                setChangeNA(holder.change);
            } else {
                setChange(holder.change, change);
            }

            // The checked row's holder is kept so it can be unchecked when another row is picked.
            // A recycled holder's previous listener is dropped first, so these calls select nothing.
            holder.checkbox.setOnCheckedChangeListener(null);
            if (pk == defaultPair) {
                holder.checkbox.setChecked(true);
                defaultItemHolder = holder;
            } else {
                holder.checkbox.setChecked(false);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // onTouch runs for each touch event before the checkbox handles it, and returning
            // false lets the checkbox still toggle. Touching the row that is already checked would
            // only uncheck it, which the change listener ignores, so the touch itself selects that
            // pair.
            holder.checkbox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.e(TAG, "onTouch A " + pairName + " " + chTouch);
                    Log.e(TAG, "onTouch B " + pairName + " " + chTouch);
                    chTouch = true;
                    if (holder.checkbox.isChecked() == true) {
                        Log.e(TAG, "onTouch C " + pairName + " " + chTouch);
                        goTo(pairName, pk);
                    }
                    Log.e(TAG, "onTouch D" + pk + " " + chTouch);
                    return false;
                }
            });

            // This is set after the setChecked calls above. Requiring chTouch keeps other check
            // changes from selecting a pair.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.e(TAG, "onCheckedChanged 1 " + pk + " " + chTouch);

                    // Only a newly checked row other than the starting pair counts. Unchecking the
                    // old holder fires that holder's listener with false, which does nothing
                    // further.
                    if (isChecked && pk != defaultPair) {
                        if (defaultItemHolder != null) {
                            Log.e(TAG, "onCheckedChanged 2 " + pk + " " + chTouch);
                            defaultItemHolder.checkbox.setChecked(false);
                            defaultItemHolder = holder;
                        }
                        if (chTouch) {
                            Log.e(TAG, "onCheckedChanged 3 " + pk + " " + chTouch);
                            goTo(pairName, pk);
                        } else {
                            Log.e(TAG, "onCheckedChanged 4 " + pairName + " " + chTouch);
                            chTouch = false;
                            Log.e(TAG, "onCheckedChanged 5 " + pairName + " " + chTouch);
                        }

                    }
                }
            });

        }

        /**
         * Stores the picked pair and closes the screen with result 99; chTouch is reset so a later
         * check change that does not come from a touch cannot select a pair.
         */
        private void goTo(String pairName, int pair) {
            Log.e(TAG, "goTo " + pairName + " ");
            chTouch = false;
            rqPreference.setChoosePairName(pairName, pair);
            setResult(99);
            finish();
            // Swaps the default exit transition for the scale animations; it is called right after
            // finish.
            PairNameActivity.this.overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
        }

        /**
         * Colors and shrinks everything from the first "/" to the end. For "BTC / USDT" that is "/
         * USDT", starting at index 4, drawn at 0.74 of the normal size.
         */
        private void setPair(TextView textView, String str) {
            //setting different colors for the text using ForegroundColorSpan
            SpannableString spannable = new SpannableString(str);
            int color = getColor(R.color.textColorSecondary);
            spannable.setSpan(new ForegroundColorSpan(color), str.indexOf("/"), str.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            float size = 0.74f;
            spannable.setSpan(new RelativeSizeSpan(size), str.indexOf("/"), str.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }

        /**
         * The sign picks the style: a change text containing "-" gets the decrease string, arrow
         * and color, and anything else, including zero, gets the increase ones.
         */
        private void setChange(TextView textView, String change) {
            if (change.contains("-")) {
                textView.setText(context.getString(R.string.n_change_per, change));
                textView.setCompoundDrawables(null, null, decrease, null);
                textView.setTextColor(getColor(R.color.colorDecrease));
            } else {
                textView.setText(context.getString(R.string.p_change_per, change));
                textView.setCompoundDrawables(null, null, increase, null);
                textView.setTextColor(getColor(R.color.colorIncrease));
            }
        }

        /**
         * The not-available text uses the increase arrow and color.
         */
        private void setChangeNA(TextView textView) {
            textView.setText(context.getString(R.string.na_change_per, context.getString(R.string.na)));
            textView.setCompoundDrawables(null, null, increase, null);
            textView.setTextColor(getColor(R.color.colorIncrease));
        }

        /**
         * Formats last and market through R.string.last_market, then makes the text from offset
         * last.length() to the end secondary-colored at 0.6 size. That range is the market part
         * when the format begins with the last value.
         */
        private void setLast(TextView textView, String last, String market) {
            SpannableString spannableString =
                    new SpannableString(context.getString(R.string.last_market, last, market));
            final int fullLength = spannableString.length();
            int c1 = getColor(R.color.textColorSecondary);
            spannableString.setSpan(new ForegroundColorSpan(c1), last.length(), fullLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final RelativeSizeSpan span1 = new RelativeSizeSpan(0.6f);

            spannableString.setSpan(span1, last.length(), fullLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableString);
        }

        @Override
        public int getItemCount() {
            // Counts the rows shown, so the count follows the current filter result.
            return dataList.size();
        }

        /**
         * Row holder that looks up the checkbox and three text views once per inflated row.
         */
        class PairItemVH extends ItemViewHolder {
            TextView pairName, change, lastValue;
            CheckBox checkbox;

            PairItemVH(View view) {
                super(view);

                checkbox = findById(R.id.checkbox);
                pairName = findById(R.id.pair_name);
                change = findById(R.id.change);
                lastValue = findById(R.id.last_value);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // All rows use one layout, so a single view type is reported.
            return 0;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and then kept, so every query goes through the same filter instance.
            if (valueFilter == null) {
                valueFilter = new ValueFilter();
            }
            return valueFilter;
        }

        private class ValueFilter extends Filter {
            //Invoked in a worker thread to filter the data according to the constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString();
                Log.e("Filtering", "in ValueFilter  ");
                Log.e("Filtering", "in charString " + filterString);
                // The rows on screen change only in publishResults, on the UI thread.
                List<TickersData> resultList;
                // An empty query gives back the unfiltered list itself. Otherwise a row stays when
                // its pair name contains the query, ignoring case, so "usdt" keeps "BTC/USDT".
                if (filterString.isEmpty()) {
                    resultList = filterDataList;
                } else {
                    Log.e("Filtering", "in else " + filterDataList.size());
                    List<TickersData> filteredList = new ArrayList<>();
                    for (TickersData row : filterDataList) {
                        Log.e("Filtering", "in row " + row.getPair());
                        if (row.getPair().toLowerCase().contains(filterString.toLowerCase())) {
                            Log.e("Filtering", "in row contains ");
                            filteredList.add(row);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            //Invoked in the UI thread to publish the filtering results in the user interface.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result list becomes the shown list, and notifyDataSetChanged rebinds every
                // row.
                dataList = (ArrayList<TickersData>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
