/*
 * Covers the session life cycle. StartUpActivity routes to login without a token, and to home with
 * one while also starting CheckTokenService. The login screen shows field and server errors and a
 * code field for two-factor accounts, and logout from the account list clears the token.
 * tokenAgeHours backdates the stored token time so the service runs on a 7-hour token, expected to
 * refresh it and fill the wallet and user caches, and on a 25-hour one, expected to clear it and
 * open TransAlertActivity. Other tests cover a UserLoginData parcel round trip, the no-internet
 * screen and home's resume checks.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.widget.Button;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.UserLoginData;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.rest.API;
import com.zallazo.app.security.LoginActivity;
import com.zallazo.app.services.CheckTokenService;

import org.junit.Test;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import retrofit2.Response;

public class SessionTest extends AppTestBase {

    @Test
    public void startGoesToLoginWithoutTokenAndHomeWithOne() throws Exception {
        Activity start = launch(StartUpActivity.class, null);
        // Without a stored token the first started activity is LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());

        loginAs("alice", "alice-secret");
        start = launch(StartUpActivity.class, null);
        assertEquals(HomeActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // Besides opening home, a token also starts CheckTokenService.
        Intent service = shadowOf(start.getApplication()).getNextStartedService();
        assertEquals(CheckTokenService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void homeShowsInfo() throws Exception {
        loginAs("alice", "alice-secret");
        HomeActivity home = openHome();
        // Waits for a news title anywhere in the window's text.
        waitFor(() -> texts(home.getWindow().getDecorView()).toString().contains("Two-factor login"));
        assertNotNull(home.findViewById(R.id.info_view_pager));
    }

    @Test
    public void loginShowsServerMessageThenReachesHome() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        EditText username = login.findViewById(R.id.login_username);
        EditText password = login.findViewById(R.id.login_password);
        TextView message = login.findViewById(R.id.login_message);
        username.setText("alice");
        login.findViewById(R.id.login_button).performClick();
        // The empty-password error is checked at once, with no wait.
        assertEquals(login.getString(R.string.error_field_required), password.getError());

        password.setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // The server's message arrives asynchronously, hence the wait; a refused login stores no
        // token.
        waitFor(() -> message.getText().length() > 0);
        assertEquals("Unable to log in with provided credentials.", message.getText().toString());
        assertNull(new SecurePreference(context).getUserToken());

        password.setText("alice-secret");
        login.findViewById(R.id.login_button).performClick();
        // Either a started activity or finishing ends the wait, and both finishing and a stored
        // token are then required.
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        assertNotNull(new SecurePreference(context).getUserToken());
        assertTrue(login.isFinishing());
    }

    @Test
    public void twoFactorAccountGetsCodeField() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        EditText code = login.findViewById(R.id.login_code);
        ((EditText) login.findViewById(R.id.login_username)).setText("bohdan");
        ((EditText) login.findViewById(R.id.login_password)).setText("bohdan-secret");
        login.findViewById(R.id.login_button).performClick();
        // The first attempt for bohdan only reveals the code field; the second attempt sends the
        // code.
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        code.setText("246810");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        assertNotNull(new SecurePreference(context).getUserToken());
    }

    @Test
    public void logoutFromAccountListEndsOnLogin() throws Exception {
        loginAs("alice", "alice-secret");
        HomeActivity home = openHome();
        ((ViewPager) home.findViewById(R.id.info_view_pager)).setCurrentItem(0);
        waitFor(() -> home.findViewById(R.id.account_recyclerView) != null);
        RecyclerView list = home.findViewById(R.id.account_recyclerView);
        // log_out is in the last row of the account list on info page 0, so the list is scrolled
        // to its end first.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> home.findViewById(R.id.log_out) != null);
        home.findViewById(R.id.log_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(new SecurePreference(context).getUserToken());
        // Logout resets the token time to -1 as well as clearing the token.
        assertEquals(-1, new SecurePreference(context).getUserTokenTime());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes now minus hours × 3,600,000 ms under tc_time in the s_p_file_name preferences. The
     * long literal keeps the product in long, so 25 hours is 90,000,000 ms. commit writes
     * synchronously, so the value is in place before the next step.
     */
    private void tokenAgeHours(int hours) {
        context.getSharedPreferences(context.getString(R.string.s_p_file_name), 0).edit()
                .putLong(context.getString(R.string.tc_time), System.currentTimeMillis() - hours * 3600000L).commit();
    }

    @Test
    public void checkTokenServiceRefreshesSevenHourOldToken() throws Exception {
        loginAs("alice", "alice-secret");
        SecurePreference secure = new SecurePreference(context);
        String old = secure.getUserToken();
        tokenAgeHours(7);
        // Runs the service directly with flags 0 and start id 1.
        Robolectric.buildService(CheckTokenService.class, new Intent()).create().startCommand(0, 1);
        // A 7-hour token is replaced, and the wallet and user detail caches are filled.
        waitFor(() -> !old.equals(secure.getUserToken()) && WalletData.getCache() != null && UserDetailsData.getCacheData() != null);
        // The new token time lies within the last minute.
        assertTrue(System.currentTimeMillis() - secure.getUserTokenTime() < 60000);
        assertEquals("alice", UserDetailsData.getCacheData().getUsername());
    }

    @Test
    public void loginErrorsComeBackFromAParcel() throws Exception {
        Response<UserLoginData> refused = API.callType().login("alice", "wrong", null).execute();
        // The refused body is parsed into UserLoginData. setDataPosition(0) rewinds the parcel so
        // createFromParcel reads from the start.
        UserLoginData data = new Gson().fromJson(refused.errorBody().charStream(), UserLoginData.class);
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UserLoginData back = UserLoginData.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("Unable to log in with provided credentials."), back.getNonFieldErrors());
        // Only the non-field errors come back, and username stays null.
        assertNull(back.getUsername());
    }

    @Test
    public void checkTokenServiceLogsOutDayOldTokenThroughTransAlert() throws Exception {
        loginAs("alice", "alice-secret");
        tokenAgeHours(25);
        Activity start = launch(StartUpActivity.class, null);
        // The service is run with the very intent StartUpActivity started.
        Intent service = shadowOf(start.getApplication()).getNextStartedService();
        Robolectric.buildService(CheckTokenService.class, service).create().startCommand(0, 1);
        idle();
        // A 25-hour token is cleared and TransAlertActivity is started, which in turn opens login.
        assertNull(new SecurePreference(context).getUserToken());
        Intent alert = shadowOf(start.getApplication()).getNextStartedActivity();
        assertEquals(TransAlertActivity.class.getName(), alert.getComponent().getClassName());
        Activity trans = launch(TransAlertActivity.class, alert);
        assertEquals(LoginActivity.class.getName(), nextStarted(trans).getComponent().getClassName());
    }

    @Test
    public void noInternetButtonSaysSoWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so startup hands its intent to
        // NoInternetActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity start = launch(StartUpActivity.class, null);
        Intent next = nextStarted(start);
        NoInternetActivity noInternet = launch(NoInternetActivity.class, next);
        Button reload = noInternet.findViewById(R.id.reload);
        assertEquals(noInternet.getString(R.string.reload), reload.getText().toString());
        reload.performClick();
        // Reload shows a dialog, then dismisses it, toasts no_internet_connection and starts
        // nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(noInternet.getString(R.string.no_internet_connection), toast());
        assertNull(nextStarted(noInternet));
    }

    @Test
    public void homeResumeLogsOutWithoutTokenAndRestartsAfterLongGap() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        // Home without a token sends the user to login.
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        loginAs("alice", "alice-secret");
        SecurePreference secure = new SecurePreference(context);
        ActivityController<HomeActivity> controller = control(HomeActivity.class, null);
        controller.pause();
        // Marks the app as backgrounded 61 minutes ago (61 × 60,000 = 3,660,000 ms); resuming then
        // restarts StartUpActivity.
        secure.setAppInBackAt(System.currentTimeMillis() - 61 * 60000L);
        controller.resume();
        assertEquals(StartUpActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }
}
