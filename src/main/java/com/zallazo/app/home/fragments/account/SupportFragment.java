/*
 * Shows a support form pre-filled from the user's profile and sends the typed name, phone, email
 * and message to a contact endpoint. While the view is built, cached UserDetailsData fills the
 * name, email and contact fields. With no cache, a profile request runs instead, and its result is
 * cached and then used to fill them. The submit button checks the fields in a fixed order and
 * stops at the first bad one; only a fully valid form starts the contact request. On success the
 * back icon is clicked from code, which swaps this screen for MainAccountFragment.
 */
package com.zallazo.app.home.fragments.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.data.ContactResponseData;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.fragments.account.support.AHBFragment;
import com.zallazo.app.home.fragments.account.support.AHBOFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SupportFragment extends AHBOFragment {
    public String TAG = getClass().getSimpleName();
    ImageView supportBackIcon;
    Toolbar supportToolbar;
    /**
     * Holds the profile call whose response last succeeded; it is set only inside the success
     * branch of the profile request.
     */
    Call<UserDetailsData> listCall = null;
    EditText user_name, user_email, user_contact, user_message;

    /**
     * The tab layout goes to the superclass and is handed on to the MainAccountFragment that the
     * back icon creates.
     */
    public SupportFragment(TabLayout tabLayout) {
        super(tabLayout);
    }

    public static AHBFragment newInstance(TabLayout tabLayout) {
        return new SupportFragment(tabLayout);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_support, container, false);
        supportToolbar = view.findViewById(R.id.account_support_toolbar);
        // The toolbar becomes the activity's action bar each time the view is built, before it
        // gets the support title.
        getAct().setSupportActionBar(supportToolbar);
        supportToolbar.setTitle(R.string.support);
        user_name = view.findViewById(R.id.user_name);
        user_email = view.findViewById(R.id.user_email);
        user_contact = view.findViewById(R.id.user_contact);
        user_message = view.findViewById(R.id.user_message);
        supportBackIcon = view.findViewById(R.id.account_support_backIcon);
        // Replaces whatever is in account_frame with a new MainAccountFragment and shows the
        // bottom navigation again; the contact request also triggers this after a successful
        // submit.
        supportBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getAct().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                Fragment fragment = new MainAccountFragment(tabLayout);
                transaction.replace(R.id.account_frame, fragment);
                transaction.commit();
                getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
            }
        });

        // Cache first: a cached profile fills the fields with no network use, and only a null
        // cache starts the profile request.
        UserDetailsData uData = UserDetailsData.getCacheData();
        if (uData != null) {
            addItem(uData);
        } else {
            callAPI();
        }
        return view;
    }

    /**
     * Builds the name from first, middle and last parts joined by single spaces and trims only the
     * ends. For example, "Ana", null, "Ruiz" gives "Ana  Ruiz" with two inner spaces, and three
     * null parts give an empty name.
     */
    private void addItem(@NonNull UserDetailsData response) {
        Log.e(TAG, "in addItem " + response.getEmail());
        String e = "", n = "", p = "";
        n = Objects.toString(response.getFirstName(), "");
        n += " " + Objects.toString(response.getMiddleName(), "");
        n += " " + Objects.toString(response.getLastName(), "");
        n = n.trim();
        // A missing name part counts as empty. The name is cleared when nothing is left, or when
        // it is the text "null" in any case.
        if (n == null || n.isEmpty() || n.length() == 0 || n.equalsIgnoreCase("null")) {
            n = "";
        }
        // A null or empty email or phone becomes an empty string, so setText never receives null.
        e = response.getEmail();
        if (e == null || e.isEmpty()) {
            e = "";
        }
        p = response.getPhone();
        if (p == null || p.isEmpty()) {
            p = "";
        }
        Log.e(TAG, "e n p " + e + " " + n + " " + p);
        Log.e(TAG, "user e n p " + user_name.getText().toString() + " " + user_email.getText().toString() + " " + user_contact.getText().toString());
        // Only fill fields the user has not typed into yet
        String name_cache = user_name.getText().toString().trim();
        String email_cache = user_email.getText().toString().trim();
        String contact_cache = user_contact.getText().toString().trim();
        // The field text is trimmed before this check, so a field holding only spaces counts as
        // empty and is overwritten.
        if (name_cache.isEmpty() || name_cache.equalsIgnoreCase(" ")) {
            Log.e(TAG, "user_name empty ");
            user_name.setText(n);
        }
        if (email_cache.isEmpty() || name_cache.equalsIgnoreCase(" ")) {
            Log.e(TAG, "user_email empty ");
            user_email.setText(e);
        }
        if (contact_cache.isEmpty() || name_cache.equalsIgnoreCase(" ")) {
            Log.e(TAG, "user_contact empty ");
            user_contact.setText(p);
        }

    }

    /**
     * Requests the profile asynchronously, passing the stored user token prefixed with "JWT ". A
     * non-success response and a network failure are only logged and leave the fields as they are.
     */
    private void callAPI() {
        SecurePreference prefs = new SecurePreference(getContext().getApplicationContext());
        API.callType().userDetailsData("JWT " + prefs.getUserToken()).enqueue(new Callback<UserDetailsData>() {
            @Override
            public void onResponse(@NotNull Call<UserDetailsData> call, @NotNull Response<UserDetailsData> response) {
                try {
                    if (response.isSuccessful()) {
                        UserDetailsData uData = response.body();
                        // The response is stored in the shared cache before the fields are filled,
                        // so later screens can read it without a request. An exception here or in
                        // addItem, such as one from a null body, is caught and logged below.
                        UserDetailsData.setCacheData(uData);
                        addItem(response.body());
                        Log.e(TAG, "Details " + response.body().getRole());
                        listCall = call;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }
            }

            @Override
            public void onFailure(@NotNull Call<UserDetailsData> call, @NotNull Throwable t) {
                Log.e(TAG, "onFailure " + t.toString());
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String name = user_name.getText().toString();
                String email = user_email.getText().toString();
                String contact = user_contact.getText().toString();
                String message = user_message.getText().toString();
                // Checks run in this order: name empty, email empty, email format, message empty,
                // message length. The first failure sets an error on its field, focuses it and
                // returns. The contact field is never checked and is sent exactly as typed, even
                // when empty.
                if (TextUtils.isEmpty(name)) {
                    user_name.setError(getString(R.string.error_enter_your_name));
                    user_name.requestFocus();
                    return;
                }

                Boolean isValidPhone = false;
                if (TextUtils.isEmpty(email)) {
                    user_email.setError(getString(R.string.error_eneter_email_address));
                    user_email.requestFocus();
                    return;
                } else if (!isValidEmail(email)) {
                    user_email.setError(getString(R.string.error_invalid_email));
                    user_email.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    user_message.setError(getString(R.string.error_enter_your_message));
                    user_message.requestFocus();
                    return;
                }

                // A message needs at least 10 characters. For example, "Need help" (9) is rejected
                // and "Need help!" (10) passes.
                if (!isValidMessage(message)) {
                    user_message.setError(getString(R.string.error_minimum_10_char));
                    user_message.requestFocus();
                    return;
                }

                callAPI(name, contact, email, message);
            }
        });

    }

    /**
     * True only for a digits-only string of 10 to 12 characters. For example, "98765432101" (11
     * digits) passes, while "+9876543210" fails the digit test. An empty string passes the digit
     * test but fails the length test.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isDigitsOnly(phone)) {
            if ((phone.length() >= 10) && (phone.length() <= 12)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidMessage(String message) {
        return (message.length() >= 10) ? true : false;
    }

    /**
     * The caller passes the form's contact text as the phone argument. A success shows a
     * confirmation, leaves the screen through the back icon and recolours the bar. A non-success
     * response, an exception or a network failure shows the failure message instead. Each UI step
     * has its own try, so an exception there is logged and does not escape the callback.
     */
    private void callAPI(String name, String phone_no, String email, String message) {
        API.callType().contactUs(name, phone_no, email, message).enqueue(new Callback<ContactResponseData>() {
            @Override
            public void onResponse(@NotNull Call<ContactResponseData> call, @NotNull Response<ContactResponseData> response) {

                try {
                    Log.e(TAG, "callType().marketData " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        try {
                            Const.showCustomMess(getCont(), R.string.reponse_submitted_sucessfully, true);
                            // Runs the back icon's listener, which replaces this fragment in
                            // account_frame.
                            supportBackIcon.callOnClick();
                            Const.changeBarColor(getCont(), supportToolbar, getAct().getWindow(), true);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 01" + e.getMessage());
                        }

                    } else {
                        try {
                            Const.showCustomMess(getCont(), R.string.failed_submit_request, false);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception --> callAPI() 02" + e.getMessage());

                        }
                    }
                } catch (Exception e) {
                    try {
                        Const.showCustomMess(getCont(), R.string.failed_submit_request, false);
                    } catch (Exception ee) {
                        Log.e(TAG, "Exception --> callAPI() 04" + ee.getMessage());

                    }
                    Log.e(TAG, "Exception --> callAPI() " + e.getMessage());
                }
            }

            @Override
            public void onFailure(@NotNull Call<ContactResponseData> call, @NotNull Throwable t) {
                try {
                    Const.showCustomMess(getCont(), R.string.failed_submit_request, false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception --> callAPI() 06" + e.getMessage());

                }
                Log.e(TAG, "onFailure --> callAPI() " + t.getMessage() + " " + t.toString());
            }
        });
    }

    private boolean isValidEmail(String email) {
        String ePattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * The toolbar is null until onCreateView has run, so the title is reset only once the view
     * exists.
     */
    @Override
    public void onResume() {
        if (supportToolbar != null) {
            supportToolbar.setTitle(R.string.support);
        }
        super.onResume();
    }

}
