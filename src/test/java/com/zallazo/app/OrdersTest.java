/*
 * Tests the orders tab for alice, whose orders are placed straight through the REST API before
 * each test. They are a KRB/UAH buy of 10 at 10.2, a BTC/UAH sell of 0.1 at 1250000 and a KRB/UAH
 * buy of 5 at 11.5; the tests expect the first two open and the third closed. page reads the list
 * of pager page 0 (open) or 1 (closed), pairsOn collects the laid-out pair names, and activeUah
 * asks the server for the UAH active balance. Tests cover cancelling, the closed list, search and
 * the drawer filter, filtering before loading, and opening from the trade tab.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zallazo.app.data.TradeBodySend;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.rest.API;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdersTest extends AppTestBase {

    HomeActivity home;
    /**
     * Token from a direct login, sent as "JWT " + token.
     */
    String token;

    @Before
    public void placeOrders() throws Exception {
        loginAs("alice", "alice-secret");
        // No two-factor code is passed for alice.
        token = API.callType().login("alice", "alice-secret", null).execute().body().getToken();
        order("KRB/UAH", "buying", "10.2", "10");
        order("BTC/UAH", "selling", "1250000", "0.1");
        order("KRB/UAH", "buying", "11.5", "5");
        home = openHome();
    }

    private void order(String pair, String type, String price, String amount) throws Exception {
        // The fourth argument is sent as "0" for these orders.
        API.callType().createNewOrder("JWT " + token, "application/json;charset=UTF-8",
                new TradeBodySend(amount, price, pair, "0", type)).execute();
    }

    private void openOrdersTab() {
        selectTab(home, R.id.action_order);
    }

    /**
     * The lists of the two pages: 0 open, 1 closed.
     */
    private RecyclerView page(int position) {
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Relies on the pager's child order matching page position.
        return pager.getChildAt(position).findViewById(R.id.order_recycler_view);
    }

    private List<String> pairsOn(int position) {
        RecyclerView list = page(position);
        List<String> pairs = new ArrayList<>();
        // Only laid-out rows are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            pairs.add(((TextView) list.getChildAt(i).findViewById(R.id.pair_name)).getText().toString());
        }
        return pairs;
    }

    private BigDecimal activeUah() throws Exception {
        for (WalletData wallet : API.callType().userBalance("JWT " + token).execute().body()) {
            if (wallet.getCurrency().getAbbreviation().equals("UAH")) {
                return wallet.getActiveBalance();
            }
        }
        // A missing UAH wallet fails the test.
        throw new AssertionError();
    }

    @Test
    public void openOrdersAreListedAndCancellingOneReturnsItsFunds() throws Exception {
        openOrdersTab();
        waitFor(() -> page(0).getChildCount() == 2);
        assertTrue(pairsOn(0).contains("KRB / UAH") && pairsOn(0).contains("BTC / UAH"));
        // compareTo ignores scale, so 19840.5 and 19840.50 count as equal.
        assertEquals(0, new BigDecimal("19840.5").compareTo(activeUah()));

        RecyclerView open = page(0);
        for (int i = 0; i < open.getChildCount(); i++) {
            // pairsOn is re-read on each pass, and only the KRB / UAH row gets a cancel click.
            if (pairsOn(0).get(i).equals("KRB / UAH")) {
                open.getChildAt(i).findViewById(R.id.cancel_button).performClick();
            }
        }
        waitFor(() -> page(0).getChildCount() == 1);
        assertEquals("BTC / UAH", pairsOn(0).get(0));
        // Cancelling the buy of 10 at 10.2 frees 102 UAH: 19840.5 + 102 = 19942.5.
        assertEquals(0, new BigDecimal("19942.5").compareTo(activeUah()));
    }

    @Test
    public void filledOrderIsListedAmongTheClosedOnes() throws Exception {
        openOrdersTab();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Only the buy of 5 at 11.5 is expected closed.
        waitFor(() -> page(1).getChildCount() == 1);
        View row = page(1).getChildAt(0);
        assertEquals("KRB / UAH", ((TextView) row.findViewById(R.id.pair_name)).getText().toString());
        assertEquals("Price 11.5", ((TextView) row.findViewById(R.id.unit_price)).getText().toString());
        assertEquals("Amount 5", ((TextView) row.findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void searchAndTheDrawerFilterNarrowTheLists() throws Exception {
        openOrdersTab();
        waitFor(() -> page(0).getChildCount() == 2);
        // The search view sits three parents above the open list.
        SearchView search = ((View) page(0).getParent().getParent().getParent()).findViewById(R.id.searchView);
        search.setIconified(false);
        search.setQuery("btc", false);
        waitFor(() -> page(0).getChildCount() == 1);
        assertEquals("BTC / UAH", pairsOn(0).get(0));
        // Clearing the query brings both rows back.
        search.setQuery("", false);
        waitFor(() -> page(0).getChildCount() == 2);

        ((EditText) home.findViewById(R.id.oc_coin_value)).setText("KRB");
        // The drawer filter with coin KRB keeps one row and shows the reset control at the top.
        home.findViewById(R.id.addFilter).performClick();
        idle();
        assertEquals(1, page(0).getChildCount());
        assertEquals("KRB / UAH", pairsOn(0).get(0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.resetFilterTop).getVisibility());
        ViewPager pager = home.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        ((RadioGroup) home.findViewById(R.id.o_oder_status_r_g)).check(R.id.o_c_status_closed);
        home.findViewById(R.id.addFilter).performClick();
        idle();
        List<Integer> shown = new ArrayList<>();
        // The listener is added after the filter was applied on page 1. Switching to page 0 must
        // then report exactly one selection, page 0.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                shown.add(position);
            }
        });
        pager.setCurrentItem(0);
        idle();
        assertEquals(Arrays.asList(0), shown);
        // Resetting restores both open rows.
        home.findViewById(R.id.resetFilter).performClick();
        idle();
        assertEquals(2, page(0).getChildCount());
    }

    @Test
    public void filteringBeforeTheOrdersHaveLoadedShowsNothing() throws Exception {
        // With the exchange stopped the orders never arrive, and filtering still yields the
        // nothing-to-show text.
        exchange.stop();
        openOrdersTab();
        ((EditText) home.findViewById(R.id.oc_coin_value)).setText("KRB");
        home.findViewById(R.id.addFilter).performClick();
        idle();
        assertEquals(home.getString(R.string.nothing_to_show), texts(home.findViewById(R.id.view_pager)).get(0));
    }

    @Test
    public void ordersOpenedFromTheTradeTabListTheTradedPair() throws Exception {
        selectTab(home, R.id.action_trade);
        // Coming from the trade tab limits the list to KRB/UAH and shows that pair on an overlay
        // above the search view.
        openOrdersTab();
        waitFor(() -> page(0).getChildCount() == 1);
        assertEquals("KRB / UAH", pairsOn(0).get(0));
        TextView overlap = ((View) page(0).getParent().getParent().getParent()).findViewById(R.id.searchViewOverlaper);
        assertEquals(View.VISIBLE, overlap.getVisibility());
        assertEquals("KRB/UAH", overlap.getText().toString());
    }
}
