/*
 * Shows the account tab: a list whose first row is the user's name, followed by five navigation
 * rows and a final logout row. onCreateView builds the rows with addItem from UserDetailsData's
 * static cache. When that cache is empty it also starts callAPI, whose response refreshes the
 * cache and rewrites the header row through AccountAdapter.updateHead. The inner adapter picks a
 * row layout by position. On a click, goFor either swaps a child screen into account_frame, hiding
 * the tab strip and bottom navigation, or opens a language-specific web page; the logout row asks
 * for confirmation first. Pull-to-refresh reruns callAPI at any time.
 */
package com.zallazo.app.home.fragments.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.data.AccountData;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.fragments.account.support.AHBFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.security.LoginActivity;
import com.zallazo.app.support.Const;
import com.zallazo.app.support.GenericAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainAccountFragment extends AHBFragment {
    RecyclerView recyclerView;
    AccountAdapter mAdapter;
    /**
     * Shared by reference with mAdapter, so the rows addItem adds after the adapter is built are
     * the ones it shows; row order is fixed by addItem.
     */
    List<AccountData> accountList;
    public FragmentManager fragmentManager;
    public FragmentTransaction transaction;
    View progressView;
    public SwipeRefreshLayout swipeLayout;
    FrameLayout mainAccountFrame;
    public TabLayout tabLayout;
    private String TAG = getClass().getSimpleName();
    PrimePreference primePreference;

    /**
     * Assigned the call of the most recent successful details response in callAPI.
     */
    Call<UserDetailsData> listCall = null;
    Toolbar mainAccountToolbar;

    /**
     * Takes the tab strip of the hosting screen, which this fragment shows or hides and hands on
     * to the child screens it opens.
     */
    public static AHBFragment newInstance(TabLayout tabLayout) {
        Log.e("Instance", "MainAccountFragment newInstance");
        return new MainAccountFragment(tabLayout);
    }

    /**
     * For the fragment manager, which recreates the fragment after a restore.
     */
    public MainAccountFragment() {
        // Delegates with null, so an instance created this way has no tabLayout.
        this(null);
    }

    public MainAccountFragment(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_main, container, false);
        // A child screen opened from goFor may have hidden the tab strip, so it is shown again
        // each time this view is built.
        tabLayout.setVisibility(View.VISIBLE);
        mainAccountToolbar = view.findViewById(R.id.account_m_toolbar);
        getAct().setSupportActionBar(mainAccountToolbar);
        mainAccountToolbar.setTitle(R.string.account);
        // Child screens are placed through the host's fragment manager, not this fragment's child
        // manager, into the account_frame container.
        fragmentManager = getCont().getSupportFragmentManager();
        progressView = view.findViewById(R.id.progressView);
        primePreference = new PrimePreference(getAct().getApplicationContext());
        recyclerView = view.findViewById(R.id.account_recyclerView);
        swipeLayout = view.findViewById(R.id.swipe_container);
        progressView = view.findViewById(R.id.progressView);
        accountList = new ArrayList<>();
        // The adapter wraps the same list object that addItem fills further down.
        mAdapter = new AccountAdapter(getAct(), accountList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAct());
        recyclerView.setLayoutManager(linearLayoutManager);
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // Pull-to-refresh always refetches from the server, even when cached details exist.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callAPI();
            }
        });
        // With cached details the list is shown at once and no request is made. Without them the
        // spinner starts and callAPI fetches in the background. In both cases addItem runs right
        // after, so until a response arrives the header reads "--" with an empty role; updateHead
        // later replaces these.
        if (UserDetailsData.getCacheData() != null) {
            recyclerView.setAdapter(mAdapter);
            progressView.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        } else {
            swipeLayout.setRefreshing(true);
            callAPI();
        }
        addItem();
        // Set for both branches, so the list appears even while the request is still running.
        recyclerView.setAdapter(mAdapter);
        progressView.setVisibility(View.GONE);
        return view;
    }

    /**
     * Builds the seven fixed rows. Their positions matter: goFor switches on 1 to 5, and
     * getItemViewType makes position 0 the header and the last position the logout row. If first,
     * middle and last names are all empty or missing, "  " trims to "" and the username is shown
     * instead.
     */
    private void addItem() {
        String name = "--";
        String role = "";
        UserDetailsData userDetailsData = UserDetailsData.getCacheData();
        if (userDetailsData != null) {
            name = Objects.toString(userDetailsData.getFirstName(), "") + " " + Objects.toString(userDetailsData.getMiddleName(), "") + " " + Objects.toString(userDetailsData.getLastName(), "");
            name = name.trim();
            if (name.isEmpty() || name.equalsIgnoreCase("null")) {
                name = userDetailsData.getUsername();
            }
            role = userDetailsData.getRole();
        }
        accountList.add(0, new AccountData(R.drawable.ic_launcher_round2, name, role));
        accountList.add(1, new AccountData(R.drawable.ic_account, getString(R.string.my_details), getString(R.string.account_my_details_desc)));
        accountList.add(2, new AccountData(R.drawable.ic_settings, getString(R.string.settings), getString(R.string.account_settings_desc)));
        accountList.add(3, new AccountData(R.drawable.ic_support, getString(R.string.support), getString(R.string.account_support_description)));
        accountList.add(4, new AccountData(R.drawable.ic_faq, getString(R.string.faq), getString(R.string.account_faq_desc)));
        accountList.add(5, new AccountData(R.drawable.ic_about_us, getString(R.string.about_us), getString(R.string.account_about_us_desc)));
        accountList.add(6, new AccountData(R.drawable.ic_logout, getString(R.string.logout)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Checks for a theme_change flag on the host's intent and, if it is set, opens Settings
        // directly over the list. The extra is removed first, so a later view creation from the
        // same intent shows the list instead of jumping to Settings again.
        if (getAct().getIntent().hasExtra("theme_change") && getAct().getIntent().getBooleanExtra("theme_change", false)) {
            getAct().getIntent().removeExtra("theme_change");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.account_frame, SettingsFragment.newInstance(tabLayout));
            transaction.commit();
            getCont().getBottomNavigationView().setVisibility(View.GONE);
        }
    }

    /**
     * When the tab becomes visible again, restores the title and the tab strip. This is skipped
     * before the view exists, while mainAccountToolbar is still null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e(TAG, TAG + " setUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null && mainAccountToolbar != null) {
                mainAccountToolbar.setTitle(R.string.account);
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void callAPI() {
        // The stored token is passed to the user-details endpoint with a "JWT " prefix.
        SecurePreference securePreference = new SecurePreference(getCont().getApplicationContext());
        API.callType().userDetailsData("JWT " + securePreference.getUserToken()).enqueue(new Callback<UserDetailsData>() {
            @Override
            public void onResponse(Call<UserDetailsData> call, Response<UserDetailsData> response) {
                try {
                    // The cache is replaced before the success check. Retrofit's body() is null
                    // for a non-2xx response, so a failed request empties the cache and the next
                    // onCreateView fetches again.
                    UserDetailsData.setCacheData(response.body());
                    if (response.isSuccessful()) {
                        UserDetailsData userDetailsData = response.body();
                        // Same name rule as addItem. First "Ana", middle null, last "Lee" gives
                        // "Ana  Lee" with two inner spaces, since trim only strips the ends. All
                        // three null gives "  ", which trims to "" and falls back to the username.
                        String name = Objects.toString(userDetailsData.getFirstName(), "") + " " + Objects.toString(userDetailsData.getMiddleName(), "") + " " + Objects.toString(userDetailsData.getLastName(), "");
                        name = name.trim();
                        if (name.length() == 0 || name.equalsIgnoreCase("null")) {
                            Log.e(TAG, "Name is null " + name);
                            name = userDetailsData.getUsername();
                        }
                        // Re-attaching the adapter rebinds every row, then updateHead writes the
                        // fetched name and role into row 0.
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.updateHead(name, userDetailsData.getRole());
                        Log.e(TAG, "Details " + response.body().getRole() + " " + userDetailsData.getUsername());
                        listCall = call;
                        try {
                            // Passes true only on a successful response; the false calls in the
                            // other branch and in the outer catch cover an error status and any
                            // exception from processing the body.
                            Const.changeBarColor(getContext(), mainAccountToolbar, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 06" + e.getMessage());
                        }
                    } else {
                        try {
                            Const.changeBarColor(getContext(), mainAccountToolbar, getAct().getWindow(), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 06" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.changeBarColor(getContext(), mainAccountToolbar, getAct().getWindow(), false);
                    } catch (Exception e1) {
                        Log.e(TAG, "Exception --> callAPI() 06" + e1.getMessage());
                    }
                    try {
                        progressView.setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                    } catch (Exception e2) {
                        Log.e(TAG, "exception" + e.getMessage());
                    }
                    Log.e(TAG, "Something Wants Wrong");
                }
                // Runs after both branches and after the catch, so the spinner is stopped on every
                // response, successful or not.
                try {
                    progressView.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<UserDetailsData> call, Throwable t) {
                // Called when no response arrives, for network or conversion failures; the cache
                // and rows are left as they were and only the spinner is stopped.
                Log.e(TAG, "AA1" + call.request().toString());
                Log.e(TAG, "onFailure " + t.toString());
                try {
                    progressView.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Routes stopping through setUserVisibleHint(false), which here only logs and passes false
        // on to the superclass.
        setUserVisibleHint(false);
        Log.e("PRAMFrag", TAG + " onStop ");
        super.onStop();
    }

    /**
     * Binds the seven rows in accountList with three layouts chosen by getItemViewType: the header
     * at position 0, the logout button at the last position, and the ordinary item layout for
     * every row between.
     */
    class AccountAdapter extends GenericAdapter<AccountData> {
        public AccountAdapter(Context context, List<AccountData> dataList) {
            super(context, dataList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // view types: 1 = header, 111 = logout, anything else = item
            if (viewType == 1) {
                viewHolder = new AccountHeaderVH(inflater.inflate(R.layout.view_account_list_header, parent, false));
            } else if (viewType == 111) {
                viewHolder = new AccountLogoutVH(inflater.inflate(R.layout.view_account_list_logout, parent, false));
            } else {
                viewHolder = new AccountItemVH(inflater.inflate(R.layout.view_account_list_item, parent, false));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            Log.e("Adapter", " onBindViewHolder " + position);
            // Type 0 is an ordinary row. Name, description and icon come from its own AccountData,
            // and a click passes this bind-time position to goFor, which acts on positions 1 to 5.
            if (holder.getItemViewType() == 0) {
                String title = dataList.get(position).getName();
                String desc = dataList.get(position).getDesc();
                int image = dataList.get(position).getImageId();
                Log.e("Adapter", " onBindViewHolder " + dataList.get(position).getName() + " " + title);
                AccountItemVH accountItemVH = (AccountItemVH) holder;
                accountItemVH.name.setText(title);
                accountItemVH.desc.setText(desc);
                accountItemVH.logo.setImageResource(image);
                accountItemVH.fixedIcon.setImageResource(R.drawable.ic_navigate_previous);
                Log.e("AdapLog", "in the On Item View");
                accountItemVH.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("AdapLog", "Clicken On e On Item View");
                        goFor(position);
                    }
                });
            } else if (holder.getItemViewType() == 111) {
                // The last row is a single button labelled with that row's name; tapping it opens
                // the confirmation dialog rather than logging out at once.
                AccountLogoutVH accountLogoutVH = (AccountLogoutVH) holder;
                accountLogoutVH.logOut.setBackgroundColor(context.getResources().getColor(R.color.colorBuyBack));
                accountLogoutVH.logOut.setText(dataList.get(position).getName());

                Log.e("AdapLog", "in the On Logout");
                accountLogoutVH.logOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("AdapLog", "Clicken On Logout");
                        showLogoutAlert(R.string.logout_alert_message);
                    }
                });
            } else {
                // Header branch: it reads row 0 directly whatever the position, and shows only the
                // name with a fixed icon, so the role stored by updateHead is not displayed here.
                // Its click listener only logs.
                String name = dataList.get(0).getName();
                int image = dataList.get(0).getImageId();
                Log.e("Adapter", " onBindViewHolder " + dataList.get(position).getName() + " " + name);
                AccountHeaderVH accountHeaderVH = (AccountHeaderVH) holder;
                accountHeaderVH.name.setText(name);
                accountHeaderVH.role_icon.setImageResource(R.drawable.ic_launcher_round);
                Log.e("AdapLog", "in the On Item View");
                accountHeaderVH.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("AdapLog", "Clicken On e On Item View");
                    }
                });
            }
        }

        private void goFor(int position) {
            // A transaction is started for every click but committed only in cases 1 to 3. Cases 4
            // and 5 leave the app for a browser, and any other position does nothing.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            switch (position) {
                case 1: {
                    // Cases 1 to 3 hide the tab strip and the bottom navigation, then put a child
                    // screen, given the same tab strip, into account_frame.
                    tabLayout.setVisibility(View.GONE);
                    transaction.replace(R.id.account_frame, UserDetailsFragment.newInstance(tabLayout));
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    tabLayout.setVisibility(View.GONE);
                    transaction.replace(R.id.account_frame, SettingsFragment.newInstance(tabLayout));
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.GONE);
                    break;

                }
                case 3: {
                    tabLayout.setVisibility(View.GONE);
                    transaction.replace(R.id.account_frame, SupportFragment.newInstance(tabLayout));
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.GONE);
                    break;
                }
                case 4: {
                    // The stored language code becomes a path prefix except for "uk", which gets
                    // the site root. For example, "de" gives the base address plus "de/faq/",
                    // while "uk" gives the base plus "faq/".
                    String lang = primePreference.getLanguageCode();
                    StringBuilder URL = new StringBuilder("https://exchange-portal.example/");
                    if (!lang.equals("uk")) {
                        URL.append(lang + "/faq/");
                    } else {
                        URL.append("faq/");
                    }
                    // ACTION_VIEW with an https address hands the page to whichever app handles
                    // web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.valueOf(URL)));
                    startActivity(intent);
                    break;
                }
                case 5: {

                    // Same language rule as case 4, applied to the about page: "de" gives
                    // "de/about/", and "uk" gives "about/".
                    String lang = primePreference.getLanguageCode();
                    StringBuilder URL = new StringBuilder("https://exchange-portal.example/");
                    if (!lang.equals("uk")) {
                        URL.append(lang + "/about/");
                    } else {
                        URL.append("about/");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.valueOf(URL)));
                    startActivity(intent);
                    break;
                }
            }
        }

        private void showLogoutAlert(int msg) {
            // Wraps the adapter's context in BaseAppTheme so the dialog uses that theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.BaseAppTheme));
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher_round);
            // Not cancelable, so the dialog can be closed only through Yes or No, not by back or
            // an outside tap.
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Const.logOut runs first. Then finishAffinity closes this activity
                            // and those below it in the task with the same affinity, and the login
                            // screen is started from the adapter's context.
                            Const.logOut(context);
                            getCont().finishAffinity();
                            context.startActivity(new Intent(context, LoginActivity.class));
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            // The window exists once create() returns, so the background can be coloured before
            // show().
            alert.getWindow().getDecorView().setBackgroundColor(getColor(R.color.colorPrimaryDark));
            alert.show();
        }

        /**
         * Position 0 is checked first, so a one-row list would get the header type. With the seven
         * rows from addItem, 0 maps to 1, 6 maps to 111, and 1 to 5 map to 0.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            if (position == 0) {
                viewType = 1;
            } else if (position == getItemCount() - 1) {
                viewType = 111;
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Mutates the AccountData object held at index 0 and redraws only that row. It needs the
         * header row to be present already, which addItem supplies in onCreateView before any
         * response can arrive.
         */
        public void updateHead(String userName, String role) {
            dataList.get(0).setName(userName);
            dataList.get(0).setDesc(role);
            notifyItemChanged(0);
        }

        /**
         * View holders for the three layouts. Each looks up its views once through findById when
         * created, and onBindViewHolder casts to the one matching the view type.
         */
        class AccountHeaderVH extends HeaderViewHolder {
            TextView name;
            ImageView role_icon;

            AccountHeaderVH(View itemView) {
                super(itemView);
                role_icon = findById(R.id.role_icon);
                name = findById(R.id.name);
            }

        }

        class AccountItemVH extends ItemViewHolder {
            TextView name, desc;
            ImageView logo, fixedIcon;

            AccountItemVH(View itemView) {
                super(itemView);
                name = findById(R.id.list_item_name);
                desc = findById(R.id.list_item_desc);
                logo = findById(R.id.list_item_title_icon);
                fixedIcon = findById(R.id.list_item_icon);
            }
        }

        class AccountLogoutVH extends ItemViewHolder {
            Button logOut;

            AccountLogoutVH(View itemView) {
                super(itemView);
                logOut = findById(R.id.log_out);
            }
        }
    }

}
