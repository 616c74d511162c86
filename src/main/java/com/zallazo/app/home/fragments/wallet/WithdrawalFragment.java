/*
 * Runs the withdrawal screen for one wallet currency. onCreateView reads the wallet the host chose
 * and fills the labels, or leaves for the main wallet screen if there is none. The button runs
 * three chained network steps: validateValues checks the form, callAPIForW fetches the current
 * fee, callPOSTW posts the withdrawal with that fee, and callWalletAPI reloads balances and
 * redraws the labels. All steps share walletData, the token source in secure, and one progress
 * dialog, which each step re-labels and which failure paths dismiss. A scanned address reaches the
 * form through a value the host stores, read in onResume and cleared in onStop.
 */
package com.zallazo.app.home.fragments.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zallazo.app.R;
import com.zallazo.app.ScannedBarcodeActivity;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.WithdrawResponse;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WithdrawalFragment extends HomeBaseFragment {
    Toolbar toolbar;
    ImageView backIcon;

    TextView withdrawal_balance_label;
    TextView withdrawal_avl_bal;

    EditText withdraw_address_value;
    ImageButton withdraw_address_qr_scan;

    TextView withdraw_receive;
    EditText withdraw_amount;
    EditText pincode_view;
    Button withdrawal_btn;
    TextView withdraw_fee;

    SecurePreference secure;
    /**
     * The currency being withdrawn, taken from the host when the view is created and replaced by
     * the fresh entry after each balance reload; every request and label reads its currency
     * abbreviation.
     */
    WalletData walletData;
    /**
     * The form values as read at the last button press; validateValues overwrites all three before
     * they are passed on.
     */
    String pincode;
    String amount;
    String address;
    /**
     * One dialog per view, reused across validation, fee lookup, posting and balance reload by
     * changing its message instead of creating new dialogs.
     */
    ProgressDialog progressDialog;

    /**
     * Takes no arguments; the wallet to show is read from the host in onCreateView, not passed in
     * here.
     */
    public static HomeBaseFragment newInstance() {
        Log.e("Home Instance Wallet", "CurrencyFragment newInstance");
        return new WithdrawalFragment();
    }


    /**
     * Returns a fixed string used as this screen's title.
     */
    public static String getTitle() {
        return "WithdrawalFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds every view, then branches on whether the host holds a selected wallet; listeners for
     * scan and back are attached only in the wallet branch, while the withdraw button listener is
     * always attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");
        View view = inflater.inflate(R.layout.fragment_wallet_withdrawal, container, false);
        toolbar = view.findViewById(R.id.withdrawal_toolbar);
        // The toolbar becomes the activity's action bar before its title is set, so the title
        // applies to the bar that is shown.
        getAct().setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.withdrawal));
        backIcon = view.findViewById(R.id.backIconWW);

        withdrawal_balance_label = view.findViewById(R.id.withdrawal_balance_label);
        withdrawal_avl_bal = view.findViewById(R.id.withdrawal_avl_bal);

        withdraw_fee = view.findViewById(R.id.withdraw_fee);
        pincode_view = view.findViewById(R.id.pincode);

        withdraw_receive = view.findViewById(R.id.withdraw_receive);
        withdraw_address_qr_scan = view.findViewById(R.id.withdraw_address_qr_scan);
        withdraw_amount = view.findViewById(R.id.withdraw_amount);
        withdraw_address_value = view.findViewById(R.id.withdraw_address_value);
        withdrawal_btn = view.findViewById(R.id.withdrawal_btn);

        // Built once here with the connecting message; later steps change only its message text
        // before showing it.
        progressDialog = Const.createProgressDialog(
                getCont(),
                getResources().getColor(R.color.colorPrimaryDeepDark),
                R.string.please_wait,
                R.string.connecting_server
        );

        withdrawal_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateValues();
            }
        });
        // Supplies the user token that every request in this screen prefixes with "JWT ".
        secure = new SecurePreference(getCont().getApplicationContext());
        // A null result means no wallet was chosen; the else branch then replaces the wallet frame
        // with the main wallet screen, although this view is still returned.
        walletData = getCont().getWalletSpecificData();
        if (walletData != null) {
            // Needs walletData to be non-null, which this branch guarantees, since
            // updateCurrentViewData dereferences it without checks.
            updateCurrentViewData();
            withdraw_address_qr_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started on the host with request code 121, so the scan result goes to the
                    // host activity rather than this fragment; the address comes back to the form
                    // through onResume.
                    getCont().startActivityForResult(
                            new Intent(
                                    getCont(),
                                    ScannedBarcodeActivity.class
                            ), 121);
                }
            });
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Going back swaps the wallet frame to the currency list and shows the bottom
                    // navigation again, which this screen otherwise leaves as it found it.
                    final FragmentTransaction ft = getAct().getSupportFragmentManager().beginTransaction();
                    ft.replace(
                            R.id.wallet_frame,
                            CurrencyFragment.newInstance()
                    );
                    ft.commit();
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Same swap as the back button, but to the main wallet screen, since without a wallet
            // there is no currency to go back to.
            final FragmentTransaction ft = getAct().getSupportFragmentManager().beginTransaction();
            ft.replace(
                    R.id.wallet_frame,
                    MainWalletFragment.newInstance()
            );
            ft.commit();
            getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Shows the dialog first so the user sees progress during checks; on any failed check it is
     * dismissed, and on success it stays up and is handed to the fee lookup.
     */
    private void validateValues() {
        progressDialog.setMessage(getString(R.string.validating_data));
        progressDialog.show();

        // Reset errors.
        withdraw_amount.setError(null);
        withdraw_address_value.setError(null);
        pincode_view.setError(null);

        // Store values at the time of the withdrawal attempt.
        amount = withdraw_amount.getText().toString();
        pincode = pincode_view.getText().toString();
        address = withdraw_address_value.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid address.
        if (TextUtils.isEmpty(address)) {
            withdraw_address_value.setError(getString(R.string.error_field_required));
            focusView = withdraw_address_value;
            cancel = true;
        }

        if (TextUtils.isEmpty(amount)) {
            withdraw_amount.setError(getString(R.string.error_field_required));
            focusView = withdraw_amount;
            cancel = true;
        } else {
            try {
                // Only tests that the text parses as a double and discards the value, so text such
                // as "0.5" or "10" passes, as does anything else parseDouble accepts.
                Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                withdraw_amount.setError(getString(R.string.inter_valid_input));
                focusView = withdraw_amount;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(pincode)) {
            pincode_view.setError(getString(R.string.error_field_required));
            focusView = pincode_view;
            cancel = true;
        } else if (pincode.length() < 1) {
            pincode_view.setError(getString(R.string.inter_valid_input));
            focusView = pincode_view;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            focusView.requestFocus();
            progressDialog.dismiss();
        } else {
            progressDialog.setMessage(getString(R.string.connecting_server));
            callAPIForW(address, amount, pincode);
        }
    }

    // Fetches the current withdrawal fee, then posts the withdrawal with it.
    private void callAPIForW(final String address, final String amount, final String pincode) {
        Log.e(TAG, "in callAPIForW");
        try {
            // Built once and passed on to callPOSTW, so the fee lookup and the withdrawal use the
            // same token string.
            final String jwt = "JWT " + secure.getUserToken();
            progressDialog.setMessage(getString(R.string.making_transaction));
            // The first request of the chain; only the fee from its response is used further,
            // while the other fields are just logged.
            API.callType()
                    .getWithdrawCurrency(
                            jwt,
                            walletData.getCurrency().getAbbreviation()
                    ).enqueue(new Callback<WithdrawResponse>() {

                @Override
                public void onResponse(Call<WithdrawResponse> call, Response<WithdrawResponse> response) {

                    try {
                        Log.e(TAG, "response.isSuccessful() " + response.isSuccessful());
                        if (response.isSuccessful()) {


                            // Each log sits in its own try, so a missing body or field only skips
                            // that log line and does not stop the withdrawal.
                            try {
                                Log.e(TAG, "responce W 1 "+response.raw());
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 1 EXp "+p1.getMessage());
                            }

                            try {
                                Log.e(TAG, "responce W 2 "+response.toString());
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 2 EXp "+p1.getMessage());
                            }


                            try {
                                Log.e(TAG, "responce W 3 "+response.body().getResponseMessage());
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 3 EXp "+p1.getMessage());
                            }

                            try {
                                Log.e(TAG,  "responce W 4 "+response.body().getAddress());
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 4 EXp "+p1.getMessage());
                            }

                            try {
                                Log.e(TAG,  "responce W 5 "+response.body().getFull_name());
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 5 EXp "+p1.getMessage());
                            }


                            try {
                                Log.e(TAG,  "responce W 6 "+response.body().getFee());
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 6 EXp "+p1.getMessage());
                            }


                            try {
                                // The pin code itself is not written to the log.
                                Log.e(TAG,  "responce W 7"+"getPin_code  "+(response.body().getPin_code() != null ? "***" : null));
                            }
                            catch (Exception p1) {
                                Log.e(TAG, "responce W 7 EXp "+p1.getMessage());
                            }



                            // The fee posted is the one the server just returned, not the fee
                            // shown on screen from the wallet's currency. A null body throws here,
                            // and the outer catch shows the unknown-issue message.
                            callPOSTW(
                                    jwt,
                                    address,
                                    response.body().getFee().toPlainString(),
                                    amount,
                                    pincode
                            );

                        }
                        else {
                            // Reading the error body can throw, and then the outer catch handles
                            // it instead of this branch; either way the dialog is dismissed and
                            // the chain stops.
                            Log.e(TAG, "response.body() error" + new String(response.errorBody().bytes()));
                            try {
                                Const.showCustomMess(
                                    getCont(),
                                    R.string.unable_to_connect_server,
                                    false
                                );
                                Const.changeBarColor(
                                    getContext(),
                                        toolbar,
                                    getAct().getWindow(),
                                    false
                                );
                            }
                            catch(Exception Ex) {
                                Log.e(TAG, "Exception --> callAPI() 06" + Ex.getMessage());
                            }
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // The message and bar colour sit in an inner try so the dismiss below
                        // still runs when they fail; if the dismiss itself throws, the outer catch
                        // shows the message once more.
                        try {
                            try {
                                Const.showCustomMess(
                                        getCont(),
                                        R.string.unknown_issue,
                                        false
                                );
                                Const.changeBarColor(
                                        getContext(),
                                        toolbar,
                                        getAct().getWindow(),
                                        false
                                );
                            }
                            catch(Exception Ex) {
                                Log.e(TAG, "Exception --> callAPI() 06" + Ex.getMessage());
                            }
                            progressDialog.dismiss();
                        }
                        catch (Exception Ex2) {
                            Const.showCustomMess(
                                    getCont(),
                                    R.string.unknown_issue,
                                    false
                            );
                            Log.e(TAG, "exception" + e.getMessage());
                        }
                        Log.e(TAG, "Something Wants Wrong");
                    }
                }

                @Override
                public void onFailure(Call<WithdrawResponse> call, Throwable t) {
                    // A network failure ends the chain here; dismissing and the message are
                    // wrapped so any exception they raise is dropped silently.
                    Log.e(TAG, "in callAPIForW onFailure");
                    try {
                        progressDialog.dismiss();
                        Const.showCustomMess(
                                getCont(),
                                R.string.unknown_issue,
                                false
                        );
                    }
                    catch (Exception p) {

                    }


                }
            });
        } catch (Exception e) {

            Log.e(TAG, "WithdrawalFragment Exception call  " + e.getMessage());

        }
    }


    /**
     * Posts the withdrawal for the current currency with address, amount, fee and pin, in that
     * argument order after the token; its callback always hands off to callWalletAPI unless an
     * exception is thrown first.
     */
    private void callPOSTW(String jwt, String address, String fee, String amount, final String pincode) {
        Log.e(TAG, "callPOSTW ");


        try {
            API.callType().withdrawCurrency(
                    jwt,
                    walletData.getCurrency().getAbbreviation(),
                    address,
                    amount,
                    fee,
                    pincode
            ).enqueue(new Callback<WithdrawResponse>() {
                @Override
                public void onResponse(Call<WithdrawResponse> call, Response<WithdrawResponse> response) {
                    try {
                        WithdrawResponse code;

                        // On success the server's message is shown through a formatted string and
                        // the amount and address fields are cleared; the pin field keeps its text.
                        if(response.isSuccessful()) {
                            code = response.body();

                            Log.e(TAG, "responce1 "+response.raw());
                            Log.e(TAG, "responce2 "+response.toString());
                            Log.e(TAG, "responce3 "+response.body().getResponseMessage());

                            String responseMessage = response.body().getResponseMessage();

                            // Dismissed here before the message is shown, then shown again below
                            // for the balance reload.
                            progressDialog.dismiss();

                            Const.showCustomMess(
                                    getCont(),
                                    getString(
                                            R.string.withdraw_response_message,
                                            responseMessage
                                    ),
                                    true
                            );

                            withdraw_amount.setText("");
                            withdraw_address_value.setText("");
                        }
                        else {
                            // A rejected withdrawal shows the unknown-issue message but still
                            // falls through to the balance reload below.
                            Log.e(TAG, "response.body() error" + new String(response.errorBody().bytes()));
                            try {
                                Const.showCustomMess(
                                        getCont(),
                                        R.string.unknown_issue,
                                        false
                                );
                                Const.changeBarColor(
                                        getContext(),
                                        toolbar,
                                        getAct().getWindow(),
                                        false
                                );
                            }
                            catch(Exception Ex) {
                                Log.e(TAG, "Exception --> callAPI() 06" + Ex.getMessage());
                            }
                        }



                        // Runs after both the success and the error branch, so balances are
                        // reloaded after any server reply; the dialog dismissed on success
                        // reappears with the updating message.
                        progressDialog.show();
                        progressDialog.setMessage(getString(R.string.updating_data_set_after_withdraw));
                        callWalletAPI();


                    } catch (Exception e) {

                        try {
                            try {
                                Const.showCustomMess(
                                        getCont(),
                                        R.string.unknown_issue,
                                        false
                                );
                                Const.changeBarColor(
                                        getContext(),
                                        toolbar,
                                        getAct().getWindow(),
                                        false
                                );
                            }
                            catch(Exception Ex) {
                                Log.e(TAG, "Exception --> callAPI() 06" + Ex.getMessage());
                            }
                            progressDialog.dismiss();
                        }
                        catch (Exception Ex2) {
                            Log.e(TAG, "exception" + e.getMessage());
                        }
                        Log.e(TAG, "Something Wants Wrong");
                    }
                }

                // No balance reload follows a network failure; the request is logged after the
                // message so the log line runs even if the message throws.
                @Override
                public void onFailure(Call<WithdrawResponse> call, Throwable t) {
                    try {
                        Const.showCustomMess(
                                getCont(),
                                R.string.unknown_issue,
                                false
                        );
                        progressDialog.dismiss();
                    }
                    catch (Exception p) {

                    }
                    Log.e(TAG, "AA1"+call.request().toString());

                }
            });
        }

        catch (Exception e) {
            Const.showCustomMess(
                    getCont(),
                    R.string.unknown_issue,
                    false
            );
            Log.e(TAG, "WithdrawalFragment Exception call  " + e.getMessage());
        }
    }


    /**
     * Fetches every balance, sorts and caches the list, then finds the entry whose abbreviation
     * matches the current wallet ignoring case and makes it the current wallet; the dialog is
     * dismissed on every path that returns from this call.
     */
    private void callWalletAPI() {

        try {
            API.callType().userBalance("JWT " + secure.getUserToken()).enqueue(new Callback<List<WalletData>>() {
                @Override
                public void onResponse(Call<List<WalletData>> call, Response<List<WalletData>> response) {
                    try {
                        Log.e(TAG, "callWalletAPI() " + response.isSuccessful());
                        if (response.isSuccessful()) {
                            // Sorts the response list in place, so the cache stores it already
                            // ordered by currency.
                            Collections.sort(response.body(), new WalletData.SortByCurrency());
                            WalletData.setCache(response.body());

                            // Stops at the first match; with no match walletData keeps its old
                            // value and the labels below redraw the old balance.
                            for (WalletData wd : WalletData.getCache()) {
                                if (
                                        walletData.getCurrency().getAbbreviation()
                                                .equalsIgnoreCase(wd.getCurrency().getAbbreviation())) {
                                    // Hands the fresh entry to the host as well as to this
                                    // fragment, so both hold the same wallet after a withdrawal.
                                    getCont().setWalletSpecific(1, wd);
                                    walletData = wd;
                                    break;
                                }
                            }

                            updateCurrentViewData();

                            try {
                                progressDialog.dismiss();
                                // The bar colour call passes true only here, after a successful
                                // reload; all failure paths pass false.
                                Const.changeBarColor(
                                        getCont(),
                                        toolbar,
                                        getAct().getWindow(),
                                        true
                                );
                            }
                            catch(Exception Ex) {
                                Log.e(TAG, "Exception --> callWalletAPI() 01" + Ex.getMessage());
                            }
                        }
                        else {
                            // A rejected balance request leaves walletData and the labels
                            // unchanged.
                            try {
                                progressDialog.dismiss();
                                Const.changeBarColor(
                                        getCont(),
                                        toolbar,
                                        getAct().getWindow(),
                                        false
                                );
                            }
                            catch(Exception Ex) {
                                Log.e(TAG, "Exception --> callWalletAPI() 02" + Ex.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        try {
                            progressDialog.dismiss();
                            Const.changeBarColor(
                                    getCont(),
                                    toolbar,
                                    getAct().getWindow(),
                                    false
                            );
                        }
                        catch(Exception Ex) {
                            Log.e(TAG, "Exception --> callWalletAPI() 04" + Ex.getMessage());
                        }
                        Log.e(TAG, "Exception --> callWalletAPI() 06 " + e.getMessage());
                    }
                }

                // The failure is logged after the cleanup, with both the message and the type of
                // the throwable.
                @Override
                public void onFailure(Call<List<WalletData>> call, Throwable t) {
                    try {
                        progressDialog.dismiss();
                        Const.changeBarColor(
                                getCont(),
                                toolbar,
                                getAct().getWindow(),
                                false
                        );
                    }
                    catch(Exception Ex) {
                        Log.e(TAG, "Exception -->onFailure callWalletAPI() 06" + Ex.getMessage());
                    }
                    Log.e(TAG, "onFailure --> onFailure callWalletAPI() 08" + t.getMessage() + " " + t.toString());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "WithdrawalFragment callWalletAPI call  " + e.getMessage());

            try {
                progressDialog.dismiss();
            } catch (Exception p) {
                Log.e(TAG, "WithdrawalFragment e2  " + p.getMessage());
            }
        }
    }

    /**
     * Redraws the four currency-dependent texts from walletData, so it must run only while
     * walletData and its currency are set; both onCreateView and callWalletAPI call it after
     * setting them.
     */
    private void updateCurrentViewData() {
        String currency = walletData.getCurrency().getAbbreviation();
        // Turned into a plain decimal string before formatting, so the balance is shown in full
        // digits rather than in exponent notation.
        String activeBalance = walletData.getActiveBalance().toPlainString();
        withdrawal_balance_label.setText(
                getString(
                        R.string.your_avl_bal_label,
                        currency
                )
        );
        withdrawal_avl_bal.setText(
                getString(
                        R.string.your_avl_bal_of_currency_x,
                        activeBalance,
                        currency
                )
        );

        // The fee shown comes from the wallet's currency, while the fee actually posted comes from
        // the fee lookup response in callAPIForW.
        withdraw_fee.setText(
                getString(
                        R.string.withdraw_fee,
                        walletData.getCurrency().getIoFee()
                )
        );

        withdraw_receive.setText(
                getString(
                        R.string.withdraw_receive,
                        currency
                )
        );
    }

    @Override
    public void onResume() {
        // Fills the address field from the value the host keeps, which is how a scanned address
        // reaches the field after returning from the scanner. With none kept, a typed address stays.
        super.onResume();
        // isEmpty is called directly on the host value, so this expects the host to return a
        // non-null string; an empty value leaves the field as it is.
        if (withdraw_address_value != null && !getCont().getAddress_value().isEmpty()) {
            withdraw_address_value.setText(getCont().getAddress_value());
        }
    }


    /**
     * Delegates to the base class and only logs any exception it throws, so a failing back action
     * does not crash the screen.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "Exception ->> onBackPressed");
        try {
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
    }


    @Override
    public void onStop() {
        // Clears the host's stored address each time this screen stops, including when the scanner
        // covers it, so onResume fills the field only if the host stores a new value while the
        // screen is stopped.
        getCont().removeAddress_value();
        super.onStop();
    }

}
