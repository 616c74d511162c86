/*
 * Tests the trade tab of HomeActivity in Robolectric against the `exchange` from the base class.
 * Before each test, openTrade logs a user in, opens the trade tab and waits until that user's
 * balance and the sell book have loaded. Tests read the screen through text, prices and column.
 * They place other accounts' orders straight through the REST API, then wait for the book,
 * balances or toasts to show the result.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zallazo.app.data.TradeBodySend;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.rest.API;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class TradeTest extends AppTestBase {

    /**
     * Kept so tests can drive the lifecycle themselves (pause, stop, restart, resume), not just
     * read the activity.
     */
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    @Before
    public void openTrade() throws Exception {
        loginAs("alice", "alice-secret");
        controller = control(HomeActivity.class, null);
        home = controller.get();
        selectTab(home, R.id.action_trade);
        // Both loads are asynchronous. Tests that read or click a book row or the balance at once
        // depend on this wait having seen both.
        waitFor(() -> text(R.id.lo_avbl).equals("20000.00") && prices(R.id.pr_am_rV_sell).contains("11.500"));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private List<String> prices(int bookId) {
        return column(bookId, R.id.price_trade);
    }

    /**
     * Reads only the children the RecyclerView has laid out, in child order. Two columns of the
     * same book therefore line up by index, which the assertion on the 11.500 row's amount relies
     * on.
     */
    private List<String> column(int bookId, int viewId) {
        RecyclerView book = home.findViewById(bookId);
        List<String> column = new java.util.ArrayList<>();
        for (int i = 0; i < book.getChildCount(); i++) {
            column.add(((TextView) book.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return column;
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1), with no matching UP. Callers add performClick where
     * they need a click.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Places the order through the API as another account, not through the form. The pair is fixed
     * to KRB/UAH. The order's response is not checked, so a refused order shows only as the
     * following wait not being met.
     */
    private void orderAs(String user, String password, String type, String price, String amount) throws Exception {
        // A failed login gives a null body, and the test stops with an exception here.
        String token = API.callType().login(user, password, null).execute().body().getToken();
        API.callType().createNewOrder("JWT " + token, "application/json;charset=UTF-8",
                new TradeBodySend(amount, price, "KRB/UAH", "0", type)).execute();
    }

    @Test
    public void bookShowsRestingOrdersAndAFrameUpdatesIt() throws Exception {
        // The book shows prices with three decimals, so 12 appears as "12.000".
        assertTrue(prices(R.id.pr_am_rV_sell).contains("12.000"));
        waitFor(() -> prices(R.id.pr_am_rV_buy).contains("10.500") && prices(R.id.pr_am_rV_buy).contains("10.000"));
        waitFor(() -> text(R.id.pr_am_mid).equals("11") && text(R.id.lo_price).equals("11") && text(R.id.lo_price_sell).equals("11"));
        // Subscriptions are awaited before ordering so that the book frame this order produces is
        // not published before the app listens.
        waitFor(() -> exchange.subscribers("order_book", "KRB/UAH") > 0 && exchange.subscribers("ticker", "KRB/UAH") > 0);
        orderAs("market-maker", "maker-secret", "selling", "11.8", "5");
        waitFor(() -> prices(R.id.pr_am_rV_sell).contains("11.800"));
        // A sell order must appear on the ask side only.
        assertFalse(prices(R.id.pr_am_rV_buy).contains("11.800"));
        // Takes 1 of the 100 at 11.5 at once: nothing rests at 11.6.
        orderAs("market-maker", "maker-secret", "buying", "11.6", "1");
        // The amount is read at the index of the 11.500 row in the price column. Of the 100
        // resting there, 1 is filled, which leaves "99.000".
        waitFor(() -> text(R.id.pr_am_mid).equals("11.5")
                && column(R.id.pr_am_rV_sell, R.id.amount_trade).get(prices(R.id.pr_am_rV_sell).indexOf("11.500")).equals("99.000"));
        assertFalse(prices(R.id.pr_am_rV_sell).contains("11.600") || prices(R.id.pr_am_rV_buy).contains("11.600"));
    }

    @Test
    public void bookStaysLiveAfterTheAppComesBack() throws Exception {
        // Exactly one subscription: a second one made on resume would fail the check after
        // restart.
        waitFor(() -> exchange.subscribers("order_book", "KRB/UAH") == 1);
        controller.pause().stop();
        // Stopping the activity must end its order-book subscription.
        waitFor(() -> exchange.subscribers("order_book", "KRB/UAH") == 0);
        controller.restart().resume();
        waitFor(() -> exchange.subscribers("order_book", "KRB/UAH") == 1);
        orderAs("market-maker", "maker-secret", "selling", "11.9", "3");
        // An order placed after the restart still reaches the book, so the new subscription
        // delivers frames.
        waitFor(() -> prices(R.id.pr_am_rV_sell).contains("11.900"));
    }

    @Test
    public void rowTapAndMidPriceFillTheFormAndPercentButtonsUseTheBalance() throws Exception {
        RecyclerView asks = home.findViewById(R.id.pr_am_rV_sell);
        for (int i = 0; i < asks.getChildCount(); i++) {
            // The loop goes on past the match and clicks every row priced 11.500.
            if (prices(R.id.pr_am_rV_sell).get(i).equals("11.500")) {
                asks.getChildAt(i).performClick();
            }
        }
        // Tapping an ask fills the buy form with that row's price and whole amount: 11.5 × 100 =
        // 1150.0.
        assertEquals("11.5", text(R.id.lo_price));
        assertEquals("100", text(R.id.lo_amount));
        assertEquals("1150.0", text(R.id.lo_total));

        home.findViewById(R.id.pr_am_mid).performClick();
        // The mid price fills the sell price field.
        assertEquals("11", text(R.id.lo_price_sell));
        ((EditText) home.findViewById(R.id.lo_price)).setText("10");
        home.findViewById(R.id.lo_25).performClick();
        // 25 % of the 20000.00 balance is 5000 total, and 5000 / 10 gives 500. The total shows
        // four decimals and the amount eight.
        assertEquals("5000.0000", text(R.id.lo_total));
        assertEquals("500.00000000", text(R.id.lo_amount));
        home.findViewById(R.id.lo_100_sell).performClick();
        // 100 % of the 500 KRB sell balance.
        assertEquals("500.0", text(R.id.lo_amount_sell));

        // 100 % at 10.07 costs 20000.0000000139 UAH unrounded, 20000.00 at UAH's precision.
        ((EditText) home.findViewById(R.id.lo_price)).setText("10.07");
        home.findViewById(R.id.lo_100).performClick();
        // 20000 / 10.07 = 1986.0973187686…, which rounds up to 1986.09731877 at eight places.
        assertEquals("1986.09731877", text(R.id.lo_amount));
        home.findViewById(R.id.lo_done).performClick();
        waitFor(() -> toast().equals(home.getString(R.string.order_creation_sucessfull)));
        // The whole balance is spent.
        waitFor(() -> text(R.id.lo_avbl).equals("0.00"));
    }

    @Test
    public void buyBeyondTheBalanceIsRefusedAndAGoodOneIsAccepted() throws Exception {
        ((EditText) home.findViewById(R.id.lo_price)).setText("11");
        ((EditText) home.findViewById(R.id.lo_amount)).setText("5000");
        home.findViewById(R.id.lo_done).performClick();
        // Read without waiting: 11 × 5000 = 55000 is more than 20000, and the refusal appears at
        // once on the click.
        assertEquals(home.getString(R.string.not_sufficient_balance), toast());

        ((EditText) home.findViewById(R.id.lo_amount)).setText("10");
        home.findViewById(R.id.lo_done).performClick();
        waitFor(() -> toast().equals(home.getString(R.string.order_creation_sucessfull)));
        // 20000 − 11 × 10 = 19890.00.
        waitFor(() -> text(R.id.lo_avbl).equals("19890.00"));
        waitFor(() -> home.findViewById(R.id.pr_am_rV_buy) != null && prices(R.id.pr_am_rV_buy).contains("11.000"));

        selectTab(home, R.id.action_order);
        RecyclerView open = home.findViewById(R.id.order_recycler_view);
        // Only the one order just placed is open.
        waitFor(() -> open.getChildCount() == 1);
        assertEquals("Price 11", ((TextView) open.getChildAt(0).findViewById(R.id.unit_price)).getText().toString());
    }

    @Test
    public void orderThatCrossesTheBookShowsAsATradeInTheBottomSheet() throws Exception {
        ((EditText) home.findViewById(R.id.lo_amount_sell)).setText("20");
        ((EditText) home.findViewById(R.id.lo_price_sell)).setText("10.5");
        home.findViewById(R.id.lo_done_sell).performClick();
        RecyclerView trades = home.findViewById(R.id.order_history_rv);
        waitFor(() -> texts(trades.getChildAt(0)).contains("20 KRB"));
        assertEquals("10.5 UAH", ((TextView) trades.getChildAt(0).findViewById(R.id.price)).getText().toString());
        // Selling 20 at 10.5 meets the 10.5 bid, and the KRB balance falls from 500 to 480.
        waitFor(() -> text(R.id.lo_avbl_sell).equals("480"));
    }

    @Test
    public void pickingAPairInThePickerReturnsToTradeOnIt() throws Exception {
        touch(home.findViewById(R.id.pairNameChoose_spin));
        touch(home.findViewById(R.id.pairNameChoose_spin));
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PairNameActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The two touches start the picker once only.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());

        PairNameActivity pairs = launch(PairNameActivity.class, picker.intent);
        assertEquals(pairs.getString(R.string.title_pair_name), ((Toolbar) pairs.findViewById(R.id.pair_name_toolbar)).getTitle().toString());
        RecyclerView list = pairs.findViewById(R.id.pair_name_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        View btcUah = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the last row showing BTC / UAH. With none it stays null, and the next line
            // throws.
            btcUah = texts(list.getChildAt(i)).contains("BTC / UAH") ? list.getChildAt(i) : btcUah;
        }
        CheckBox check = btcUah.findViewById(R.id.checkbox);
        touch(check);
        check.performClick();
        assertTrue(pairs.isFinishing());
        // 99 is the result code the trade screen is handed below.
        assertEquals(99, shadowOf(pairs).getResultCode());

        // The result carries an empty intent; the chosen pair travels through the preference
        // checked next.
        shadowOf(home).receiveResult(picker.intent, 99, new Intent());
        assertEquals("BTC/UAH", new RQPreference(context).getChoosePairName());
        // The book switches to BTC/UAH prices.
        waitFor(() -> prices(R.id.pr_am_rV_sell).contains("1220000.000"));
        assertEquals("BTC/UAH", ((Spinner) home.findViewById(R.id.pairNameChoose_spin)).getSelectedItem());
        assertEquals("Price (UAH)", text(R.id.price_head_trade));
    }
}
