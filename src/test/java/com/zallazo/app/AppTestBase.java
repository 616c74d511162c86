package com.zallazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallazo.app.data.ClosedOrderData;
import com.zallazo.app.data.OpenOrderData;
import com.zallazo.app.data.OrderHistoryData;
import com.zallazo.app.data.TickersData;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.info.data.News;
import com.zallazo.app.rest.API;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import exchange.ExchangeServer;

/**
 * Each test gets its own exchange stand-in on this machine, the app pointed at it, and the app's
 * process-wide caches emptied, as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ExchangeServer exchange;
    protected Context context;

    @Before
    public void startExchange() throws Exception {
        exchange = ExchangeServer.start(0);
        System.setProperty("exchange.rest.url", exchange.restUrl());
        System.setProperty("exchange.ws.url", exchange.socketUrl());
        context = RuntimeEnvironment.getApplication();
        TickersData.setCache(new ArrayList<TickersData>(), new PrimePreference(context));
        UserDetailsData.setCacheData(null);
        WalletData.setCache(null);
        OpenOrderData.setCache(null);
        OrderHistoryData.setCache(null);
        ClosedOrderData.setCache(new ArrayList<ClosedOrderData>());
        News.setCache(null);
        HomeActivity.opened_chart = false;
    }

    private final List<ActivityController<?>> launched = new ArrayList<>();

    /**
     * Every activity a test starts is destroyed after it, as the system would, so that none is
     * left behind for the next test's theme change to recreate.
     */
    @After
    public void stopExchange() throws Exception {
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                launched.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        exchange.stop();
    }

    protected <T extends Activity> ActivityController<T> control(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return control(type, intent).get();
    }

    /**
     * The system destroys an activity some time after it finishes.
     */
    protected void destroyFinished() {
        for (ActivityController<?> controller : launched) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Logs in through the app's API and stores the token as LoginActivity does.
     */
    protected void loginAs(String username, String password) throws Exception {
        String token = API.callType().login(username, password, null).execute().body().getToken();
        new SecurePreference(context).setUserToken(token);
    }

    protected HomeActivity openHome() {
        return launch(HomeActivity.class, null);
    }

    /**
     * Taps a bottom bar item.
     */
    protected static void selectTab(HomeActivity home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the network answers in the background.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * What a pull on the list does: the layout's refresh listener runs.
     */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * The text of the last short message the app showed.
     */
    protected static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The row that shows the text, scrolled into view; null when the list has none.
     */
    protected static View findRow(RecyclerView list, String text) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /**
     * The texts of the shown TextViews under a view, in layout order.
     */
    protected static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
