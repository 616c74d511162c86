/*
 * Drives the account tab of HomeActivity through Robolectric against the local exchange server
 * from AppTestBase. Each test starts logged in with the account list shown, taps rows by adapter
 * position and checks the fragment placed in account_frame, the texts on screen, what the server
 * received and the intents the app started. Rows 1 to 5 open user details, settings, support, FAQ
 * and about.
 */
package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.account.MainAccountFragment;
import com.zallazo.app.home.fragments.account.SettingsFragment;
import com.zallazo.app.home.fragments.account.SupportFragment;
import com.zallazo.app.home.fragments.account.UserDetailsFragment;
import com.zallazo.app.rest.API;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class AccountTest extends AppTestBase {

    HomeActivity home;

    /**
     * Stores a real token through the API before HomeActivity opens, so the screen starts signed
     * in.
     */
    @Before
    public void open() throws Exception {
        loginAs("alice", "alice-secret");
        home = openAccount(openHome());
    }

    /**
     * Pages to item 0, then waits until the account fragment is in place and its list shows more
     * than one child view.
     */
    private HomeActivity openAccount(HomeActivity activity) throws Exception {
        ((ViewPager) activity.findViewById(R.id.info_view_pager)).setCurrentItem(0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.account_frame) instanceof MainAccountFragment
                && ((RecyclerView) activity.findViewById(R.id.account_recyclerView)).getChildCount() > 1);
        return activity;
    }

    private Fragment inAccountFrame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.account_frame);
    }

    /**
     * Scrolls first because RecyclerView creates holders only for laid-out positions; without the
     * wait findViewHolderForAdapterPosition could return null.
     */
    private void tapRow(int position) throws Exception {
        RecyclerView list = home.findViewById(R.id.account_recyclerView);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void headerAndMyDetailsComeFromTheServer() throws Exception {
        // The expected text has two spaces between the name parts.
        waitFor(() -> texts(home.findViewById(R.id.account_recyclerView)).contains("Alice  Moroz"));
        tapRow(1);
        assertTrue(inAccountFrame() instanceof UserDetailsFragment);
        RecyclerView details = home.findViewById(R.id.account_recyclerView);
        waitFor(() -> texts(details).contains("0.2%"));
        // The details list is checked in full, as alternating labels and values in layout order.
        assertEquals(Arrays.asList("User ID", "alice", "Name", "Alice  Moroz", "Email", "alice@mail.test",
                "Contact", "380501112233", "Role", "trader", "Fee", "0.2%"), texts(details));
        home.findViewById(R.id.account_user_detail_backIcon).performClick();
        idle();
        assertTrue(inAccountFrame() instanceof MainAccountFragment);
    }

    @Test
    public void missingNamePartsAndFeeShowNoNullText() throws Exception {
        // Logs in a second user through the API, passing a two-factor code this time.
        String token = API.callType().login("bohdan", "bohdan-secret", "246810").execute().body().getToken();
        new SecurePreference(context).setUserToken(token);
        // Drops the first user's cached details so the new home screen shows this user's.
        UserDetailsData.setCacheData(null);
        home = openAccount(openHome());
        waitFor(() -> texts(home.findViewById(R.id.account_recyclerView)).contains("Bohdan  Kovalenko"));
        tapRow(1);
        RecyclerView details = home.findViewById(R.id.account_recyclerView);
        // Missing parts are expected as "--%" for the fee and no null text in the name.
        waitFor(() -> texts(details).contains("--%"));
        assertTrue(texts(details).contains("Bohdan  Kovalenko"));
        home.findViewById(R.id.account_user_detail_backIcon).performClick();
        idle();
        // Row 3 is support, whose form is prefilled from the same user details.
        tapRow(3);
        waitFor(() -> ((EditText) home.findViewById(R.id.user_email)).getText().toString().equals("bohdan@mail.test"));
        assertEquals("Bohdan  Kovalenko", ((EditText) home.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void supportFormRefusesShortMessagesAndSendsGoodOne() throws Exception {
        tapRow(3);
        assertTrue(inAccountFrame() instanceof SupportFragment);
        EditText message = home.findViewById(R.id.user_message);
        waitFor(() -> ((EditText) home.findViewById(R.id.user_email)).getText().toString().equals("alice@mail.test"));
        assertEquals("Alice  Moroz", ((EditText) home.findViewById(R.id.user_name)).getText().toString());

        // Checks run in order: empty message, then a 9-character message under the 10 minimum,
        // then a bad address; none of them reaches the server.
        home.findViewById(R.id.submit).performClick();
        assertEquals(home.getString(R.string.error_enter_your_message), message.getError());
        message.setText("too short");
        home.findViewById(R.id.submit).performClick();
        assertEquals(home.getString(R.string.error_minimum_10_char), message.getError());
        ((EditText) home.findViewById(R.id.user_email)).setText("not-an-email");
        message.setText("The deposit has not arrived yet.");
        home.findViewById(R.id.submit).performClick();
        assertEquals(home.getString(R.string.error_invalid_email), ((EditText) home.findViewById(R.id.user_email)).getError());
        assertTrue(exchange.contactMessages().isEmpty());

        ((EditText) home.findViewById(R.id.user_email)).setText("alice@mail.test");
        // With every field valid the form is sent, the frame returns to the account list and a
        // success toast shows.
        home.findViewById(R.id.submit).performClick();
        waitFor(() -> inAccountFrame() instanceof MainAccountFragment);
        assertEquals("The deposit has not arrived yet.", exchange.contactMessages().get(0).get("message"));
        assertEquals(home.getString(R.string.reponse_submitted_sucessfully), toast());
    }

    @Test
    public void settingsSwitchesThemeAndLanguageAndComesBackOnSettings() throws Exception {
        tapRow(2);
        assertTrue(inAccountFrame() instanceof SettingsFragment);
        // The fingerprint switch is expected to report that no scanner was found.
        home.findViewById(R.id.settings_fingerprint).performClick();
        assertEquals(home.getString(R.string.scanner_not_detected), ((TextView) home.findViewById(R.id.settings_fingerprint_message)).getText().toString());

        ((RadioButton) home.findViewById(R.id.settings_theme_light)).performClick();
        // The light theme is stored as 2 under the theme_setting key, and the activity restarts
        // with theme_change set.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.theme_setting), 0));
        Intent restart = nextStarted(home);
        assertTrue(restart.getBooleanExtra("theme_change", false));
        settingsTitleAfter(restart);

        ((Spinner) home.findViewById(R.id.settings_language)).setSelection(2);
        // Spinner position 2 stores the uk language code and restarts HomeActivity; the Settings
        // title then comes out in Ukrainian.
        idle();
        assertEquals("uk", new PrimePreference(context).getLanguageCode());
        restart = nextStarted(home);
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Налаштування", settingsTitleAfter(restart));

        ((Spinner) home.findViewById(R.id.settings_language)).setSelection(0);
        // Position 0 brings the English title back.
        idle();
        assertEquals("Settings", settingsTitleAfter(nextStarted(home)));
    }

    /**
     * Finished activities are destroyed first so only the restarted one remains, then the restart
     * intent is launched and the settings fragment awaited.
     */
    private String settingsTitleAfter(Intent restart) throws Exception {
        destroyFinished();
        home = launch(HomeActivity.class, restart);
        waitFor(() -> inAccountFrame() instanceof SettingsFragment);
        return ((Toolbar) home.findViewById(R.id.settings_toolbar)).getTitle().toString();
    }

    @Test
    public void faqAndAboutOpenTheBrowser() throws Exception {
        // FAQ and about each start one ACTION_VIEW intent; after both, no other activity has been
        // started.
        tapRow(4);
        Intent faq = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://exchange-portal.example/en/faq/", faq.getDataString());
        tapRow(5);
        assertEquals("https://exchange-portal.example/en/about/", nextStarted(home).getDataString());
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
    }
}
