/*
 * Persists navigation requests between screens and the choices made on the order form in a private
 * SharedPreferences file whose key names come from string resources. Setters use apply(), so
 * getters see the new value at once while the disk write happens in the background. Each getter
 * supplies its own default for an absent key. The selected trading pair is kept in two slots,
 * current and previous, and each write to the current slot first copies the old pair into the
 * previous slot.
 */
package com.zallazo.app.data.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallazo.app.R;

public class RQPreference {

    private SharedPreferences sharedPrefs;
    private Context mContext;

    public RQPreference(Context context) {

        mContext = context;
        sharedPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.rq_p_file_name),
                Context.MODE_PRIVATE
        );
    }

    ///////////////////////////////////////////////////////////////
    //  MAIN SCREEN NAVIGATION
    ///////////////////////////////////////////////////////////////

    public void setRequestedMarketView(int viewPosition) {
        // getRequestedMarketView returns 0 until a position is stored, and again after
        // removeRequestedMarketView deletes the key.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putInt(mContext.getString(R.string.requested_market_view_pos), viewPosition);
        prefsEditor.apply();
    }

    public int getRequestedMarketView() {
        return sharedPrefs.getInt(mContext.getString(R.string.requested_market_view_pos), 0);
    }

    public void removeRequestedMarketView() {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove(mContext.getString(R.string.requested_market_view_pos));
        prefsEditor.apply();
    }


    public void setRequestedOrderView(int viewPosition, boolean mine) {
        // Position and the "mine" filter are written through one editor and one apply, so they
        // change together; removeRequestedOrderView deletes both, and the getters then fall back
        // to 0 and false.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putInt(mContext.getString(R.string.requested_order_view_pos), viewPosition);
        prefsEditor.putBoolean(mContext.getString(R.string.requested_order_view_filter), mine);
        prefsEditor.apply();
    }

    public int getRequestedOrderView() {
        return sharedPrefs.getInt(mContext.getString(R.string.requested_order_view_pos), 0);
    }

    public boolean getRequestedOrderViewFilter() {
        return sharedPrefs.getBoolean(mContext.getString(R.string.requested_order_view_filter), false);
    }

    public void removeRequestedOrderView() {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove(mContext.getString(R.string.requested_order_view_pos));
        prefsEditor.remove(mContext.getString(R.string.requested_order_view_filter));
        prefsEditor.apply();
    }


    public void setRequestedTradeView(int viewPosition) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putInt(mContext.getString(R.string.requested_trdae_view_pos), viewPosition);
        prefsEditor.apply();
    }

    public int getRequestedTradeView() {
        // When no position is stored, this returns the resource id R.string.buy as the int, rather
        // than 0 as the other view getters do.
        return sharedPrefs.getInt(mContext.getString(R.string.requested_trdae_view_pos), R.string.buy);
    }

    public void removeRequestedTradeView() {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove(mContext.getString(R.string.requested_trdae_view_pos));
        prefsEditor.apply();
    }

    ///////////////////////////////////////////////////////////////
    //  ORDER INFO
    ///////////////////////////////////////////////////////////////

    public void setChoosePairName(String choosePairName, int choosePairID) {
        // The current pair is read before it is overwritten, so after the single apply the
        // previous slots hold the old pair: starting from the defaults KRB/UAH and 4, choosing
        // ETH/BTC with 14 leaves previous = KRB/UAH/4 and current = ETH/BTC/14.
        String preChoosePairName = getChoosePairName();
        int preChooseID = getChoosePairID();

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(mContext.getString(R.string.pre_choosed_pair_name), preChoosePairName);
        prefsEditor.putInt(mContext.getString(R.string.pre_choosed_pair_id), preChooseID);

        prefsEditor.putString(mContext.getString(R.string.choosed_pair_name), choosePairName);
        prefsEditor.putInt(mContext.getString(R.string.choosed_pair_id), choosePairID);

        prefsEditor.apply();
    }


    public String getChoosePairName() {
        // The default name matches the default id 4 below; SecurePreference.getUserPairID also
        // maps KRB/UAH to 4.
        return sharedPrefs.getString(mContext.getString(R.string.choosed_pair_name), "KRB/UAH");
    }


    public int getChoosePairID() {
        return sharedPrefs.getInt(mContext.getString(R.string.choosed_pair_id), 4);
    }


    public void setPreChoosePairName() {
        // Copies the current pair into the previous slots and leaves the current pair unchanged;
        // if nothing has been chosen yet, the getter defaults KRB/UAH and 4 are what get stored.
        String preChoosePairName = getChoosePairName();
        int preChooseID = getChoosePairID();

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(mContext.getString(R.string.pre_choosed_pair_name), preChoosePairName);
        prefsEditor.putInt(mContext.getString(R.string.pre_choosed_pair_id), preChooseID);

        prefsEditor.apply();
    }


    public String getPreChoosePairName() {
        return sharedPrefs.getString(mContext.getString(R.string.pre_choosed_pair_name), "KRB/UAH");
    }

    public int getPreChoosePairID() {
        return sharedPrefs.getInt(mContext.getString(R.string.pre_choosed_pair_id), 4);
    }


    public int getBuySellChoice() {
        return sharedPrefs.getInt(mContext.getString(R.string.buy_sell_choice), 0);
    }

    public void setBuySellChoice(int choice) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putInt(mContext.getString(R.string.buy_sell_choice), choice);
        prefsEditor.apply();
    }


    public int getUserOrderType() {
        return sharedPrefs.getInt(mContext.getString(R.string.user_order_type), 0);
    }

    public void setUserOrderType(int userOrderType) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putInt(mContext.getString(R.string.user_order_type), userOrderType);
        prefsEditor.apply();
    }


    public int getButtonPercentage(int button) {
        // Each button has its own key, made by appending the button number to the resource string.
        // -1 marks a missing value and makes the button number itself the result, so an unset
        // button 25 yields 25.
        int buttonPercentage = sharedPrefs.getInt(mContext.getString(R.string.trade_button_percentage) + button, -1);
        if (buttonPercentage != -1) {
            return buttonPercentage;
        } else {
            return button;
        }
    }

    public void setButtonPercentage(int button, int buttonPercentage) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // Writes under the same concatenated key that getButtonPercentage reads; storing -1 makes
        // that getter return the button number instead.
        prefsEditor.putInt(mContext.getString(R.string.trade_button_percentage) + button, buttonPercentage);
        prefsEditor.apply();
    }

}
