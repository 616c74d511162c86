/*
 * Tests the market tab for a logged-in alice. Setup selects that tab, moves its pager to page 4
 * (the all-pairs list) and waits for its six rows; pages 0 to 3 hold favourite, BTC, KRB and UAH
 * pairs. The helpers find the child fragment of a given MHBFragment type inside market_frame and
 * read its pair_recycler_view for counts, rows and the first pair name. Tests cover per-tab lists
 * and value sorting, search, the favourite star, the empty favourites message, opening the trade
 * tab from a row, a live ticker change after a server-side order, and the pair chart screen.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.TradeBodySend;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.TradesFragment;
import com.zallazo.app.home.fragments.market.AllMarket;
import com.zallazo.app.home.fragments.market.BTCMarket;
import com.zallazo.app.home.fragments.market.FavouriteMarket;
import com.zallazo.app.home.fragments.market.KRBMarket;
import com.zallazo.app.home.fragments.market.MHBFragment;
import com.zallazo.app.home.fragments.market.PairFragment;
import com.zallazo.app.home.fragments.market.UAHMarket;
import com.zallazo.app.rest.API;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class MarketTest extends AppTestBase {

    HomeActivity home;

    @Before
    public void openMarket() throws Exception {
        loginAs("alice", "alice-secret");
        home = openHome();
        selectTab(home, R.id.action_market);
        showTab(4);
        waitFor(() -> count(AllMarket.class) == 6);
    }

    private void showTab(int position) {
        ((ViewPager) home.findViewById(R.id.market_view_pager)).setCurrentItem(position);
        idle();
    }

    /**
     * Takes the first child fragment of the given type that already has a view. A page the pager
     * has not built yet fails with an AssertionError naming the type.
     */
    private RecyclerView list(Class<? extends MHBFragment> tab) {
        Fragment market = home.getSupportFragmentManager().findFragmentById(R.id.market_frame);
        for (Fragment fragment : market.getChildFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.pair_recycler_view);
            }
        }
        throw new AssertionError("No " + tab.getSimpleName());
    }

    private int count(Class<? extends MHBFragment> tab) {
        return list(tab).getAdapter().getItemCount();
    }

    private View row(Class<? extends MHBFragment> tab, String pair) {
        return findRow(list(tab), pair);
    }

    /**
     * Scrolls to position 0 and idles first so that position has a bound holder; without this the
     * lookup could return null.
     */
    private String first(Class<? extends MHBFragment> tab) {
        RecyclerView list = list(tab);
        list.scrollToPosition(0);
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pair_name)).getText().toString();
    }

    @Test
    public void tabsListTheServersPairsAndSortingByValueReordersThem() throws Exception {
        View krbUah = row(AllMarket.class, "KRB / UAH");
        // Prices carry two spaces before the currency.
        assertEquals("11  UAH", ((TextView) krbUah.findViewById(R.id.last_value)).getText().toString());
        assertEquals("+1.85%", ((TextView) krbUah.findViewById(R.id.change)).getText().toString());
        assertEquals("High 11", ((TextView) krbUah.findViewById(R.id.high)).getText().toString());

        int[] tabs = {1, 2, 3};
        Class<?>[] types = {BTCMarket.class, KRBMarket.class, UAHMarket.class};
        // Expected counts by tab are BTC 3, KRB 2 and UAH 4. Each page fills after it is shown, so
        // each count is waited for.
        int[] sizes = {3, 2, 4};
        for (int i = 0; i < tabs.length; i++) {
            showTab(tabs[i]);
            Class<? extends MHBFragment> type = types[i].asSubclass(MHBFragment.class);
            int size = sizes[i];
            waitFor(() -> count(type) == size);
        }

        showTab(4);
        RecyclerView all = list(AllMarket.class);
        // The value sort header sits three parents above the list.
        View sortHeader = ((View) all.getParent().getParent().getParent()).findViewById(R.id.value_sort);
        sortHeader.performClick();
        idle();
        assertEquals("BTC / UAH", first(AllMarket.class));
        // Each click reverses the order, moving the top pair from BTC / UAH to LTC / UAH.
        sortHeader.performClick();
        idle();
        assertEquals("LTC / UAH", first(AllMarket.class));
    }

    @Test
    public void searchNarrowsEveryTab() throws Exception {
        SearchView search = home.findViewById(R.id.market_searchView);
        search.setIconified(false);
        // The query is not submitted. Lower-case "eth" matches two pairs in the all list and one
        // among BTC pairs.
        search.setQuery("eth", false);
        idle();
        assertEquals(2, count(AllMarket.class));
        showTab(1);
        assertEquals(1, count(BTCMarket.class));
        showTab(3);
        assertEquals("ETH / UAH", first(UAHMarket.class));
    }

    @Test
    public void starAddsPairToFavouritesAndRemovesIt() throws Exception {
        row(AllMarket.class, "KRB / UAH").findViewById(R.id.fav_clicked).performClick();
        // Pair 4 is KRB/UAH, and the star updates it before any idle.
        assertTrue(TickersData.getPairOf(4).isFavorite());
        showTab(0);
        waitFor(() -> count(FavouriteMarket.class) == 1);
        // Unstarring from the favourites page drops the row from that page.
        row(FavouriteMarket.class, "KRB / UAH").findViewById(R.id.fav_clicked).performClick();
        idle();
        assertFalse(TickersData.getPairOf(4).isFavorite());
        assertEquals(0, count(FavouriteMarket.class));
    }

    @Test
    public void emptyFavouritesShowTheirMessage() throws Exception {
        showTab(0);
        // The empty message is the progressView two parents above the favourites list.
        View message = ((View) list(FavouriteMarket.class).getParent().getParent()).findViewById(R.id.progressView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(home.getString(R.string.fav_list_empty), ((TextView) message).getText().toString());
        // Index 3 of the relative compound drawables is the bottom one; a positive bounds width
        // shows it was sized.
        assertTrue(((TextView) message).getCompoundDrawablesRelative()[3].getBounds().width() > 0);
    }

    @Test
    public void tappingAPairOpensTheTradeTabOnIt() throws Exception {
        row(AllMarket.class, "BTC / UAH").performClick();
        // Advances the main looper by 500 ms so delayed work from the tap runs. The home pager
        // then sits on item 2, the trade tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, home.getCurrentItem());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof TradesFragment);
        // The stored pair name has no spaces, unlike the row text, and BTC/UAH has id 10.
        assertEquals("BTC/UAH", new RQPreference(context).getChoosePairName());
        assertEquals(10, new RQPreference(context).getChoosePairID());
    }

    @Test
    public void tickerFrameFromTheExchangeChangesARowsPrice() throws Exception {
        // The order is placed only once a KRB/UAH ticker subscriber is present.
        waitFor(() -> exchange.subscribers("ticker", "KRB/UAH") > 0);
        // bohdan's login needs the two-factor code.
        String token = API.callType().login("bohdan", "bohdan-secret", "246810").execute().body().getToken();
        // A buy of 10 at 11.5, with 115 = 10 × 11.5 as the fourth argument; the row's last value
        // should move to 11.5.
        API.callType().createNewOrder("JWT " + token, "application/json;charset=UTF-8",
                new TradeBodySend("10", "11.5", "KRB/UAH", "115", "buying")).execute();
        waitFor(() -> ((TextView) row(AllMarket.class, "KRB / UAH").findViewById(R.id.last_value)).getText().toString().equals("11.5  UAH"));
    }

    @Test
    public void pairScreenBuildsItsChartFromTheServersCandles() throws Exception {
        selectTab(home, R.id.action_trade);
        // With the trade tab up, two KRB/UAH ticker subscribers are expected.
        waitFor(() -> exchange.subscribers("ticker", "KRB/UAH") == 2);
        home.findViewById(R.id.open_chart).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof PairFragment);
        WebView chart = home.findViewById(R.id.webView);
        waitFor(() -> shadowOf(chart).getLastLoadData() != null);
        String page = shadowOf(chart).getLastLoadData().data;
        // Splitting on "open: " gives one piece more than there are matches, so three candles
        // leave four pieces. The last candle closes at 11.0.
        assertEquals(3, page.split("open: ").length - 1);
        assertTrue(page.contains("close: 11.0 },];"));
        assertTrue(texts(home.findViewById(R.id.last_value)).get(0).startsWith("Last 11 "));

        // The star on the pair screen sets the same pair 4 favourite flag.
        home.findViewById(R.id.fav_icon).performClick();
        assertTrue(TickersData.getPairOf(4).isFavorite());
        // The toolbar click leaves the pair screen for the trade tab, removing its WebView.
        home.findViewById(R.id.toolbar).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof TradesFragment);
        assertNull(home.findViewById(R.id.webView));
        // The pair screen's socket is gone with it; the trade tab has its two again.
        waitFor(() -> exchange.subscribers("ticker", "KRB/UAH") == 2);
    }
}
