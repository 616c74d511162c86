/*
 * Checks home screen navigation for a logged-in alice. The bottom bar swaps the fragment in
 * home_frame. Back from another tab returns to the info tab, and back on info asks before
 * finishing. Recreation starts on the info tab, and the info news list opens one item, returns and
 * refreshes. shown() gives the class of whatever fragment home_frame holds and throws if it holds
 * none.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.InfoFragment;
import com.zallazo.app.home.fragments.MarketFragment;
import com.zallazo.app.home.fragments.OrdersFragment;
import com.zallazo.app.home.fragments.TradesFragment;
import com.zallazo.app.home.fragments.WalletFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestBase {

    /**
     * Set before each test; the rotation test points it at the rebuilt activity.
     */
    HomeActivity home;

    @Before
    public void open() throws Exception {
        loginAs("alice", "alice-secret");
        home = openHome();
    }

    private Class<?> shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_frame).getClass();
    }

    @Test
    public void bottomBarSwitchesTabsAndBackReturnsToInfoThenAsksToClose() throws Exception {
        // A news item left open goes with its tab, so back on a new info tab still asks to close.
        RecyclerView news = home.findViewById(R.id.info_recycler_view);
        // Three news items are expected; the idle lets the list lay out rows so getChildAt finds
        // them.
        waitFor(() -> news.getAdapter().getItemCount() == 3);
        idle();
        ((Button) news.getChildAt(1).findViewById(R.id.share)).performClick();
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        // items and tabs pair by index, and the walk ends on info.
        int[] items = {R.id.action_market, R.id.action_trade, R.id.action_order, R.id.action_wallet, R.id.action_info};
        Class<?>[] tabs = {MarketFragment.class, TradesFragment.class, OrdersFragment.class, WalletFragment.class, InfoFragment.class};
        for (int i = 0; i < items.length; i++) {
            bar.setSelectedItemId(items[i]);
            idle();
            assertEquals(tabs[i], shown());
            assertTrue(bar.getMenu().findItem(items[i]).isChecked());
        }
        // Back from the orders tab goes to info rather than closing.
        bar.setSelectedItemId(R.id.action_order);
        idle();
        home.onBackPressed();
        idle();
        assertEquals(InfoFragment.class, shown());

        home.onBackPressed();
        // The second back, now on info, raises the close prompt, and its positive button finishes
        // the activity.
        AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.close_application_message), ((TextView) close.findViewById(android.R.id.message)).getText().toString());
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void rotationRebuildsHomeOnItsInfoTab() throws Exception {
        ActivityController<HomeActivity> controller = control(HomeActivity.class, null);
        // Wallet is picked before recreation, yet the rebuilt home is expected on info.
        selectTab(controller.get(), R.id.action_wallet);
        controller.recreate();
        idle();
        // After recreate the controller holds a new activity, so home must be repointed before
        // shown() reads it.
        home = controller.get();
        assertEquals(InfoFragment.class, shown());
    }

    @Test
    public void newsListReadMoreBackAndRefresh() throws Exception {
        RecyclerView news = home.findViewById(R.id.info_recycler_view);
        waitFor(() -> news.getAdapter().getItemCount() == 3);
        idle();
        TextView first = news.getChildAt(0).findViewById(R.id.title_desc);
        // Collapsed rows clamp the description to three lines.
        assertEquals(3, first.getMaxLines());
        Button readMore = news.getChildAt(1).findViewById(R.id.share);
        assertEquals(home.getString(R.string.read_more), readMore.getText().toString());
        readMore.performClick();
        idle();
        // Opening an item leaves it as the only row, with its description unclamped at
        // Integer.MAX_VALUE lines. The same button then restores all three rows.
        assertEquals(1, news.getAdapter().getItemCount());
        View only = news.getChildAt(0);
        assertEquals("Two-factor login", ((TextView) only.findViewById(R.id.title)).getText().toString());
        assertEquals(Integer.MAX_VALUE, ((TextView) only.findViewById(R.id.title_desc)).getMaxLines());
        ((Button) only.findViewById(R.id.share)).performClick();
        idle();
        assertEquals(3, news.getAdapter().getItemCount());

        SwipeRefreshLayout swipe = home.findViewById(R.id.infoSwipeContainer);
        // Refreshing is set before the pull, and the wait ends once it is cleared; the list still
        // holds three items.
        swipe.setRefreshing(true);
        pullToRefresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(3, news.getAdapter().getItemCount());
    }
}
