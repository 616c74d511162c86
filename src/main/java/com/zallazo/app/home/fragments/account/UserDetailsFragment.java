/*
 * Shows the user's profile as six labelled rows (user id, name, email, contact, role, fee) in a
 * RecyclerView and refreshes it from the server. A profile request starts as soon as the layout is
 * inflated. If cached profile data already exists, it is shown at once in onViewCreated and the
 * progress view is hidden. Each successful response is written to the shared UserDetailsData
 * cache, rebuilds the rows and recolours the toolbar. A non-success response or an error recolours
 * it the other way. Pull to refresh repeats the request, and every outcome stops the spinner and
 * hides the progress view.
 */
package com.zallazo.app.home.fragments.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.data.UserDetailsAdapterDataList;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.account.support.AHBFragment;
import com.zallazo.app.home.fragments.account.support.AHBOFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;
import com.zallazo.app.support.GenericAdapter;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDetailsFragment extends AHBOFragment {

    public SwipeRefreshLayout swipeLayout;
    ImageView userDetailBackIcon;
    String TAG = getClass().getSimpleName();
    UserDetailsAdapter mAdapter;
    RecyclerView recyclerView;
    Toolbar userDetailToolbar;
    Call<UserDetailsData> listCall = null;
    /**
     * The same list object is handed to the adapter. addItem clears and refills it in place and
     * then notifies the adapter, so it must never be replaced by a new list.
     */
    List<UserDetailsAdapterDataList> dataLists;
    PrimePreference primePreference;
    View progressView;

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public UserDetailsFragment() {
        // Passes a null tab layout, which the back icon then hands to the MainAccountFragment it
        // creates.
        this(null);
    }

    public UserDetailsFragment(TabLayout tabLayout) {
        super(tabLayout);
    }

    public static AHBFragment newInstance(TabLayout tabLayout) {
        return new UserDetailsFragment(tabLayout);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_user_detail, container, false);
        // The request starts before any view is looked up. Retrofit delivers the response later on
        // the main thread, so the views and adapter set up after this line exist by the time the
        // callback uses them.
        callAPI();
        userDetailToolbar = view.findViewById(R.id.account_user_detail_toolbar);
        getAct().setSupportActionBar(userDetailToolbar);
        userDetailToolbar.setTitle(R.string.user_details);
        progressView = view.findViewById(R.id.progressView);
        userDetailBackIcon = view.findViewById(R.id.account_user_detail_backIcon);
        userDetailBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = ((HomeActivity) getActivity()).getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                Fragment fragment = new MainAccountFragment(tabLayout);
                transaction.replace(R.id.account_frame, fragment);
                transaction.commit();
                ((HomeActivity) getActivity()).getBottomNavigationView().setVisibility(View.VISIBLE);
            }
        });
        primePreference = new PrimePreference(getActivity().getApplicationContext());
        recyclerView = view.findViewById(R.id.account_recyclerView);
        recyclerView = view.findViewById(R.id.account_recyclerView);
        // A fresh empty list is made on each view creation; onViewCreated gives this list to the
        // new adapter.
        dataLists = new ArrayList<>();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mAdapter = new UserDetailsAdapter(getActivity(), dataLists);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        swipeLayout = view.findViewById(R.id.swipe_container);
        progressView = view.findViewById(R.id.progressView);
        // Without cached data the progress view stays visible until the request finishes or fails.
        if (UserDetailsData.getCacheData() != null) {
            addItem(UserDetailsData.getCacheData());
            progressView.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(mAdapter);
        // Each pull starts another profile request; the spinner is turned off only in that
        // request's callbacks.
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
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Clearing first keeps the list at exactly six rows, however many times this runs.
     */
    private void addItem(@NonNull UserDetailsData response) {
        dataLists.clear();

        // Missing values are shown as "--"
        String e = "", n = "", p = "", r = "", u = "", f = "";
        // The parts are joined by single spaces and trimmed only at the ends. For example, "Ana",
        // null, "Ruiz" gives "Ana  Ruiz", and three null parts give "", which becomes "--".
        n = Objects.toString(response.getFirstName(), "");
        n += " " + Objects.toString(response.getMiddleName(), "");
        n += " " + Objects.toString(response.getLastName(), "");
        n = n.trim();
        // A missing name part counts as empty. An empty name, or the text "null" in any case,
        // becomes "--".
        if (n == null || n.isEmpty() || n.length() == 0 || n.equalsIgnoreCase("null")) {
            n = "--";
        }
        e = response.getEmail();
        if (e == null || e.isEmpty()) {
            e = "--";
        }
        r = response.getRole();
        if (r == null || r.isEmpty()) {
            r = "--";
        }
        p = response.getPhone();
        if (p == null || p.isEmpty()) {
            p = "--";
        }
        u = response.getUsername();
        if (u == null || u.isEmpty()) {
            u = "--";
        }
        // A null fee becomes "--". Because "%" is appended when the row is added, that row then
        // reads "--%", while a fee whose toString is "2.5" shows as "2.5%".
        f = response.getFee() == null ? null : response.getFee().toString();
        if (f == null || f.isEmpty()) {
            f = "--";
        }

        // Adding data
        dataLists.add(0, new UserDetailsAdapterDataList(R.drawable.ic_user_id, getString(R.string.user_id), u));
        dataLists.add(1, new UserDetailsAdapterDataList(R.drawable.ic_name, getString(R.string.name), n));
        dataLists.add(2, new UserDetailsAdapterDataList(R.drawable.ic_email, getString(R.string.email), e));
        dataLists.add(3, new UserDetailsAdapterDataList(R.drawable.ic_phone, getString(R.string.contact), p));
        dataLists.add(4, new UserDetailsAdapterDataList(R.drawable.ic_role, getString(R.string.role), r));
        dataLists.add(5, new UserDetailsAdapterDataList(R.drawable.ic_fee, getString(R.string.fee), f + "%"));
        mAdapter.notifyDataSetChanged();
    }

    private void callAPI() {
        SecurePreference prefs = new SecurePreference(getContext().getApplicationContext());
        API.callType().userDetailsData("JWT " + prefs.getUserToken()).enqueue(new Callback<UserDetailsData>() {
            @Override
            public void onResponse(@NotNull Call<UserDetailsData> call, @NotNull Response<UserDetailsData> response) {
                try {
                    if (response.isSuccessful()) {
                        UserDetailsData uData = response.body();
                        // Caches the fresh profile before rebuilding the rows, so other screens
                        // reading UserDetailsData see the same data.
                        UserDetailsData.setCacheData(uData);
                        addItem(response.body());
                        if (recyclerView != null && mAdapter != null) {
                            addItem(response.body());
                        }
                        Log.e(TAG, "Details " + response.body().getRole());
                        listCall = call;
                        try {
                            // Passes true after a successful response; the non-success and
                            // exception paths below pass false.
                            Const.changeBarColor(getCont(), userDetailToolbar, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 01" + e.getMessage());
                        }

                    } else {
                        try {
                            Const.changeBarColor(getCont(), userDetailToolbar, getAct().getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 01" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(getContext(), userDetailToolbar, getAct().getWindow(), false);
                    } catch (Exception ee) {
                        Log.e(TAG, "Exception --> callAPI() 01" + ee.getMessage());
                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }
                // Runs after success, non-success and a caught exception alike, so the spinner and
                // progress view are always cleared once a response arrives.
                try {
                    swipeLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "Exception swipeLayout turn off " + e.getMessage());
                }
            }

            @Override
            public void onFailure(@NotNull Call<UserDetailsData> call, @NotNull Throwable t) {
                // Failures clear the spinner and progress view the same way, so a refresh never
                // stays spinning after a network error.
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
     * The visible hint is set to false only after the superclass has handled the stop.
     */
    @Override
    public void onStop() {
        Log.e("PRAMFrag", TAG + " onStop ");
        super.onStop();
        setUserVisibleHint(false);
    }

    /**
     * Binds each row's icon, heading and value from the shared data list; the item count follows
     * that list's size.
     */
    class UserDetailsAdapter extends GenericAdapter<UserDetailsAdapterDataList> {

        public UserDetailsAdapter(Context context, List<UserDetailsAdapterDataList> itemList) {
            super(context, itemList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new UserDetailsVH(inflater.inflate(R.layout.view_users_details_list, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, final int pos) {
            Log.e("Adapter", " onBindViewHolder " + pos);
            String data = dataList.get(pos).getData();
            String heading = dataList.get(pos).getHeading();
            int icon = dataList.get(pos).getIconId();
            Log.e("Adapter", " onBindViewHolder " + data);
            UserDetailsVH vh = (UserDetailsVH) itemHolder;
            vh.data.setText(data);
            vh.head.setText(heading);
            vh.icon.setImageResource(icon);
            Log.e("AdapLog", "in the On Item View");
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Looks up the heading, value and icon views once, when the holder is created, so binding
         * only sets their contents.
         */
        class UserDetailsVH extends GenericAdapter<UserDetailsAdapterDataList>.ItemViewHolder {
            TextView head, data;
            ImageView icon;

            UserDetailsVH(View itemView) {
                super(itemView);
                head = findById(R.id.user_head);
                data = findById(R.id.user_data);
                icon = findById(R.id.icon_set);
            }
        }
    }

}
