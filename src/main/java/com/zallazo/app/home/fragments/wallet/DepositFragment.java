/*
 * Shows a deposit address and its QR code for the wallet currency currently selected in the host.
 * onCreateView binds the views and labels them with the currency, then hides the QR area behind a
 * progress dialog. It asks the server for the address through the API and the user's JWT. A
 * successful reply fills the address text and starts generateQR, which encodes the QR bitmap on a
 * worker thread and posts it back to the UI thread. Only then does showView(true) reveal the QR
 * area and dismiss the dialog. With no selected currency, the fragment swaps back to the main
 * wallet screen and makes no request.
 */
package com.zallazo.app.home.fragments.wallet;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zallazo.app.R;
import com.zallazo.app.data.Address;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DepositFragment extends HomeBaseFragment {

    public static HomeBaseFragment newInstance() {
        Log.e("Home Instance Wallet", "DepositFragment newInstance");
        return new DepositFragment();
    }

    Toolbar toolbar;
    ImageView backIcon, deposit_qr_code;
    TextView deposit_avl_bal_label, deposit_avl_bal, deposit_address_value, deposit_address_label, deposit_copy_value;
    WalletData currentCurrency;
    ProgressDialog progressDialog;
    View deposit_qr_layout;
    /**
     * Written by the worker thread in generateQR and read in the UI-thread runnable it posts.
     */
    private Bitmap bitmap;
    MultiFormatWriter multiFormatWriter;
    /**
     * Starting size; generateQR replaces it with the measured image width minus 100 before
     * encoding.
     */
    int qrSize = 500;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, TAG + " onActivityCreated");

        View view = inflater.inflate(R.layout.fragment_wallet_deposit, container, false);

        toolbar = view.findViewById(R.id.deposit_toolbar);
        getAct().setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.deposit));
        backIcon = view.findViewById(R.id.backIconWD);

        deposit_qr_layout = view.findViewById(R.id.deposit_qr_layout);
        deposit_avl_bal_label = view.findViewById(R.id.deposit_avl_bal_label);
        deposit_avl_bal = view.findViewById(R.id.deposit_avl_bal);
        deposit_address_value = view.findViewById(R.id.deposit_address_value);
        deposit_address_label = view.findViewById(R.id.deposit_address_label);
        deposit_copy_value = view.findViewById(R.id.deposit_copy_value);
        deposit_qr_code = view.findViewById(R.id.deposit_qr_code);

        // A single dialog is reused for every stage, and its message is changed as the request and
        // QR generation move on.
        progressDialog = Const.createProgressDialog(getCont(), getResources().getColor(R.color.colorPrimaryDeepDark), R.string.please_wait, R.string.connecting_server);

        multiFormatWriter = new MultiFormatWriter();

        // The currency is read once here; callAPI and the labels all use this snapshot.
        currentCurrency = getCont().getWalletSpecificData();
        if(currentCurrency != null){
            String currency = currentCurrency.getCurrency().getAbbreviation();
            String avlBal = currentCurrency.getActiveBalance().toPlainString();

            // The abbreviation fills the placeholders of the label strings, and the second string
            // also takes the plain-string balance.
            deposit_avl_bal_label.setText(getString(R.string.your_avl_bal_label, currency));
            deposit_avl_bal.setText(getString(R.string.your_avl_bal_of_currency_x, avlBal, currency));

            deposit_address_label.setText(getString(R.string.deposit_address_label, currency));

            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.wallet_frame, CurrencyFragment.newInstance());
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            });

            deposit_copy_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager)getCont().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies whatever the address view currently shows, which can be the
                    // nothing-to-show text when no address arrived.
                    ClipData clip = ClipData.newPlainText("address", deposit_address_value.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Const.showCustomMess(getCont(),  R.string.copied_successfully,true);
                }
            });
            // The dialog is shown and the QR area hidden before the request starts, so the screen
            // stays covered until showView(true) is called.
            showView(false);
            callAPI();

        }else{
            FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wallet_frame, MainWalletFragment.newInstance());
            transaction.commit();
            getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Keeps the QR area and the progress dialog in opposite states: one is visible while the other
     * is hidden.
     */
    private void showView(boolean show){
        if(show){
            deposit_qr_layout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }else {
            // INVISIBLE rather than GONE keeps the area's space in the layout while it is hidden.
            deposit_qr_layout.setVisibility(View.INVISIBLE);
            progressDialog.show();
        }
    }

    private void callAPI(){
        progressDialog.setMessage(getString(R.string.fetching_data));
        SecurePreference preference = new SecurePreference(getCont().getApplicationContext());
        // The stored token is sent with a "JWT " prefix as the authorization argument of
        // getAddress.
        String jwt = "JWT "+preference.getUserToken();

        // enqueue runs the request off the main thread, and Retrofit delivers the callbacks on the
        // Android main thread, so they can touch views directly.
        API.callType().getAddress(jwt, currentCurrency.getCurrency().getAbbreviation()).enqueue(new Callback<Address>() {
            @Override
            public void onResponse(final Call<Address> call, Response<Address> response) {
                try {
                    Log.e(TAG, "callAPI onResponse " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        final Address address = response.body();
                        // A null or blank address dismisses the dialog and shows placeholder text.
                        // showView(true) is not called on this path, so the QR area stays
                        // invisible.
                        if (address.getAddress() == null || address.getAddress().trim().equalsIgnoreCase("")) {
                            progressDialog.dismiss();
                            deposit_address_value.setText(R.string.nothing_to_show);
                        } else {
                            deposit_address_value.setText(address.getAddress());
                            progressDialog.setMessage(getString(R.string.preparing_qr));
                            generateQR(address.getAddress());
                        }

                    } else {
                        // The error body is read only for logging; the screen then shows the
                        // denial message, reveals the area and hides the copy action.
                        Log.e(TAG, "response.errorBody().string() " + response.errorBody().string());
                        progressDialog.dismiss();

                        deposit_address_label.setText(R.string.server_denied_request);
                        deposit_address_value.setText(R.string.nothing_to_show);
                        showView(true);
                        deposit_copy_value.setVisibility(TextView.GONE);
                        // The bar colour change has its own try so that a failure there is only
                        // logged and does not reach the outer catch.
                        try {
                            Const.changeBarColor(getContext(), toolbar, getAct().getWindow(), false);
                        }catch (Exception e){
                            Log.e(TAG, "Exception --> callAPI() "+"06"+e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // Any exception from reading the response ends here. The dialog is dismissed,
                    // and the bar recolour is tried once more with its own nested guards.
                    progressDialog.dismiss();
                    try {
                        Const.changeBarColor(getContext(), toolbar, getAct().getWindow(), false);
                    }catch (Exception e2){
                        try {
                            Log.e(TAG, "Exception --> callAPI() "+"06"+e2.getMessage());
                        }catch (Exception e3){
                            Log.e(TAG, "exception"+e.getMessage());
                        }
                    }
                    Log.e(TAG, "Something Wants Wrong");
                }
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t) {
                // On a network failure the request is logged and the dialog dismissed. The address
                // shows placeholder text while the QR area stays hidden.
                Log.e(TAG, "AA1" + call.request().toString());
                progressDialog.dismiss();
                deposit_address_value.setText(R.string.nothing_to_show);
            }
        });
    }

    private void generateQR(final String qrCodeString){
        // Encoding runs on a new plain thread so that building the bitmap does not block the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("HELLO124","ICS "+ deposit_qr_code.getWidth());
                    // The size depends on the measured width, so a 600 px wide image view gives a
                    // 500 by 500 matrix.
                    qrSize = deposit_qr_code.getWidth() - 100;
                    BitMatrix bitMatrix = multiFormatWriter.encode(qrCodeString, BarcodeFormat.QR_CODE, qrSize, qrSize);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    // View updates must happen on the UI thread, so the finished bitmap is handed
                    // back through runOnUiThread.
                    getAct().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(getString(R.string.finishing));
                            deposit_qr_code.setImageBitmap(bitmap);
                            // The QR area is revealed only here, after the bitmap is set.
                            showView(true);
                        }
                    });

                }catch (Exception e){
                    // Encoding errors are only logged; nothing here calls showView(true).
                    Log.e(TAG,"Exception Generating QR "+e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "Exception ->> onBackPressed");
        try {
            // Unlike CurrencyFragment, this does not change the bottom bar before the parent's
            // back handling runs.
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
    }

    public static String getTitle() {
        return "DepositFragment";
    }
}
