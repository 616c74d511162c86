/*
 * Runs a limit-order form in which the price, amount and total fields stay consistent as the user
 * types, taps the plus and minus steppers, or picks 25 to 100 percent of the available balance,
 * then submits the order through a Retrofit call. Each text watcher and helper sets the shared
 * inAfterChange flag while it writes to other fields, so the watchers those writes fire return at
 * once and no feedback loop starts. updateLoPrice and updatetoAvbl store lastPrice and
 * availableBalance for the percentage buttons. The static TRADE_BUY_SELL, where 1 means sell,
 * picks the formulas and the balance check. A successful order makes the TradesFragment given to
 * setPrent reload its data.
 */
package com.zallazo.app.home.fragments.trade;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallazo.app.R;
import com.zallazo.app.data.NewOrderData;
import com.zallazo.app.data.TradeBodySend;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.fragments.TradesFragment;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LimitOrderFragment extends TradeOrderType {
    String TAG = this.getClass().getSimpleName();
    View view;

    EditText loPrice;
    EditText loAmount;
    Button loDecPrice;
    Button loIncPrice;
    Button loDecAmount;
    Button loIncAmount;

    TextView loEqv;
    boolean doneCall = false;
    /**
     * Owning trades screen, set through setPrent; the success branch of callTradeAPI dereferences
     * it, so it must be set before an order can complete.
     */
    TradesFragment parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_trade_limit_order, container, false);
        preference = new RQPreference(getContext().getApplicationContext());
        loDecPrice = view.findViewById(R.id.lo_dec_price);
        loDecAmount = view.findViewById(R.id.lo_dec_amount);
        loIncPrice = view.findViewById(R.id.lo_inc_price);
        loIncAmount = view.findViewById(R.id.lo_inc_amount);
        // Seeds the static side from the stored choice; 1 is the sell side, as the label branch
        // below shows.
        TRADE_BUY_SELL = preference.getBuySellChoice();
        loPrice = view.findViewById(R.id.lo_price);
        loAmount = view.findViewById(R.id.lo_amount);

        to25 = view.findViewById(R.id.lo_25);
        to50 = view.findViewById(R.id.lo_50);
        to75 = view.findViewById(R.id.lo_75);
        to100 = view.findViewById(R.id.lo_100);
        toDone = view.findViewById(R.id.lo_done);
        toAvbl = view.findViewById(R.id.lo_avbl);
        toTotal = view.findViewById(R.id.lo_total);
        if (preference.getBuySellChoice() == 1) {
            toDone.setText(getString(R.string.sell));
            toDone.setBackgroundColor(getResources().getColor(R.color.colorSellBack));
        } else {
            toDone.setText(getString(R.string.buy));
            toDone.setBackgroundColor(getResources().getColor(R.color.colorBuyBack));
        }
        // The stored pair name must contain a slash: the part before it goes into the amount hint,
        // the part after it into the price and total hints.
        String[] strArray = preference.getChoosePairName().split("/");

        loPrice.setHint(getString(R.string.price_trade_pair, strArray[1]));
        String amtHint = getString(R.string.amount_trade_pair, strArray[0]);
        // A formatted amount hint longer than 11 characters is swapped for a shorter string
        // resource so it fits the field.
        if (amtHint.length() > 11) {
            amtHint = getString(R.string.amt_trade_pair, strArray[0]);
        }
        loAmount.setHint(amtHint);
        toTotal.setHint(getString(R.string.total_trade_pair, strArray[1]));
        // Editing the total derives the amount as total divided by price, the reverse of the price
        // and amount watchers.
        toTotal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the highlighted percentage button, even while inAfterChange is
                // set, so programmatic writes clear it too.
                try {
                    deSelectAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loPrice.onTextChanged " + e.getMessage());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText calls below fire the amount watcher; because the flag is already
                // true it returns without rewriting the total this watcher is reading.
                if (!inAfterChange) {
                    inAfterChange = true;
                    try {
                        String total = toTotal.getText().toString();
                        String price = loPrice.getText().toString();
                        // An empty total or an empty price clears the amount instead of computing
                        // it.
                        if (total.isEmpty() || price.isEmpty()) {
                            if (total.isEmpty()) {
                                loAmount.setText("");
                            }
                            if (price.isEmpty()) {
                                loAmount.setText("");
                            }
                        } else {
                            BigDecimal btotal = new BigDecimal(total);
                            BigDecimal bprice = new BigDecimal(price);
                            // A zero or negative price cannot be divided by meaningfully, so the
                            // amount shows 0.0.
                            if (bprice.compareTo(BigDecimal.ZERO) <= 0) {
                                loAmount.setText("0.0");

                            } else {
                                try {
                                    // Eight decimal places with half-down rounding: total 10 at
                                    // price 3 gives 3.33333333, and total 10 at price 4 gives
                                    // 2.50000000.
                                    BigDecimal bamt = btotal.divide(bprice, 8, BigDecimal.ROUND_HALF_DOWN);
                                    loAmount.setText(bamt.toPlainString());
                                } catch (Exception ea) {
                                    loAmount.setText("0.0");

                                }

                            }


                        }

                    } catch (Exception e) {
                        // Non-numeric text in either field makes a BigDecimal constructor throw
                        // and lands here.
                        loAmount.setText("0.0");

                        Log.e(TAG, "Exception ->> loPrice.afterTextChanged " + e.getMessage());
                    }
                    inAfterChange = false;
                }
            }
        });
        // Editing the price recomputes the total as amount times price; the amount watcher below
        // does the same, so a change on either side of the product keeps the total current.
        loPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    deSelectAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loPrice.onTextChanged " + e.getMessage());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!inAfterChange) {
                    inAfterChange = true;
                    try {
                        String amount = loAmount.getText().toString();
                        String price = loPrice.getText().toString();
                        // Empty fields count as zero, so a price typed before any amount yields
                        // 0.0 times the price, for example 0.0 x 250 = 0.0.
                        if (amount.isEmpty()) {
                            amount = "0.0";
                        }
                        if (price.isEmpty()) {
                            price = "0.0";
                        }
                        BigDecimal bamt = new BigDecimal(amount);
                        BigDecimal bprice = new BigDecimal(price);
                        // The product is not rounded and its scale is the sum of both input
                        // scales: amount 1.5 at price 2.25 gives 3.375.
                        BigDecimal total = bamt.multiply(bprice);
                        toTotal.setText(total.toPlainString());
                    } catch (Exception e) {
                        toTotal.setText("0.0");
                        Log.e(TAG, "Exception ->> afterPrice " + e.getMessage());
                    }
                    inAfterChange = false;
                }
            }
        });

        // Same calculation as the price watcher, triggered from the other factor.
        loAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    deSelectAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loAmount.onTextChanged " + e.getMessage());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!inAfterChange) {
                    inAfterChange = true;
                    try {
                        String amount = loAmount.getText().toString();
                        String price = loPrice.getText().toString();
                        if (amount.isEmpty()) {
                            amount = "0.0";
                        }
                        if (price.isEmpty()) {
                            price = "0.0";
                        }
                        BigDecimal bamt = new BigDecimal(amount);
                        BigDecimal bprice = new BigDecimal(price);
                        BigDecimal total = bamt.multiply(bprice);
                        toTotal.setText(total.toPlainString());
                    } catch (Exception e) {
                        toTotal.setText("0.0");

                        Log.e(TAG, "Exception ->> loAmount.afterTextChanged " + e.getMessage());
                    }
                    inAfterChange = false;
                }
            }
        });
        // The minus and plus buttons step the price or the amount field by one unit of its last
        // written decimal place through decreaseValue and increaseValue.
        loDecPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    decreaseValue(loPrice);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loDecPrice.setOnClickListener " + e.getMessage());
                }
            }
        });

        loDecAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    decreaseValue(loAmount);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loDecAmount.setOnClickListener " + e.getMessage());
                }
            }
        });
        loIncPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    increaseValue(loPrice);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loIncPrice.setOnClickListener " + e.getMessage());
                }
            }
        });

        loIncAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    increaseValue(loAmount);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> loIncAmount.setOnClickListener " + e.getMessage());
                }
            }
        });
        // Each percentage button fills amount and total from that share of availableBalance at the
        // current price.
        to25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    percentageButton(25);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> to25.setOnClickListener " + e.getMessage());
                }
            }
        });
        to50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    percentageButton(50);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> to50.setOnClickListener " + e.getMessage());
                }
            }
        });
        to75.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    percentageButton(75);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> to75.setOnClickListener " + e.getMessage());
                }
            }
        });
        to100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    percentageButton(100);
                } catch (Exception e) {
                    Log.e(TAG, "Exception ->> to100.setOnClickListener " + e.getMessage());
                }
            }
        });
        // Submitting reads the three form fields and the shown balance, checks that the balance
        // covers the order, and only then sends it.
        toDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String lprice = loPrice.getText().toString();
                    String lamount = loAmount.getText().toString();
                    String ltotal = toTotal.getText().toString();
                    String cur = preference.getChoosePairName();
                    String ltoAvbl = toAvbl.getText().toString();
                    // An unparsable field or an empty balance makes a BigDecimal constructor
                    // throw, which shows the invalid-input message instead of sending.
                    try {
                        BigDecimal toAvblB = new BigDecimal(ltoAvbl);
                        BigDecimal toAvblC;
                        String type = "buying";
                        // Selling spends the amount field and buying spends the total field, so
                        // that value is what gets compared with the balance in toAvbl.
                        if (TRADE_BUY_SELL == 1) {
                            type = "selling";
                            toAvblC = new BigDecimal(lamount);
                        } else {
                            toAvblC = new BigDecimal(ltotal);
                        }
                        // compareTo returns -1 only when the balance is smaller, so equal values
                        // pass and an order using 100 percent of the balance is allowed.
                        if (toAvblB.compareTo(toAvblC) != -1) {
                            TradeBodySend tbs = new TradeBodySend(lamount, lprice, cur, ltotal, type);
                            Log.e(TAG, " P " + cur + " " + type);
                            // The JSON object repeats the five body fields for the log line below;
                            // the request itself carries tbs.
                            JSONObject json = new JSONObject();
                            json.put("amount", lamount);
                            json.put("unit_price", lprice);
                            json.put("currency_pair", cur);
                            json.put("sum", ltotal);
                            json.put("type", type);
                            Log.e(TAG, " P " + cur + " " + json.toString());
                            callTradeAPI(tbs);
                        } else {
                            Const.showCustomMess(getCont(), R.string.not_sufficient_balance,
                                    false);
                        }
                    } catch (Exception e4) {
                        Const.showCustomMess(getCont(), R.string.inter_valid_input,
                                false);
                    }
                } catch (Exception e) {
                    Const.showCustomMess(getCont(), R.string.unknown_issue,
                            false);
                    Log.e(TAG, "Exception ->> toDone.setOnClickListener " + e.getMessage());
                }
            }
        });
        return view;

    }


    /**
     * Sends the order asynchronously: createNewOrder gets the stored user token prefixed with JWT,
     * a JSON content type and the body, and the callbacks run later on the fragment's current
     * state.
     */
    private void callTradeAPI(TradeBodySend body) {
        Log.e("Send", "SS " + body);
        SecurePreference sPref = new SecurePreference(getCont().getApplicationContext());
        API.callType()
                .createNewOrder("JWT " + sPref.getUserToken(),
                        "application/json;charset=UTF-8", body)
                .enqueue(new Callback<NewOrderData>() {
                    @Override
                    public void onResponse(Call<NewOrderData> call, Response<NewOrderData> response) {

                        try {
                            Log.e(TAG, "createNewOrder() " + response.isSuccessful());
                            if (response.isSuccessful()) {
                                Const.showCustomMess(getCont(), R.string.order_creation_sucessfull,
                                        true);
                                // Clears walletComplete on the parent and then calls its callAPIs;
                                // a parent never set through setPrent throws here and the outer
                                // catch reports the order as unsuccessful.
                                parent.walletComplete = false;
                                parent.callAPIs();
                                try {
                                    Const.changeBarColor(getCont(), null, getAct().getWindow(), true);
                                } catch (Exception e51) {
                                    Log.e(TAG, "Exception --> createNewOrder() 01" + e51.getMessage());
                                }

                            } else {
                                // For a non-success response Retrofit's body() is null, so each
                                // log line below throws NullPointerException, which its own catch
                                // absorbs after the message has been shown.
                                try {
                                    Const.showCustomMess(getCont(), R.string.order_creation_unsucessfull,
                                            false);
                                    Log.e(TAG, "getNonFieldErrors " + response.body().getNonFieldErrors());
                                } catch (NullPointerException e3) {
                                    Log.e(TAG, "Exception --> createNewOrder() e3" + e3.getMessage());
                                }
                                try {
                                    Log.e(TAG, "getDetail3 " + response.body().getDetail());

                                } catch (NullPointerException e32) {
                                    Log.e(TAG, "Exception --> createNewOrder() e3" + e32.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            // Reached when anything in the success handling throws; the bar colour
                            // and message calls each get their own try so one failing does not
                            // skip the other.
                            try {
                                Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                            } catch (Exception e6) {
                                Log.e(TAG, "Exception --> createNewOrder() 04" + e6.getMessage());
                            }

                            try {
                                Const.showCustomMess(getCont(), R.string.order_creation_unsucessfull,
                                        false);

                            } catch (Exception e4) {
                                Log.e(TAG, "Exception --> createNewOrder() 05 " + e4.getMessage());
                            }
                            Log.e(TAG, "Exception --> createNewOrder() 06 " + e.getMessage());
                        }

                    }

                    // Runs when the request could not complete at all, such as a network error,
                    // rather than on an error status code.
                    @Override
                    public void onFailure(Call<NewOrderData> call, Throwable t) {
                        try {
                            Const.changeBarColor(getCont(), null, getAct().getWindow(), false);
                        } catch (Exception e6) {
                            Log.e(TAG, "Exception -->onFailure createNewOrder() 06" + e6.getMessage());
                        }

                        try {
                            Const.showCustomMess(getCont(), R.string.failed_to_create_order,
                                    false);

                        } catch (Exception e4) {
                            Log.e(TAG, "Exception --> onFailure createNewOrder() 07" + e4.getMessage());
                        }
                        Log.e(TAG, "onFailure --> onFailure createNewOrder() 08" + t.getMessage() + " " + t.toString());
                    }
                });
    }

    /**
     * Fills amount and total from path percent of availableBalance; callers pass only 25, 50, 75
     * or 100, and any other value changes nothing but the highlight.
     */
    private void percentageButton(int path) {
        // Held for the whole method so the setText calls below do not start the watchers'
        // recalculations over the values written here.
        inAfterChange = true;
        try {
            deSelectAll();
            BigDecimal amtOfQty;
            BigDecimal bprice;
            String total = "0.0";
            String price = loPrice.getText().toString();
            // An empty price field is filled with lastPrice; the local price string stays empty,
            // so the constructor below throws and its catch sets bprice to lastPrice.
            if (price.isEmpty()) {
                loPrice.setText(lastPrice.toPlainString());
            }
            try {
                bprice = new BigDecimal(price);
            } catch (Exception e2) {
                loPrice.setText(lastPrice.toPlainString());
                bprice = lastPrice;
            }

            // On sell the share is an amount and total is amount times price; on buy the share is
            // the total to spend and the amount is that divided by price. Buy example: balance
            // 100, 25 percent gives 25.00, and at price 5 the amount is 5.00000000.
            switch (path) {
                case 25:
                    amtOfQty = availableBalance.multiply(new BigDecimal("0.25"));
                    // With a price of zero or below the computed side stays 0.0.
                    if (bprice.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            if (TRADE_BUY_SELL == 1) {
                                BigDecimal ntotal = amtOfQty.multiply(bprice);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            } else {
                                BigDecimal ntotal = amtOfQty.divide(bprice, 8, RoundingMode.HALF_DOWN);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            }
                        } catch (Exception e) {
                            total = "0.0";
                        }
                    }
                    // Sell writes the share into amount and the product into total; buy writes the
                    // quotient into amount and the share into total.
                    if (TRADE_BUY_SELL == 1) {
                        loAmount.setText(amtOfQty.toPlainString());
                        toTotal.setText(total);
                    } else {
                        loAmount.setText(total);
                        toTotal.setText(amtOfQty.toPlainString());
                    }
                    // Highlighted only after the writes, because each write's onTextChanged calls
                    // deSelectAll.
                    selectThis(to25);
                    break;
                // Same steps as the 25 case with half the balance; sell example: balance 2 at
                // price 300 gives amount 1.0 and total 300.00000000.
                case 50:
                    amtOfQty = availableBalance.multiply(new BigDecimal("0.5"));
                    if (bprice.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            if (TRADE_BUY_SELL == 1) {
                                BigDecimal ntotal = amtOfQty.multiply(bprice);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            } else {
                                BigDecimal ntotal = amtOfQty.divide(bprice, 8, RoundingMode.HALF_DOWN);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            }
                        } catch (Exception e) {
                            total = "0.0";
                        }
                    }
                    if (TRADE_BUY_SELL == 1) {
                        loAmount.setText(amtOfQty.toPlainString());
                        toTotal.setText(total);
                    } else {
                        loAmount.setText(total);
                        toTotal.setText(amtOfQty.toPlainString());
                    }
                    selectThis(to50);
                    break;
                // Same steps with three quarters of the balance.
                case 75:
                    amtOfQty = availableBalance.multiply(new BigDecimal("0.75"));
                    if (bprice.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            if (TRADE_BUY_SELL == 1) {
                                BigDecimal ntotal = amtOfQty.multiply(bprice);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            } else {
                                BigDecimal ntotal = amtOfQty.divide(bprice, 8, RoundingMode.HALF_DOWN);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            }
                        } catch (Exception e) {
                            total = "0.0";
                        }
                    }
                    if (TRADE_BUY_SELL == 1) {
                        loAmount.setText(amtOfQty.toPlainString());
                        toTotal.setText(total);
                    } else {
                        loAmount.setText(total);
                        toTotal.setText(amtOfQty.toPlainString());
                    }
                    selectThis(to75);
                    break;
                case 100:
                    // Multiplying by 1 keeps the whole balance for the 100 percent case.
                    amtOfQty = availableBalance.multiply(new BigDecimal("1"));
                    if (bprice.compareTo(BigDecimal.ZERO) > 0) {
                        try {
                            if (TRADE_BUY_SELL == 1) {
                                BigDecimal ntotal = amtOfQty.multiply(bprice);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();
                            } else {
                                BigDecimal ntotal = amtOfQty.divide(bprice, 8, RoundingMode.HALF_DOWN);
                                total = (ntotal.setScale(8, RoundingMode.HALF_DOWN)).toPlainString();

                            }
                        } catch (Exception e) {
                            total = "0.0";

                        }
                    }
                    if (TRADE_BUY_SELL == 1) {
                        loAmount.setText(amtOfQty.toPlainString());
                        toTotal.setText(total);
                    } else {
                        loAmount.setText(total);
                        toTotal.setText(amtOfQty.toPlainString());
                    }
                    selectThis(to100);
                    break;

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> percentageButton " + e.getMessage());
        }
        // Reached even after an exception, since the outer catch does not rethrow, so the watchers
        // are never left disabled.
        inAfterChange = false;


    }

    /**
     * Last highlighted percentage button; deSelectAll restores its default style but keeps the
     * reference, so restyling it again is harmless.
     */
    Button preSelected;

    /**
     * Applies the selected border and text colour and remembers the button for the next
     * deSelectAll.
     */
    private void selectThis(Button targetBut) {
        try {
            targetBut.setBackground(getResources().getDrawable(R.drawable.per_button_border_selected));
            targetBut.setTextColor(getResources().getColor(R.color.button_selected_color));
            preSelected = targetBut;
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> selectThis " + e.getMessage());
        }
    }

    /**
     * Only the remembered button is restyled, so at most one percentage button shows as selected.
     */
    private void deSelectAll() {

        try {
            if (preSelected != null) {
                preSelected.setBackground(getResources().getDrawable(R.drawable.button_border));
                preSelected.setTextColor(getResources().getColor(R.color.textColorPrimary));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> deSelectAll " + e.getMessage());
        }
    }

    /**
     * Re-entrancy guard shared by the three text watchers and the step and percentage helpers;
     * while true, afterTextChanged skips its calculation.
     */
    boolean inAfterChange = false;

    /**
     * Lowers the field by one unit of its last written decimal place, clamps at zero, and
     * recomputes the total itself because the watchers are blocked.
     */
    private void decreaseValue(EditText text) {
        inAfterChange = true;
        try {
            deSelectAll();
            String lamount = text.getText().toString();
            // An empty field becomes 0 and the total 0.
            if (lamount.isEmpty()) {
                text.setText("0");
                toTotal.setText("0");

            } else {
                BigDecimal oldData;
                try {
                    oldData = new BigDecimal(lamount);
                } catch (Exception e3) {
                    oldData = BigDecimal.ZERO;
                }
                // Zero, negative or unparsable text resets the field and total to 0.
                if (oldData.compareTo(BigDecimal.ZERO) <= 0) {
                    text.setText("0");
                    toTotal.setText("0");
                } else {
                    // Builds the step: 1.25 has two fraction digits, giving 0.01 and a result of
                    // 1.24; a whole number such as 150 lands in the catch with length 3, building
                    // 0001, which parses as 1.
                    StringBuilder newNum = new StringBuilder("0");
                    int numAfterDecimal;
                    try {
                        numAfterDecimal = lamount.split("\\.")[1].length();
                        newNum.append(".");
                    } catch (Exception e) {
                        //don't have decimal
                        numAfterDecimal = lamount.length();
                    }
                    for (int i = 0; i < numAfterDecimal - 1; i++) {
                        newNum.append("0");
                    }
                    newNum.append("1");
                    BigDecimal fNum = new BigDecimal(newNum.toString());
                    fNum = oldData.subtract(fNum);
                    Log.e("Button", "rs loDecPrice ");
                    // A result below zero is written as 0 instead.
                    if (fNum.compareTo(BigDecimal.ZERO) >= 0) {
                        text.setText(fNum.toPlainString());
                        // Prefixing 0 lets an empty field parse as zero and turns 1.5 into 01.5,
                        // which still parses as 1.5.
                        BigDecimal amt = new BigDecimal("0" + loAmount.getText().toString());
                        BigDecimal price = new BigDecimal("0" + loPrice.getText().toString());
                        toTotal.setText(amt.multiply(price).toPlainString());
                    } else {
                        text.setText("0");
                        toTotal.setText("0");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> decreaseValue " + e.getMessage());
        }
        inAfterChange = false;
    }


    /**
     * Raises the field by one unit of its last written decimal place, using the same step rule as
     * decreaseValue, and recomputes the total directly.
     */
    private void increaseValue(EditText text) {
        inAfterChange = true;
        try {
            deSelectAll();
            String lamount = text.getText().toString();
            if (lamount.isEmpty()) {
                text.setText("0");
                toTotal.setText("0");
            } else {
                BigDecimal oldData;
                try {
                    oldData = new BigDecimal(lamount);
                } catch (Exception e3) {
                    oldData = BigDecimal.ZERO;
                }
                // Negative input resets the field and total to 0.
                if (oldData.compareTo(BigDecimal.ZERO) < 0) {

                    text.setText("0");
                    toTotal.setText("0");


                } else if (oldData.compareTo(BigDecimal.ZERO) == 0) {
                    // Zero or unparsable text starts at 0.1, since there is no last digit to step
                    // from.
                    text.setText("0.1");
                    BigDecimal amt = new BigDecimal("0" + loAmount.getText().toString());
                    BigDecimal price = new BigDecimal("0" + loPrice.getText().toString());
                    toTotal.setText(amt.multiply(price).toPlainString());
                } else {
                    // Example: 0.99 gets step 0.01 and becomes 1.00, keeping its two decimals.
                    StringBuilder newNum = new StringBuilder("0");
                    int numAfterDecimal;
                    try {
                        numAfterDecimal = lamount.split("\\.")[1].length();
                        newNum.append(".");
                    } catch (Exception e) {
                        //don't have decimal
                        numAfterDecimal = lamount.length();
                    }
                    for (int i = 0; i < numAfterDecimal - 1; i++) {
                        newNum.append("0");
                    }
                    newNum.append("1");
                    BigDecimal fNum = new BigDecimal(newNum.toString());
                    fNum = oldData.add(fNum);
                    Log.e("Button", "rs loDecPrice ");
                    text.setText(fNum.toPlainString());
                    BigDecimal amt = new BigDecimal("0" + loAmount.getText().toString());
                    BigDecimal price = new BigDecimal("0" + loPrice.getText().toString());
                    toTotal.setText(amt.multiply(price).toPlainString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> increaseValue " + e.getMessage());
        }

        inAfterChange = false;
    }

    /**
     * Static, so the side is shared by every instance of this fragment; 1 means sell and any other
     * value buy.
     */
    static int TRADE_BUY_SELL = 0;
    /**
     * Latest price, null until updateLoPrice runs; the percentage buttons and updateOnButtonChange
     * fall back to it.
     */
    BigDecimal lastPrice;
    /**
     * Balance shown in toAvbl, set through updatetoAvbl; percentageButton needs it before any
     * percentage can be computed.
     */
    BigDecimal availableBalance;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stores the price and writes it into the price field, which fires the price watcher so the
     * total follows the new price.
     */
    public void updateLoPrice(BigDecimal lastPrice) {
        try {
            this.lastPrice = lastPrice;
            loPrice.setText(lastPrice.toPlainString());
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> updateLoPrice" + e.getMessage());
        }

    }

    /**
     * Stores the balance for the percentage buttons and shows it in toAvbl, where the done handler
     * reads it back for the balance check.
     */
    public void updatetoAvbl(BigDecimal availableBalance) {
        try {
            this.availableBalance = availableBalance;
            toAvbl.setText(availableBalance.toPlainString());
        } catch (Exception e) {
            Log.e(TAG, "Exception ->> updatetoAvbl " + e.getMessage());
        }
    }

    final int LESS_THAN = -1;

    /**
     * Switches the side and resets the form: it stores choice, restores lastPrice or blanks the
     * price, then clears total and amount; each write fires the watchers because inAfterChange is
     * not set here.
     */
    public void updateOnButtonChange(int choice) {
        try {
            if (choice == 1) {
                TRADE_BUY_SELL = choice;
                if (lastPrice != null) {
                    loPrice.setText(lastPrice.toPlainString());
                } else {
                    loPrice.setText("");
                }
                toTotal.setText("");
                loAmount.setText("");


            } else {
                TRADE_BUY_SELL = choice;
                if (lastPrice != null) {
                    loPrice.setText(lastPrice.toPlainString());
                } else {
                    loPrice.setText("");
                }
                toTotal.setText("");
                loAmount.setText("");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception -- > updateOnButtonChange");
        }
    }


    /**
     * Stores the owning fragment that callTradeAPI refreshes after a successful order.
     */
    public void setPrent(TradesFragment parent) {
        this.parent = parent;
    }
}
