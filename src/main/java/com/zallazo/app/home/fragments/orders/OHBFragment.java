/*
 * Routes order-list searches from a SearchView to the fragment's order adapter. beginSearch runs
 * the adapter's standard Filter, and beginSearch2 runs its custom myFilter with a status and a
 * direction. stopSearch puts the adapter's original list back. Both search methods first collapse
 * an expanded SearchView. The static isFilter flag records whether a filter is active and is
 * shared by every instance. searchView and orderAdapter must be assigned before any of these
 * methods is called.
 */
package com.zallazo.app.home.fragments.orders;

import android.content.Context;
import android.util.Log;
import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;

import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.support.GenericAdapter;

import java.util.List;

public class OHBFragment extends HomeBaseFragment {
    public GenOrderAdapter orderAdapter;
    public static boolean isFilter = false;
    public SearchView searchView;

    public void beginSearch(String query){
        Log.e("Testing", " searchView.isIconified() "+searchView.isIconified()+" "+searchView.getQuery());
        if(!searchView.isIconified()){
            // Submitting an empty query before collapsing clears the text box, so the box is empty
            // by the time the adapter filters.
            searchView.setQuery("",true);
            searchView.setIconified(true);
        }
        // An empty query leaves isFilter false, but it is still passed on to the filter.
        isFilter = !query.isEmpty();
        orderAdapter.getFilter().filter(query);
    }

    public void stopSearch() {

        isFilter = false;
        // filterDataList holds the list given to the constructor, so this restores it directly
        // without running the filter again.
        orderAdapter.dataList = orderAdapter.filterDataList;
        orderAdapter.notifyDataSetChanged();

    }

    public void beginSearch2(String query, String orderStatus, String direction){
        Log.e("Testing", " searchView.isIconified() "+searchView.isIconified()+" "+searchView.getQuery());
        if(!searchView.isIconified()){
            searchView.setQuery("",true);
            searchView.setIconified(true);
        }
        // Unlike beginSearch, this marks a filter as active even when the query is empty.
        isFilter = true;
        orderAdapter.myFilter(query,orderStatus,direction);
    }

    protected abstract class GenOrderAdapter<T> extends GenericAdapter<T> implements Filterable {
        protected Context context;
        /**
         * The list passed at construction, kept so that stopSearch can put it back into dataList.
         */
        List<T> filterDataList;
        ValueFilter valueFilter;

        GenOrderAdapter(Context context, List<T> dataList) {
            super(context, dataList);
            this.context = context;
            this.dataList = dataList;
            filterDataList = dataList;
        }
        public abstract List flittedMe(String query);

        abstract public void myFilter(String query, String orderStatus, String direction);

    }

}
