/*
 * Hosts the orders screen: a two-page ViewPager of open (page 0) and closed (page 1) order lists,
 * a toolbar search field, and an end-side drawer that holds a filter form made of a coin spinner,
 * an amount field, and side and status radio groups. Search text and filter values go to whichever
 * page is current. That page is fetched through the adapter's instantiateItem, cast to OHBFragment
 * and used only when it is added. isAppliedF records that a filter is active, so turning pages
 * re-applies it. isFromFilter is raised while applyFilter runs, so page changes that applyFilter
 * makes itself do not re-enter it. Views are bound in onCreateView and the pager and tabs in
 * onViewCreated, so the search and filter listeners rely on orderAdapter existing by the time the
 * user acts.
 */
package com.zallazo.app.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.HomeConst;
import com.zallazo.app.home.fragments.orders.ClosedOrderFragment;
import com.zallazo.app.home.fragments.orders.OHBFragment;
import com.zallazo.app.home.fragments.orders.OpenOrderFragment;
import com.zallazo.app.home.support.HomeBaseFragment;

import java.util.List;

public class OrdersFragment extends HomeBaseFragment implements NavigationView.OnNavigationItemSelectedListener {
    private String TAG = "OrderFragment";
    Button addFilter;
    Toolbar orders_toolbar;
    DrawerLayout drawer;
    TabLayout tabLayout;
    ImageView nav_show;
    OrderAdapter orderAdapter;
    NavigationView navigationView;
    /**
     * Set by setUserVisibleHint when the fragment becomes visible before its view or pager exists.
     */
    boolean pending = false;
    Spinner spinner;
    EditText coin;
    RadioGroup rgOrderStatus, rgOrderSide;
    TextView resetFilterTop;
    SearchView order_searchView;
    ImageView order_search_backIcon;
    /**
     * Page index 0 holds open orders and index 1 holds closed orders, as OrderAdapter.getItem maps
     * them; applyFilter and tellFragments compare against these raw indexes.
     */
    public ViewPager ordersViewPager;
    Button resetFilter;
    /**
     * True only while applyFilter runs; onPageSelected returns at once while it is set, so the
     * setCurrentItem calls inside applyFilter do not start a second applyFilter.
     */
    boolean isFromFilter = false;

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            // Submitting adds nothing to the live filtering done on each text change; returning
            // false leaves the SearchView's default submit handling in place.
            return false;

        }

        @Override
        public boolean onQueryTextChange(String searchString) {

            // On a FragmentPagerAdapter, instantiateItem returns the fragment already attached for
            // that position and creates it only if absent; the cast requires every page to be an
            // OHBFragment.
            OHBFragment currentPage = (OHBFragment) orderAdapter.instantiateItem(ordersViewPager, ordersViewPager.getCurrentItem());
            // A page that is not yet attached is skipped, so typing before the pages exist has no
            // effect.
            if (currentPage.isAdded()) {

                currentPage.beginSearch(searchString);

            }

            return false;
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; this one
     * only logs.
     */
    public OrdersFragment() {
        Log.e(TAG, TAG + "()");
    }

    public static OrdersFragment newInstance() {
        Log.e("Instance", "OrderFragment newInstance");
        OrdersFragment fragment = new OrdersFragment();
        return fragment;
    }


    @Override
    public void onBackPressed() {
        // An open filter drawer takes priority, and back only closes it.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {

            try {
                if (getAct() != null) {

                    // Back is handled only while the host's current item equals
                    // HomeConst.TRADE_POS; at any other position this method does nothing.
                    if (getCont().getCurrentItem() == HomeConst.TRADE_POS) {
                        tellFragments();
                        super.onBackPressed();
                    }
                }
            } catch (Exception ex) {
                // Any exception, for example from a missing host, is logged and swallowed so that
                // back never crashes.
                Log.e(TAG, "Exception ->> onBackPressed" + ex.getMessage());
            }

        }
    }

    /**
     * Walks the child fragments and acts only on the one that matches the visible page. If that
     * page's search view is expanded, it stops the search and collapses the field; otherwise it
     * moves the host to INFO_POS. For example, with the closed page shown and its search
     * collapsed, back switches the host to the info position.
     */
    private void tellFragments() {
        try {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ClosedOrderFragment) {
                    if (ordersViewPager.getCurrentItem() == 1) {
                        ClosedOrderFragment closedOrders = (ClosedOrderFragment) fragment;
                        if (!closedOrders.searchView.isIconified()) {
                            closedOrders.stopSearch();
                            closedOrders.searchView.setIconified(true);
                        } else {
                            getCont().setCurrentItem(HomeConst.INFO_POS);
                        }
                    }

                } else if (fragment instanceof OpenOrderFragment) {
                    if (ordersViewPager.getCurrentItem() == 0) {
                        OpenOrderFragment openOrders = (OpenOrderFragment) fragment;
                        if (!openOrders.searchView.isIconified()) {
                            openOrders.stopSearch();
                            openOrders.searchView.setIconified(true);
                        } else {
                            getCont().setCurrentItem(HomeConst.INFO_POS);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged without its message and ignored.
            Log.e(TAG, "Exception -->> tellFragments");
        }
    }


    /**
     * Set by applyFilter and cleared by both reset handlers; while it is true, onPageSelected
     * re-runs the filter for each page the user turns to.
     */
    boolean isAppliedF = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        orders_toolbar = view.findViewById(R.id.orders_toolbar);

        // The orders toolbar becomes the host's action bar each time this view is created.
        getCont().setSupportActionBar(orders_toolbar);
        orders_toolbar.setTitle(R.string.orders);

        drawer = view.findViewById(R.id.drawer_layout);

        nav_show = view.findViewById(R.id.nav_show);
        // ic_filter marks the unfiltered state; applyFilter swaps in ic_filter_selected, and the
        // reset handlers swap it back.
        nav_show.setImageResource(R.drawable.ic_filter);
        resetFilterTop = view.findViewById(R.id.resetFilterTop);
        // The top reset shortcut is shown only while a filter is applied.
        resetFilterTop.setVisibility(View.GONE);

        nav_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (drawer.isDrawerOpen(GravityCompat.END)) {
                    drawer.closeDrawer(GravityCompat.END);
                } else {
                    drawer.openDrawer(GravityCompat.END);
                }

            }
        });

        navigationView = view.findViewById(R.id.nav_view_end);
        navigationView.setNavigationItemSelectedListener(this);
        // The filter form lives in the navigation view's first header, so its controls are looked
        // up in headerView and not in the root view.
        View headerView = navigationView.getHeaderView(0);
        spinner = headerView.findViewById(R.id.o_c_spinner);

        // Entries come from R.array.coin_list; position 0 is the selection that the reset handlers
        // restore.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getCont(),
                R.array.coin_list, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // A locked-closed drawer cannot be opened by swiping; openDrawer from nav_show still
        // works, because the lock mode only affects user gestures.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        order_search_backIcon = view.findViewById(R.id.order_search_backIcon);
        order_search_backIcon.setVisibility(View.GONE);
        order_search_backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the query fires onQueryTextChange with empty text, which passes the
                // cleared search to the current page before the field collapses.
                if (order_searchView.getQuery() != null) {

                    if (order_searchView != null){
                        order_searchView.setQuery(null,true);
                    }
                }
                order_searchView.setIconified(true);
            }
        });

        addFilter = headerView.findViewById(R.id.addFilter);
        resetFilter = headerView.findViewById(R.id.resetFilter);
        rgOrderStatus = headerView.findViewById(R.id.o_oder_status_r_g);
        rgOrderSide = headerView.findViewById(R.id.o_oder_side_r_g);
        coin = headerView.findViewById(R.id.oc_coin_value);


        addFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                applyFilter();
            }
        });

        // Restores the form defaults (side all, status all, empty amount, first coin), restores
        // the unfiltered icon and clears isAppliedF so page turns stop re-filtering, then stops
        // the search on the current page.
        resetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rgOrderSide.check(R.id.o_c_type_all);
                nav_show.setImageResource(R.drawable.ic_filter);
                resetFilterTop.setVisibility(View.GONE);
                rgOrderStatus.check(R.id.o_c_status_all);
                coin.setText("");
                spinner.setSelection(0);
                isAppliedF = false;

                OHBFragment currentPage = (OHBFragment) orderAdapter.instantiateItem(ordersViewPager, ordersViewPager.getCurrentItem());
                if (currentPage.isAdded()) {
                    currentPage.stopSearch();
                }

            }
        });

        // Does the same as resetFilter from the toolbar shortcut; the two handlers must be changed
        // together.
        resetFilterTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rgOrderSide.check(R.id.o_c_type_all);
                nav_show.setImageResource(R.drawable.ic_filter);
                resetFilterTop.setVisibility(View.GONE);
                rgOrderStatus.check(R.id.o_c_status_all);
                coin.setText("");
                spinner.setSelection(0);
                isAppliedF = false;

                OHBFragment currentPage = (OHBFragment) orderAdapter.instantiateItem(ordersViewPager, ordersViewPager.getCurrentItem());
                if (currentPage.isAdded()) {
                    currentPage.stopSearch();
                }

            }
        });

        setSearView(view);

        return view;
    }

    /**
     * Reads the drawer form and applies it to the current page. Side ask becomes "selling", bid
     * becomes "buying", and any other choice becomes "". Status open or closed moves the pager to
     * page 0 or 1, and all leaves the page unchanged. For example, bid with closed and amount "5"
     * moves to page 1 and calls beginSearch2(selected coin, "buying", "5") on it.
     */
    private void applyFilter() {

        Log.e("OOOOOOOOOO", "applyFilter " + isFromFilter + " " + isAppliedF);
        // Raised before any setCurrentItem call so that the onPageSelected it triggers returns
        // early instead of recursing.
        isFromFilter = true;
        Log.e("OOOOOOOOOO", "applyFilter2 " + isFromFilter + " " + isAppliedF);


        String side="";
        switch (rgOrderSide.getCheckedRadioButtonId()){
            case R.id.o_c_type_ask:
                side="selling";
               break;
            case R.id.o_c_type_bid:

                side="buying";
                break;
        }

        Log.e("OOOOOOOOOO", "applyFilter21 " + isFromFilter + " " + isAppliedF);

        switch (rgOrderStatus.getCheckedRadioButtonId()) {
            case R.id.o_c_status_closed:

                ordersViewPager.setCurrentItem(1);
                break;
            case R.id.o_c_status_open:

                ordersViewPager.setCurrentItem(0);
                break;
        }

        Log.e("OOOOOOOOOO", "applyFilter3 " + isFromFilter + " " + isAppliedF);
        // The coin is the selected spinner entry's text. The amount is the raw field text,
        // possibly empty, and it is passed on without parsing.
        String coinName = spinner.getSelectedItem().toString();
        String coinAmount = coin.getText().toString();

        isAppliedF = true;
        nav_show.setImageResource(R.drawable.ic_filter_selected);
        resetFilterTop.setVisibility(View.VISIBLE);
        Log.e("OOOOOOOOOO", "applyFilter32 " +coinName+" "+side+" "+coinAmount );

        // Read after the possible page move, so the filter reaches the page that the status
        // selected.
        OHBFragment currentPage = (OHBFragment) orderAdapter.instantiateItem(ordersViewPager, ordersViewPager.getCurrentItem());

        if (currentPage.isAdded()) {
            Log.e("OOOOOOOOOO", "applyFilter34 " +coinName+" "+side+" "+coinAmount );
            currentPage.beginSearch2(coinName,side,coinAmount);
        }
        drawer.closeDrawers();
        // Lowered again so later page changes made by the user re-apply the filter.
        isFromFilter = false;
        Log.e("OOOOOOOOOO", "applyFilter34 " +coinName+" "+side+" "+coinAmount +" "+isFromFilter);
    }

    private void setSearView(View view) {

        order_searchView = view.findViewById(R.id.order_searchView);

        // The search view starts hidden (GONE) and non-focusable, and nothing in this file makes
        // it visible.
        order_searchView.setFocusable(false);
        order_searchView.setOnQueryTextListener(queryTextListener);
        order_searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView do its default close, which clears and collapses
                // the field.
                return false;
            }
        });

        order_searchView.setVisibility(View.GONE);
        order_searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        order_searchView.setQueryHint(getString(R.string.search));

        // search_src_text and search_close_btn are the AppCompat SearchView's internal ids; the
        // hint, text and close icon are recoloured to textColorPrimary.
        EditText txtSearch = ((EditText) order_searchView.findViewById(R.id.search_src_text));
        txtSearch.setHintTextColor(getCont().getResources().getColor(R.color.textColorPrimary));
        txtSearch.setTextColor(getCont().getResources().getColor(R.color.textColorPrimary));
        ImageView searchClose = (ImageView) order_searchView.findViewById(R.id.search_close_btn);
        searchClose.setColorFilter(ContextCompat.getColor(getCont(), R.color.textColorPrimary));

    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        ordersViewPager = view.findViewById(R.id.view_pager);
        ordersViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

                Log.e("OOOOOOOOOO","Listener onPageSelected "+isFromFilter+" "+isAppliedF);
                if (isFromFilter){
                    return;
                }
                // With a filter active, turning to another page re-runs applyFilter so the filter
                // carries over to that page.
                if (isAppliedF) {
                    // The page the user turned to wins over a status chosen before.
                    rgOrderStatus.check(R.id.o_c_status_all);
                    applyFilter();
                } else {
                    // With no filter active, any search on the page reached is stopped.
                    OHBFragment currentPage = (OHBFragment) orderAdapter.instantiateItem(ordersViewPager, ordersViewPager.getCurrentItem());

                    if (currentPage.isAdded()) {

                        currentPage.stopSearch();
                    }
                }
                Log.e("OOOOOOOOOO","Listener onPageSelected ex"+isFromFilter+" "+isAppliedF);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The child fragment manager nests the pages inside this fragment; tellFragments reads the
        // same manager.
        orderAdapter = new OrderAdapter(getChildFragmentManager());
        ordersViewPager.setAdapter(orderAdapter);
        // With two pages the limit is 1, which keeps both pages alive so instantiateItem finds the
        // existing instances.
        ordersViewPager.setOffscreenPageLimit(orderAdapter.getCount() - 1);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(ordersViewPager);
        // setupWithViewPager already switches pages when a tab is tapped. This listener also
        // resets the status radio to all, so a later applyFilter stays on the chosen tab. For
        // example, if status was closed and the user taps Open, applyFilter then remains on page
        // 0.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("OOOOOOOOOO","Listener TabLayout enter");

                rgOrderStatus.check(R.id.o_c_status_all);

                Log.e("OOOOOOOOOO","Listener TabLayout exit");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.e(TAG, TAG + " onStart");


        super.onStart();

    }

    @Override
    public void onResume() {
        Log.e(TAG, TAG + " onResume");

        // If any field bound in onCreateView or onViewCreated is still null at resume,
        // HomeActivity is restarted and every activity in the task is finished with
        // finishAffinity, falling back to finish if that throws.
        if (orderAdapter == null ||
                orders_toolbar == null ||
                ordersViewPager == null ||
                order_search_backIcon == null) {
            Intent intent = new Intent(getCont(), HomeActivity.class);
            startActivity(intent);
            try {
                getCont().finishAffinity();
            } catch (Exception ex) {
                getCont().finish();
            }
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        Log.e(TAG, TAG + " setUserVisibleHint order " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is shown with a view and pager, the adapter is reattached if missing
        // and created if needed; when it is shown without a view, pending is set.
        if (isVisibleToUser) {
            if (getView() != null && ordersViewPager != null) {

                if (ordersViewPager.getAdapter() == null) {
                    if (orderAdapter == null) {
                        orderAdapter = new OrderAdapter(getChildFragmentManager());
                    }
                    ordersViewPager.setAdapter(orderAdapter);
                }

            } else {
                pending = true;
            }
        }


    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returning false marks no drawer item as selected, and no item triggers an action.
        return false;
    }

    /**
     * A FragmentPagerAdapter keeps its pages in the fragment manager, so getItem runs only when a
     * position has no fragment yet.
     */
    class OrderAdapter extends FragmentPagerAdapter {
        public OrderAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public HomeBaseFragment getItem(int position) {
            // getCount is 2, so only positions 0 and 1 are requested; default maps any other
            // position to open orders.
            switch (position) {
                case 1:
                    return ClosedOrderFragment.newInstance();
                case 0:
                default:
                    return OpenOrderFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position mapping as getItem.
            switch (position) {
                case 1:
                    return getString(R.string.closed_order);
                case 0:
                default:
                    return getString(R.string.open_order);
            }
        }
    }
}
