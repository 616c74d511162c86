/*
 * Shows market pairs with their ticker values in a RecyclerView and lets the user search, sort,
 * favourite and pick a pair. callTickerGetAPI fetches tickers with Retrofit, refreshes the shared
 * TickersData cache, fills the adapter with the pairs of one type and re-applies the last sort
 * through mainMarketSorted. The adapter holds two lists: dataList is what is shown, and
 * filterDataList is the full set that ValueFilter searches. beginSearch narrows dataList and
 * stopSearch restores it. marketPair, layoutManager, swipeLayout, progressView and adapter are not
 * assigned in this class, so they must be set before a fetch, a search or a bind runs.
 */
package com.zallazo.app.home.fragments.market;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallazo.app.R;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.pref.FavSetPreference;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MHBFragment extends HomeBaseFragment {

    public RecyclerView marketPair;
    public LinearLayoutManager layoutManager;
    public SwipeRefreshLayout swipeLayout;
    public View progressView;
    public GenMarketAdapter adapter;
    /**
     * tickerCount goes up once per callTickerGetAPI call, before the request is sent. tickers
     * turns true on the first successful response and is never reset here.
     */
    int tickerCount = 0;
    boolean tickers = false;
    /**
     * These drawables are built once in onCreate and shared by every row. Each one needs bounds
     * set there, because setCompoundDrawables and setCompoundDrawablesRelative draw a drawable at
     * its bounds, and a drawable with no bounds set has zero size.
     */
    public Drawable increase, decrease, fav_border, fav_fill, arrows, arrows_asc, arrows_desc;
    public List<TickersData> tickersDataList;

    /**
     * Created in onCreate and written by both favourite tap targets in the adapter.
     */
    FavSetPreference favSetPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trend icons are tinted with the rise and fall colours and sized 35 by 35. The
        // favourite icons below are 45 by 45 and keep their own colours.
        increase = getResources().getDrawable(R.drawable.ic_increase);
        increase.setBounds(0, 0, 35, 35);
        DrawableCompat.setTint(increase, getResources().getColor(R.color.colorIncrease));
        decrease = getResources().getDrawable(R.drawable.ic_decrease);
        decrease.setBounds(0, 0, 35, 35);
        DrawableCompat.setTint(decrease, getResources().getColor(R.color.colorDecrease));
        fav_border = getResources().getDrawable(R.drawable.ic_fav_border);
        fav_border.setBounds(0, 0, 45, 45);
        fav_fill = getResources().getDrawable(R.drawable.ic_fav_fill);
        fav_fill.setBounds(0, 0, 45, 45);
        arrows = getResources().getDrawable(R.drawable.ic_arrows);
        arrows.setBounds(0, 0, arrows.getIntrinsicWidth(), arrows.getIntrinsicHeight());
        arrows_asc = getResources().getDrawable(R.drawable.ic_arrows_desc);
        // Both sort-arrow variants take the intrinsic size of the plain arrows drawable, so all
        // three fill the same box and swapping them does not shift the label.
        arrows_asc.setBounds(0, 0, arrows.getIntrinsicWidth(), arrows.getIntrinsicHeight());
        arrows_desc = getResources().getDrawable(R.drawable.ic_arrows_asc);
        arrows_desc.setBounds(0, 0, arrows.getIntrinsicWidth(), arrows.getIntrinsicHeight());

        favSetPreference = new FavSetPreference(getContext());
    }

    /**
     * Filter.filter runs performFiltering on a worker thread and publishResults on the UI thread,
     * so dataList changes later, not on return. An empty string yields the full filterDataList.
     */
    public void beginSearch(String s) {
        adapter.getFilter().filter(s);
    }

    /**
     * Restores the full list at once, without going through the filter thread, and redraws every
     * row.
     */
    public void stopSearch() {
        adapter.dataList = adapter.filterDataList;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * type picks the pairs to show through TickersData.getPairOf. lastSortPos and lastSortType are
     * passed unchanged to mainMarketSorted once data arrives. enqueue returns at once and Retrofit
     * delivers the callbacks later on the main thread. The spinner turned on here is turned off on
     * success, on a non-2xx response and on failure.
     */
    public void callTickerGetAPI(final String type, int lastSortPos, int lastSortType) {
        swipeLayout.setRefreshing(true);
        tickerCount++;
        Log.e(TAG, "in getTickers() method");

        try {
            API.callType().tickersData().enqueue(new Callback<List<TickersData>>() {
                @Override
                public void onResponse(Call<List<TickersData>> call, Response<List<TickersData>> response) {
                    try {
                        Log.e(TAG, "getTickers() TickersData " + response.isSuccessful());
                        if (response.isSuccessful()) {
                            Log.e(TAG, "getTickers() TickersData000 " + response.isSuccessful());
                            tickers = true;
                            // Read before setCache, so it reflects the cache as it was before this
                            // response.
                            boolean wasEmpty = TickersData.getCache().isEmpty();
                            TickersData.setCache(response.body(), new PrimePreference(getContext()));
                            // The market screen's socket had no pair to subscribe to while the
                            // cache was empty, so it subscribes now.
                            Fragment market = getCont().getSupportFragmentManager().findFragmentById(R.id.market_frame);
                            if (wasEmpty && market instanceof MainMarketFragment)
                                ((MainMarketFragment) market).callWebSocketClient();
                            // filterDataList follows, so a later search or stopSearch works on
                            // the new list.
                            adapter.dataList = TickersData.getPairOf(type);
                            adapter.filterDataList = adapter.dataList;

                            // After the line above, dataList and filterDataList are the same list
                            // object, so this in-place sort reorders both and a later stopSearch
                            // keeps the order.
                            mainMarketSorted(lastSortPos, lastSortType);

                            swipeLayout.setRefreshing(false);
                            // An empty list for this type leaves the progress view showing.
                            if (!adapter.dataList.isEmpty())
                                progressView.setVisibility(View.GONE);
                            Log.e(TAG, "getTickers() TickersData 2222 " + response.isSuccessful());
                        } else {
                            Log.e(TAG, "Exception --> getTickers() 01 ");
                            swipeLayout.setRefreshing(false);
                        }
                        Log.e(TAG, "getTickers() TickersData 4444 " + response.isSuccessful());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception --> getTickers() 02" + e.getMessage());
                    }
                    Log.e(TAG, "getTickers() TickersData 5555555 " + response.isSuccessful());
                }

                @Override
                public void onFailure(Call<List<TickersData>> call, Throwable t) {
                    Log.e(TAG, "onFailure --> getTickers() 03" + t.getMessage() + " " + t.toString());
                    swipeLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception --> getTickers() e " + e.getMessage());
        }
        Log.e(TAG, "ENNNNNNNNNNNNNNNNNNNNNNNNNNNNe ");
    }

    @SuppressWarnings("unused")
    protected class GenMarketAdapter extends RecyclerView.Adapter<GenMarketAdapter.GenMarketItemVH> implements Filterable {
        protected Context context;
        List<TickersData> dataList, filterDataList;
        ValueFilter valueFilter;
        boolean isFavTab;

        /**
         * This form leaves isFavTab false, so unfavouriting only swaps the icon.
         */
        GenMarketAdapter(Context mContext, List<TickersData> dataList) {
            this.context = mContext;
            this.dataList = dataList;
            filterDataList = dataList;
        }

        GenMarketAdapter(Context mContext, List<TickersData> dataList, boolean isFavorite) {
            this.context = mContext;
            this.dataList = dataList;
            filterDataList = dataList;
            isFavTab = isFavorite;
        }

        @Override
        public GenMarketItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new GenMarketItemVH(inflater.inflate(R.layout.view_h_m_f_l_item, parent, false));
        }

        /**
         * Resolves a colour resource through the adapter's context, which setChange, setChangeNA,
         * setPair and setLast use for text colours.
         */
        int getColor(int color) {
            return context.getResources().getColor(color);
        }

        @Override
        public void onBindViewHolder(final GenMarketItemVH holder, final int position) {
            // A bind sets the favourite icon and pair text, wires both favourite targets and the
            // row tap, fills low, high, last and change, then picks the card colour.
            final TickersData curr = dataList.get(position);
            final String pair_name = curr.getPair();
            final int pk = curr.getPk();
            String displayName;
            // "ABC/XYZ" becomes "ABC / XYZ", and split("/")[1] then gives " XYZ" with a leading
            // space. A name without "/" has no element 1, so the quote falls back to " ". A null
            // name leaves displayName null.
            try {
                displayName = pair_name.replace("/", " / ");
            } catch (Exception e) {
                displayName = pair_name;
            }
            String market;
            try {
                market = displayName.split("/")[1];
            } catch (Exception e) {
                market = " ";
            }

            String high = curr.getHigh();
            String low = curr.getLow();
            // The change value is turned into plain digits, so setChange can decide the sign just
            // by looking for "-".
            String changePercent = curr.getChange().toPlainString();
            String last = curr.getLast();
            String open = curr.getFirst();


            setPair(holder.pair, displayName, curr.isFavorite());
            // The tap flips the stored favourite for this pk, swaps the icon in place instead of
            // rebinding, and updates the model flag. On the favourites tab, unfavouriting drops
            // the row and reloads the whole list.
            holder.fav_clicked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "FavoriteFix " + curr.getPair() + " " + curr.getPk() + " " + curr.isFavorite());
                    if (curr.isFavorite()) {
                        favSetPreference.removeFav(curr.getPk());
                        setFavPair(holder.pair, false);
                        dataList.get(position).setFavorite(false);

                        if (isFavTab) {
                            dataList.remove(curr);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        favSetPreference.setFav(curr.getPk());
                        setFavPair(holder.pair, true);
                        dataList.get(position).setFavorite(true);
                    }

                    Log.e(TAG, "FavoriteFix2 " + curr.getPair() + " " + curr.getPk() + " " + curr.isFavorite());
                }
            });

            // A second tap target with the same toggle as fav_clicked, so either view flips the
            // favourite.
            holder.fav_clicked2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "FavoriteFix " + curr.getPair() + " " + curr.getPk() + " " + curr.isFavorite());
                    if (curr.isFavorite()) {
                        favSetPreference.removeFav(curr.getPk());
                        setFavPair(holder.pair, false);
                        dataList.get(position).setFavorite(false);

                        if (isFavTab) {
                            dataList.remove(curr);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        favSetPreference.setFav(curr.getPk());
                        setFavPair(holder.pair, true);
                        dataList.get(position).setFavorite(true);
                    }

                    Log.e(TAG, "FavoriteFix2 " + curr.getPair() + " " + curr.getPk() + " " + curr.isFavorite());
                }
            });

            setLow(holder.low, low);
            setHigh(holder.high, high);
            setLast(holder.last, last, market);

            // An opening price of exactly "0" or "0.0" shows N/A instead of a percentage. For
            // example, first "0" goes to setChangeNA, while "0.00" fails both tests and goes to
            // setChange.
            if (open.equalsIgnoreCase("0") || open.equalsIgnoreCase("0.0")) {
                setChangeNA(holder.change);
            } else {
                setChange(holder.change, changePercent);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeKeyBoard();
                    // The keyboard is closed first. The pair is stored and the home screen switched
                    // to the trade tab after 500 ms. The pair is written before setCurrentItem.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The chosen pair is stored by name and pk, and the bind below
                            // compares against this stored name to highlight the row.
                            new RQPreference(context.getApplicationContext())
                                    .setChoosePairName(pair_name, pk);
                            getCont().setCurrentItem(HomeConst.TRADE_POS);
                        }
                    }, 500);
                }
            });

            // highlight the currently chosen pair
            Log.e(TAG, "SetPair " + new RQPreference(getContext()).getChoosePairName() + " " + curr.getPair());

            // The stored name is compared without regard to case. The else branch has to reset the
            // colour, because a recycled holder would otherwise keep the highlight from the pair
            // it showed before.
            if (new RQPreference(getContext()).getChoosePairName().equalsIgnoreCase(curr.getPair())) {
                Log.e(TAG, "SetPair true");
                holder.card_view_pair.setCardBackgroundColor(getResources().getColor(R.color.colorAccentDark24));
            } else {
                holder.card_view_pair.setCardBackgroundColor(getResources().getColor(R.color.colorPrimaryDeepDark));
            }
        }

        /**
         * Hides the soft keyboard using the window token of swipeLayout. getActivity() must be
         * non-null, so this only works while the fragment is attached.
         */
        public void closeKeyBoard() {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(swipeLayout.getApplicationWindowToken(), 0);

        }

        /**
         * Changes only the end icon of the pair label and leaves its text as it is.
         */
        private void setFavPair(TextView pair, boolean isFav) {
            if (isFav) {
                pair.setCompoundDrawablesRelative(null, null, fav_fill, null);
            } else {
                pair.setCompoundDrawablesRelative(null, null, fav_border, null);
            }
        }

        /**
         * Everything from the first "/" to the end is drawn in the secondary colour at 74% size.
         * For "ABC / XYZ", indexOf gives 4, so "/ XYZ" is styled and "ABC " is not. A name with no
         * "/" gives -1, which setSpan rejects with an exception.
         */
        private void setPair(TextView pair, String pair_name, boolean isFav) {
            if (isFav) {
                pair.setCompoundDrawablesRelative(null, null, fav_fill, null);
            } else {
                pair.setCompoundDrawablesRelative(null, null, fav_border, null);
            }
            SpannableString pairText = new SpannableString(pair_name);
            pairText.setSpan(new ForegroundColorSpan(getColor(R.color.textColorSecondary)), pair_name.indexOf("/"), pair_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pairText.setSpan(new RelativeSizeSpan(.74f), pair_name.indexOf("/"), pair_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pair.setText(pairText);
        }

        /**
         * Any "-" in the text counts as a fall. "-1.25" gets the negative format, the decrease
         * icon and its colour, while "0" or "3.4" get the positive ones. The icons draw at the
         * bounds set in onCreate.
         */
        private void setChange(TextView change, String changePercent) {
            if (changePercent.contains("-")) {
                change.setText(context.getString(R.string.n_change_per, changePercent));
                change.setCompoundDrawables(null, null, decrease, null);
                change.setTextColor(getColor(R.color.colorDecrease));
            } else {
                change.setText(context.getString(R.string.p_change_per, changePercent));
                change.setCompoundDrawables(null, null, increase, null);
                change.setTextColor(getColor(R.color.colorIncrease));
            }
        }

        /**
         * The N/A case reuses the rise icon and colour, so it looks like a non-negative change.
         */
        private void setChangeNA(TextView change) {
            change.setText(context.getString(R.string.na_change_per, context.getString(R.string.na)));
            change.setCompoundDrawables(null, null, increase, null);
            change.setTextColor(getColor(R.color.colorIncrease));
        }

        private void setLow(TextView low, String value) {
            low.setText(context.getString(R.string.low_market, value));
        }

        private void setHigh(TextView high, String value) {
            high.setText(context.getString(R.string.high_market, value));
        }

        /**
         * Styling starts at price.length(), which matches the text after the price only when the
         * last_market format begins with the price. For price "12.5", characters from index 4 to
         * the end get the secondary colour and 60% size.
         */
        private void setLast(TextView last, String price, String pair) {
            SpannableString lastText = new SpannableString(context.getString(R.string.last_market, price, pair));
            int fullLength = lastText.length();
            lastText.setSpan(new ForegroundColorSpan(getColor(R.color.textColorSecondary)), price.length(), fullLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            lastText.setSpan(new RelativeSizeSpan(.6f), price.length(), fullLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            last.setText(lastText);
        }

        @Override
        public int getItemCount() {

            // A null list is swapped for an empty one and counts 0 without touching the spinner.
            // Any non-null list stops the spinner; the progress view, which holds the empty
            // favourites message, hides only once there are rows.
            if (dataList == null) {
                dataList = new ArrayList<>();
                return 0;
            } else {
                swipeLayout.setRefreshing(false);
                if (!dataList.isEmpty())
                    progressView.setVisibility(View.GONE);
                return dataList.size();
            }
        }

        @Override
        public Filter getFilter() {
            if (valueFilter == null) {
                valueFilter = new ValueFilter();
            }
            return valueFilter;
        }

        /**
         * performFiltering runs off the UI thread and reads filterDataList. It keeps pairs whose
         * name contains the query, ignoring case, so "xy" matches "ABC/XYZ". A null or empty query
         * returns filterDataList itself, not a copy.
         */
        private class ValueFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<TickersData> filterList = new ArrayList<>();
                    for (int i = 0; i < filterDataList.size(); i++) {
                        TickersData currentData = filterDataList.get(i);
                        if (currentData.getPair().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filterList.add(currentData);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = filterDataList.size();
                    results.values = filterDataList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. dataList becomes the filtered list while filterDataList
                // stays whole for the next query.
                dataList = (ArrayList<TickersData>) results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Caches the row's views looked up by id once per inflated layout. Both fav_clicked and
         * fav_clicked2 get the same favourite toggle in onBindViewHolder.
         */
        class GenMarketItemVH extends RecyclerView.ViewHolder {

            TextView pair, last, change, high, low;
            CardView card_view_pair;
            View fav_clicked, fav_clicked2;

            GenMarketItemVH(View itemView) {
                super(itemView);
                pair = itemView.findViewById(R.id.pair_name);
                last = itemView.findViewById(R.id.last_value);
                high = itemView.findViewById(R.id.high);
                low = itemView.findViewById(R.id.low);
                change = itemView.findViewById(R.id.change);
                card_view_pair = itemView.findViewById(R.id.card_view_pair);

                fav_clicked = itemView.findViewById(R.id.fav_clicked);
                fav_clicked2 = itemView.findViewById(R.id.fav_clicked2);
            }
        }
    }

    /**
     * lastPos chooses the key: 0 is name, 1 is value and 2 is change. lastSortType 0 sorts
     * ascending and any other value sorts descending, so (1, 1) uses SortByValueDec. Any other
     * lastPos leaves the order and the display untouched. The sort is in place on
     * adapter.dataList, and errors such as a null list are only logged.
     */
    public void mainMarketSorted(int lastPos, int lastSortType) {
        Log.e(TAG, "initMainMarketTop lastPos " + lastPos);
        Log.e(TAG, "initMainMarketTop lastSortType " + lastSortType);

        try {
            switch (lastPos) {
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

    public void selectThis(TextView clicked, Drawable arrows, int pos, int state) {
    }
}
