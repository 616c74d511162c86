package com.zallazo.app.support;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.zallazo.app.R;
import com.zallazo.app.data.pref.PrimePreference;

public class MyApplication extends MultiDexApplication {
    private static final String TAG = "MyApplication";


    public MyApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrimePreference pref = new PrimePreference(getApplicationContext());
        String lan = pref.getLanguageCode();
        // The stored language is applied to the application context's resources before the theme
        // key string below is looked up.
        Const.updateResourcesLegacy(getApplicationContext(), lan);
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Theme setting: 2 selects light mode, 1 selects dark mode, and any other value, including
        // an unexpected one, falls back to dark mode.
        int k = spf.getInt(getString(R.string.theme_setting), getResources().getInteger(R.integer.default_theme));
        if (k==2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            Log.e(TAG, "Application2  " + k);
        }
        else if (k==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            Log.e(TAG, "Application3  " + k);
        }
        else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            Log.e(TAG, "Application4  " + k);
        }
        Log.e(TAG, "Application  " + k);
    }

}
