/*
 * Shows a news feed as a pull-to-refresh list, first from the cached News object and then from a
 * network fetch that replaces both the list and the cache on success. NewsAdapter binds each item
 * collapsed to three lines with a read-more button. Tapping that button sets the shared
 * clickedMore flag and narrows the list to that one item shown in full, and its Back button
 * restores the cached list. onBackPressed, which onStop also calls, performs the same reset.
 * setUserVisibleHint and onViewCreated share pendingCall, so a tab shown before its view exists
 * starts another fetch once the view is created.
 */
package com.zallazo.app.home.fragments.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.zallazo.app.R;
import com.zallazo.app.home.fragments.info.data.Item;
import com.zallazo.app.home.fragments.info.data.News;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.home.support.HomeGenAdapter;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFragment extends HomeBaseFragment {
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public SwipeRefreshLayout swipeLayout;
    View progressView;
    private NewsAdapter newsAdapter;
    /**
     * Items handed to the adapter: the cached feed at creation, then the items of each successful
     * response.
     */
    List<Item> newsData;
    /**
     * Shared by every row; while true each bind draws the expanded layout, and the adapter's list
     * has been cut down to the single item that was tapped.
     */
    public boolean clickedMore;
    /**
     * Set when the fragment becomes visible before its view exists; onViewCreated checks it to
     * start a fetch.
     */
    boolean pendingCall ;

    public static NewsFragment newInstance(){
        Log.e("Instance","ClosedOrderFragment newInstance");
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news,container,false);
        swipeLayout = view.findViewById(R.id.infoSwipeContainer);
        progressView = view.findViewById(R.id.infoProgressView);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callNewFeedAPI();
            }
        });
        // Configure the refreshing colors
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // The spinner starts at once; both onResponse and onFailure turn it off.
        swipeLayout.setRefreshing(true);

        recyclerView = view.findViewById(R.id.info_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Any exception while reading the cache leaves the list null, which getItemCount reports
        // as zero rows until a response arrives.
        try {
            if(News.getCache()!=null){
                newsData = News.getCache().getItems();
            }else {
                newsData = null;
            }
        }catch (Exception e){
            newsData = null;
        }
        newsAdapter = new NewsAdapter(getContext(),newsData);
        recyclerView.setAdapter(newsAdapter);

        // Runs on every view creation, even when cached items are already shown; those rows stay
        // until a successful response replaces them.
        callNewFeedAPI();
        return view;
    }


    /**
     * Works on the dataList field inherited from HomeGenAdapter; the click handlers and the
     * fragment swap that field to switch between the full list and one item.
     */
    class NewsAdapter extends HomeGenAdapter<Item> {

        public NewsAdapter(Context context,List<Item> dataList) {
            super(context,dataList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new NewsItemVH(layoutInflater.inflate(R.layout.view_news_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NewsItemVH vh = (NewsItemVH) holder;

            vh.title.setText(dataList.get(position).getTitle());
            // Html.fromHtml turns the item's HTML into styled text; the HTML string is trimmed
            // first so surrounding whitespace is not rendered.
            vh.desc.setText(Html.fromHtml(dataList.get(position).getContentHtml().trim()));

            if(!clickedMore){
                // Collapsed mode: three lines ending in an ellipsis, with a read-more button.
                vh.desc.setMaxLines(3);
                vh.desc.setEllipsize(TextUtils.TruncateAt.END);
                vh.share.setText(R.string.read_more);
                vh.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedMore = true;
                        // Arrays.asList builds a fixed-size one-element list. For example, tapping
                        // read more on the third of five items leaves only that item, now at
                        // position 0, so getItemCount becomes 1.
                        dataList = Arrays.asList(dataList.get(position));
                        notifyDataSetChanged();
                    }
                });
            }else {
                // Expanded mode removes the line limit and the ellipsis and turns the button into
                // Back.
                vh.desc.setMaxLines(Integer.MAX_VALUE);
                vh.desc.setEllipsize(null);
                vh.share.setText(R.string.back);
                vh.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedMore = false;
                        // Back reloads the full list from the News cache, which a successful
                        // response has filled.
                        dataList = News.getCache().getItems();
                        notifyDataSetChanged();
                    }
                });
            }

            // Glide ties the load to this fragment's lifecycle and shows the launcher icon until
            // the image arrives.
            Glide
                    .with(NewsFragment.this)
                    .load(dataList.get(position).getImage())
                    .fitCenter()
                    .placeholder(R.mipmap.ic_launcher_round)
                    .into((vh).imageView);

            // Only the last row shows the view-more block, which opens the news site through an
            // ACTION_VIEW intent. In single-item mode that row is the one shown item.
            if(position == (dataList.size()-1) ) {
                vh.view_more_l.setVisibility(View.VISIBLE);
                vh.view_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://news.example/"));
                        startActivity(intent);
                    }
                });
            }else {
                // Row views are recycled, so the block is hidden and its listener cleared here;
                // otherwise a view last bound as the final row would keep both.
                vh.view_more_l.setVisibility(View.GONE);
                vh.view_more.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return dataList == null ? 0 : dataList.size();
        }

    }

    /**
     * Looks up the row's child views once so binds do not repeat findViewById.
     */
    private static class NewsItemVH extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView title, desc;
        Button share, view_more;
        View view_more_l;

        public NewsItemVH(View v) {
            super(v);
            imageView = v.findViewById(R.id.title_image);
            title = v.findViewById(R.id.title);
            desc = v.findViewById(R.id.title_desc);
            share = v.findViewById(R.id.share);
            view_more = v.findViewById(R.id.view_more);
            view_more_l = v.findViewById(R.id.view_more_l);
        }
    }

    /**
     * Requests the feed asynchronously. The callbacks update the adapter and the cache and always
     * try to stop the refresh indicator and the progress view.
     */
    private void callNewFeedAPI() {
        Log.e(TAG,"callNewFeedAPI ");
        API.callNewsFeed().newsFeed().enqueue(new Callback<News>() {
            @Override
            public void onResponse(Call<News> call, final Response<News> response) {
                try {
                    // These logs run before isSuccessful() is checked. A null body throws here
                    // and jumps to the outer catch, so the list is not updated. An empty item list
                    // is shown as empty.
                    Log.e(TAG, "callNewFeedAPI response " + response.isSuccessful());
                    Log.e(TAG, "callNewFeedAPI response1 " + response.body().getDescription());
                    Log.e(TAG, "callNewFeedAPI response2 " + response.body().getTitle());
                    Log.e(TAG, "callNewFeedAPI response" + response.body().getItems().size());
                    if (!response.body().getItems().isEmpty())
                        Log.e(TAG, "callNewFeedAPI response" + response.body().getItems().get(0).getContentHtml());
                    // Only a successful response replaces newsData, the News cache and the
                    // adapter's list; any other status keeps the rows already shown.
                    if (response.isSuccessful()) {
                        newsData = response.body().getItems();
                        News.setCache(response.body());
                        newsAdapter.dataList = newsData;
                        newsAdapter.notifyDataSetChanged();
                        progressView.setVisibility(View.GONE);
                    } else {
                        try {
                            // On an unsuccessful status the bar colour is changed through
                            // Const.changeBarColor, and any exception there is only logged.
                            Const.changeBarColor(getCont(),null,getAct().getWindow(), false);
                        }catch (Exception e){
                            Log.e(TAG,"Exception callAPI"+e.getMessage());
                        }
                    }
                }catch (Exception e){
                    try {
                        Const.changeBarColor(getCont(),null,getAct().getWindow(), false);
                    }catch (Exception ex){
                        Log.e(TAG,"Exception callAPI"+ex.getMessage());
                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }

                // Runs after the success, error and exception paths alike, so the spinner stops
                // whatever the response was.
                try {
                    swipeLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                }catch (Exception e){
                    Log.e(TAG, "Exception swipeLayout turn off "+e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<News> call, Throwable t) {
                // A failed call only stops the indicators; the list keeps whatever it showed.
                try {
                    swipeLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                }catch (Exception e){
                    Log.e(TAG, "onFailure swipeLayout turn off " + e.getMessage());
                }
                Log.e(TAG, "onFailure " + t.toString());
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Picks up a fetch requested by setUserVisibleHint while the view did not exist yet.
        if(pendingCall){
            callNewFeedAPI();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        // Leaving the screen resets single-item mode to the full list, so returning shows every
        // cached item.
        onBackPressed();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null) {
                // With a view already present nothing is deferred; without one, onViewCreated will
                // fetch.
                pendingCall = false;
            } else {
                pendingCall = true;
            }
        }
        Log.e(TAG,"User visiblity is "+isVisibleToUser);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG,"NEWS FRAG BACK PRESS");
        // The adapter is null before the first onCreateView, and a back press then changes
        // nothing.
        if(newsAdapter!=null){
            clickedMore=false;
            // The cache is empty until the feed has loaded once
            News cache = News.getCache();
            newsAdapter.dataList = cache != null ? cache.getItems() : null;
            newsAdapter.notifyDataSetChanged();
        }
    }
}
