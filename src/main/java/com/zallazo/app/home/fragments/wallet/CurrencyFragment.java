/*
 * Shows the balance breakdown of one wallet currency and links to its deposit and withdrawal
 * screens. onCreateView binds the views and reads the selected currency's WalletData from the
 * host. It fills the text fields from that data, or swaps straight back to the main wallet screen
 * when there is none. Every navigation step replaces the content of the same wallet_frame
 * container. Leaving for the main wallet screen or going back also makes the bottom navigation bar
 * visible again.
 */
package com.zallazo.app.home.fragments.wallet;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zallazo.app.R;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.home.support.HomeBaseFragment;
import com.zallazo.app.support.Const;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CurrencyFragment extends HomeBaseFragment {

    /**
     * Returns a new fragment with no arguments; the currency shown comes from the host's wallet
     * data at view creation.
     */
    public static HomeBaseFragment newInstance() {
        Log.e("Home Instance Wallet", "CurrencyFragment newInstance");
        return new CurrencyFragment();
    }

    Toolbar toolbar;
    ImageView backIcon;
    Button deposit_btn, withdrawal_btn;

    TextView total_curr_value, aval_curr_value, in_order_curr_value, in_auction_curr_value, io_fee_value,
            estimated_krb_value, estimated_btc_value, estimated_uah_value, currency_name;

    WalletData walletData;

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

        View view = inflater.inflate(R.layout.fragment_wallet_currency, container, false);

        toolbar = view.findViewById(R.id.currency_toolbar);
        // The toolbar becomes the activity's action bar before its title is set.
        getAct().setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.balance));
        backIcon = view.findViewById(R.id.backIconW);

        currency_name = view.findViewById(R.id.currency_name);
        total_curr_value = view.findViewById(R.id.total_curr_value);
        aval_curr_value = view.findViewById(R.id.aval_curr_value);
        in_order_curr_value = view.findViewById(R.id.in_order_curr_value);
        in_auction_curr_value = view.findViewById(R.id.in_auction_curr_value);
        io_fee_value = view.findViewById(R.id.io_fee_value);
        estimated_krb_value = view.findViewById(R.id.estimated_krb_value);
        estimated_btc_value = view.findViewById(R.id.estimated_btc_value);
        estimated_uah_value = view.findViewById(R.id.estimated_uah_value);

        deposit_btn = view.findViewById(R.id.deposit_btn);
        deposit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener reads walletData when the button is clicked, after onCreateView has
                // assigned it below. The match ignores case, so "uah" is blocked just like "UAH",
                // and a message is shown instead of the deposit screen.
                if(!walletData.getCurrency().getAbbreviation().equalsIgnoreCase("UAH")){
                    FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.wallet_frame, DepositFragment.newInstance());
                    transaction.commit();
                }else{
                    Const.showCustomMess(getCont(),  R.string.this_not_available_on_app_try_website,true);
                }

            }
        });

        withdrawal_btn = view.findViewById(R.id.withdrawal_btn);
        withdrawal_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same case-insensitive "UAH" check as deposit, here guarding the
                // withdrawal screen.
                if(!walletData.getCurrency().getAbbreviation().equalsIgnoreCase("UAH")){
                    FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.wallet_frame, WithdrawalFragment.newInstance());
                    transaction.commit();
                }else{
                    Const.showCustomMess(getCont(),  R.string.this_not_available_on_app_try_website,true);
                }
            }
        });

        // Assigned after both listeners are set, so a click reads whatever this call returned.
        walletData = getCont().getWalletSpecificData();
        // Formats with at least one integer digit and 3 to 8 decimal places: 1.5 becomes "1.500",
        // and 0.123456789 rounds to "0.12345679".
        DecimalFormat df = new DecimalFormat("#0.000#####");
        if (walletData != null) {
            String abbr = walletData.getCurrency().getAbbreviation();
            String slug = walletData.getCurrency().getSlug();
            // With a non-empty slug the name reads "ABBR(slug)"; otherwise only the abbreviation
            // is shown.
            if(slug != null && !slug.isEmpty()){
                currency_name.setText(abbr + "("+slug+")");
            }else {
                currency_name.setText(abbr);
            }

            // toPlainString avoids exponent notation, so large or tiny balances show every digit.
            total_curr_value.setText(walletData.getBalance().toPlainString());

            aval_curr_value.setText(walletData.getActiveBalance().toPlainString());

            in_order_curr_value.setText(walletData.getInOrders().toPlainString());

            in_auction_curr_value.setText(walletData.getInAuctions().toPlainString());

            String ioFee = walletData.getCurrency().getIoFee();
            // A null or blank fee is shown as "--".
            if(ioFee == null || ioFee.trim().equals("")){
                ioFee = "--";
            }
            io_fee_value.setText(ioFee);

            // Each estimate is wrapped in a BigDecimal and then passed through the shared format.
            estimated_krb_value.setText(df.format(new BigDecimal(walletData.getInKrb())));

            estimated_btc_value.setText(df.format(new BigDecimal(walletData.getInBtc())));

            estimated_uah_value.setText(df.format(new BigDecimal(walletData.getInGrn())));

            // The back icon gets its listener only when data exists; without data the screen is
            // replaced right away in the else branch.
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.wallet_frame, MainWalletFragment.newInstance());
                    transaction.commit();
                    getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
                }
            });


        } else {
            // With no selected currency, the fragment hands the frame back to the main wallet
            // screen while its view is still being created.
            FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wallet_frame, MainWalletFragment.newInstance());
            transaction.commit();
            getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
        }


        return view;
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "Exception ->> onBackPressed");
        try {
            // The bottom bar is made visible before the parent's back handling runs, and any
            // exception from either step is only logged.
            getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> onBackPressed" + e.getMessage());
        }
    }

    public static String getTitle() {
        return "BalanceFragment";
    }
}
