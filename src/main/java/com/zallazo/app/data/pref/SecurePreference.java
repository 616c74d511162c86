/*
 * Stores login session state in a private SharedPreferences file: an encrypted user token together
 * with its key string and save time, a remember-me flag, startup flags, the time the app went to
 * the background, the username and a Firebase messaging token. The token round trip depends on
 * setUserToken storing the generated key next to the ciphertext, because getUserToken passes both
 * back to GenerateSecretKey to get the token. The file also holds a fixed lookup from pair name to
 * numeric id that reads no preferences.
 */
package com.zallazo.app.data.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallazo.app.R;
import com.zallazo.app.security.GenerateSecretKey;
import com.zallazo.app.support.Const;

public class SecurePreference {

    private SharedPreferences sharedPrefs;
    private Context mContext;

    public SecurePreference(Context context) {

        mContext = context;
        sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.s_p_file_name), Context.MODE_PRIVATE);
    }

    public void setUserToken(String userToken) {

        // A new key string is generated on every save and stored beside the ciphertext, so reading
        // the token needs both entries from this file; the save time is written in the same apply.
        String pubKey = GenerateSecretKey.generateSecurePublicKey();

        String encData = GenerateSecretKey.encryptData(pubKey, userToken);

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        prefsEditor.putString(mContext.getString(R.string.tc_pb_ky), pubKey);
        prefsEditor.putString(mContext.getString(R.string.tc_val), encData);
        prefsEditor.putLong(mContext.getString(R.string.tc_time), Const.getCurrentTimeInMilliseconds());

        prefsEditor.apply();
    }


    public void removeUserToken() {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        // Removes the key, ciphertext, remember-me flag, save time and Firebase token in one
        // apply; the username, background time and startup flags are kept.
        prefsEditor.remove(mContext.getString(R.string.tc_pb_ky));
        prefsEditor.remove(mContext.getString(R.string.tc_val));
        prefsEditor.remove(mContext.getString(R.string.tc_rem));
        prefsEditor.remove(mContext.getString(R.string.tc_time));
        prefsEditor.remove("FirebaseTokenDevice");

        prefsEditor.apply();
    }


    // GET TOKEN

    private String getSPK() {

        return sharedPrefs.getString(mContext.getString(R.string.tc_pb_ky), null);
    }


    public String getUserToken() {

        String spk = getSPK();

        // A missing key means no token was saved or it was removed, so null is returned without
        // reading the ciphertext.
        if (spk != null) {
            String sub = sharedPrefs.getString(mContext.getString(R.string.tc_val), null);
            String dec = GenerateSecretKey.decryptData(spk, sub);
            return dec;
        } else {
            return null;
        }
    }


    public long getUserTokenTime() {
        // -1 means no token save time is stored.
        return sharedPrefs.getLong(mContext.getString(R.string.tc_time), -1L);
    }


    public void setRememberMe(Boolean remember) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean(mContext.getString(R.string.tc_rem), remember);
        prefsEditor.apply();
    }


    public void removeRememberMe() {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove(mContext.getString(R.string.tc_rem));
        prefsEditor.apply();
    }

    public boolean getRememberMe() {
        return sharedPrefs.getBoolean(mContext.getString(R.string.tc_rem), false);
    }


    public boolean getAllOk() {
        // Unlike the other flags, this one reads as true when it has never been written.
        return sharedPrefs.getBoolean(mContext.getString(R.string.tc__all_ok), true);
    }

    public void setAllOk(boolean isAllOk) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean(mContext.getString(R.string.tc__all_ok), isAllOk);
        prefsEditor.apply();
    }


    public boolean getStartDone() {
        return sharedPrefs.getBoolean(mContext.getString(R.string.tc_init_c), false);
    }

    public void setStartDone(boolean isTcStartDone) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean(mContext.getString(R.string.tc_init_c), isTcStartDone);
        prefsEditor.apply();
    }


    public int getUserPairID(String pairName) {
        // Fixed, case-insensitive map from pair name to id: "krb/uah" returns 4, the same default
        // id RQPreference uses, and any unlisted name returns -1. A null name throws
        // NullPointerException because equalsIgnoreCase is called on it.
        if (pairName.equalsIgnoreCase("ETH/BTC")) {
            return 14;
        } else if (pairName.equalsIgnoreCase("ADA/BTC")) {
            return 23;
        } else if (pairName.equalsIgnoreCase("KRB/BTC")) {
            return 7;
        } else if (pairName.equalsIgnoreCase("DOGE/BTC")) {
            return 12;
        } else if (pairName.equalsIgnoreCase("KRB/LTC")) {
            return 9;
        } else if (pairName.equalsIgnoreCase("KRB/DOGE")) {
            return 11;
        } else if (pairName.equalsIgnoreCase("KRB/ADA")) {
            return 24;
        } else if (pairName.equalsIgnoreCase("KRB/ETH")) {
            return 16;
        } else if (pairName.equalsIgnoreCase("ETH/UAH")) {
            return 15;
        } else if (pairName.equalsIgnoreCase("ADA/UAH")) {
            return 22;
        } else if (pairName.equalsIgnoreCase("KRB/UAH")) {
            return 4;
        } else if (pairName.equalsIgnoreCase("DOGE/UAH")) {
            return 13;
        } else if (pairName.equalsIgnoreCase("LTC/UAH")) {
            return 21;
        } else if (pairName.equalsIgnoreCase("BTC/UAH")) {
            return 10;
        } else {
            return -1;
        }
    }

    public void setAppInBackAt(long inBackAt) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putLong(mContext.getString(R.string.app_in_back_at), inBackAt);
        prefsEditor.apply();
    }

    public long getAppInBackAt() {
        // -1 means no background time has been recorded.
        return sharedPrefs.getLong(mContext.getString(R.string.app_in_back_at), -1L);
    }


    public void setUsername(String username) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(mContext.getString(R.string.sc_pref_username), username);
        prefsEditor.apply();
    }

    public String getUsername() {
        return sharedPrefs.getString(mContext.getString(R.string.sc_pref_username), null);
    }


    // FCM TOKEN
    public String getFirebaseToken() {
        // This key is a literal string rather than a resource, and removeUserToken deletes it
        // using the same literal.
        return sharedPrefs.getString("FirebaseTokenDevice", null);
    }

    public void setFirebaseToken(String firebaseToken) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("FirebaseTokenDevice", firebaseToken);
        prefsEditor.apply();
    }
}
