/*
 * Runs once when the app process starts, before any activity is created. It first applies the
 * language code saved in PrimePreference to the app resources, then reads an integer theme setting
 * from the default SharedPreferences and sets the global night mode from it. Activities created
 * afterwards pick up both settings.
 */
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
        String languageCode = pref.getLanguageCode();
        // Done before the theme string key is read below, so getString resolves in the saved
        // language.
        Const.updateResourcesLegacy(getApplicationContext(), languageCode);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The key is the theme_setting string resource; when nothing is stored, the default_theme
        // integer resource is used.
        int themeSetting = preferences.getInt(getString(R.string.theme_setting), getResources().getInteger(R.integer.default_theme));
        // Only 2 selects light mode. A value of 1 selects dark mode, and so does any other value,
        // such as 0, which falls to the else branch.
        if (themeSetting == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            Log.e(TAG, "Application2  " + themeSetting);
        }
        else if (themeSetting == 1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            Log.e(TAG, "Application3  " + themeSetting);
        }
        else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            Log.e(TAG, "Application4  " + themeSetting);
        }
        Log.e(TAG, "Application  " + themeSetting);
    }

}
