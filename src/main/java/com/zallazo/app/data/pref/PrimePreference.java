package com.zallazo.app.data.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's app choices: language and whether the wallet hides zero balances, plus access to the
 * favourites.
 */
public class PrimePreference {

    private static final String DEFAULT_LANGUAGE = "en";

    private SharedPreferences sharedPrefs;
    private Context mContext;

    public PrimePreference(Context context) {
        mContext = context;
        sharedPrefs = mContext.getSharedPreferences("prime_preference", Context.MODE_PRIVATE);
    }

    public FavSetPreference getFavSetPreference() {
        return new FavSetPreference(mContext);
    }

    /**
     * Never null: English until another language is chosen.
     */
    public String getLanguageCode() {
        return sharedPrefs.getString("language_code", DEFAULT_LANGUAGE);
    }

    public void setLanguageCode(String languageCode) {
        sharedPrefs.edit().putString("language_code", languageCode).apply();
    }

    public boolean getHideZeroBalanceValue() {
        return sharedPrefs.getBoolean("hide_zero_balance", false);
    }

    public void setHideZeroBalanceValue(boolean hide) {
        sharedPrefs.edit().putBoolean("hide_zero_balance", hide).apply();
    }
}
