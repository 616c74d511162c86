/*
 * Builds the settings screen and wires three controls that each act immediately. The back icon
 * puts MainAccountFragment back into the account frame and shows the bottom navigation again.
 * Theme and language changes save the choice first and then call restartHome, which launches a
 * fresh HomeActivity and finishes the current one. The fingerprint row only runs a feasibility
 * check and shows its message.
 */
package com.zallazo.app.home.fragments.account;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.zallazo.app.R;
import com.zallazo.app.data.pref.PrimePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.home.fragments.account.support.AHBFragment;
import com.zallazo.app.home.fragments.account.support.AHBOFragment;
import com.zallazo.app.support.Const;

import java.util.Arrays;

/**
 * Theme (2 light, 1 dark, in the default preferences under theme_setting), language and the
 * fingerprint check. A change restarts HomeActivity with "theme_change", which reopens this screen.
 */
public class SettingsFragment extends AHBOFragment {

    public SettingsFragment(TabLayout tabLayout) {
        super(tabLayout);
    }

    /**
     * The factory returns the base type but builds the same fragment as the constructor, with the
     * same tab layout.
     */
    public static AHBFragment newInstance(TabLayout tabLayout) {
        return new SettingsFragment(tabLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        // The toolbar becomes the hosting activity's action bar, and the title is set on it after
        // that.
        getAct().setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.settings);
        view.findViewById(R.id.settings_backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getAct().getSupportFragmentManager().beginTransaction();
                // A new main account screen is built on each tap, reusing this fragment's tab
                // layout.
                transaction.replace(R.id.account_frame, new MainAccountFragment(tabLayout));
                transaction.commit();
                getCont().getBottomNavigationView().setVisibility(View.VISIBLE);
            }
        });

        final String themeKey = getString(R.string.theme_setting);
        // The integer resource default_theme applies until the user picks a theme.
        int theme = PreferenceManager.getDefaultSharedPreferences(getCont()).getInt(themeKey, getResources().getInteger(R.integer.default_theme));
        RadioGroup themeGroup = view.findViewById(R.id.settings_theme);
        // Any stored value other than 2 shows dark as checked. For example, the saved value 1
        // selects the dark button.
        themeGroup.check(theme == 2 ? R.id.settings_theme_light : R.id.settings_theme_dark);
        // The listener is attached after check, so setting the initial button does not trigger a
        // restart.
        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean light = checkedId == R.id.settings_theme_light;
                // The choice is saved before the mode switch and the restart, so the new screen
                // reads the new value.
                PreferenceManager.getDefaultSharedPreferences(getCont()).edit().putInt(themeKey, light ? 2 : 1).apply();
                // This screen closes in its own mode; the restarted one opens in the new mode, so
                // neither is recreated.
                getCont().getDelegate().setLocalNightMode(AppCompatDelegate.getDefaultNightMode());
                // This sets the process-wide default mode that new activities pick up.
                AppCompatDelegate.setDefaultNightMode(light ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
                restartHome();
            }
        });

        final PrimePreference primePreference = new PrimePreference(getCont().getApplicationContext());
        // The spinner position indexes this array, so its order must match the spinner's entries.
        final String[] codes = getResources().getStringArray(R.array.language_codes);
        Spinner language = view.findViewById(R.id.settings_language);
        // indexOf returns -1 when the saved code isn't in the array, and the clamp then selects
        // the first entry. For example, a stored code missing from the list shows position 0.
        language.setSelection(Math.max(0, Arrays.asList(codes).indexOf(primePreference.getLanguageCode())), false);
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // A spinner can report its current selection once laid out, and this equality
                // check keeps that report from saving and restarting again.
                if (!codes[position].equals(primePreference.getLanguageCode())) {
                    primePreference.setLanguageCode(codes[position]);
                    Const.updateResourcesLegacy(getCont().getApplicationContext(), codes[position]);
                    restartHome();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView fingerprintMessage = view.findViewById(R.id.settings_fingerprint_message);
        view.findViewById(R.id.settings_fingerprint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new check object is made per tap, and getErrorType is read only after
                // canFingerprintFeasible has run, so the message reflects this tap's check.
                CheckFingerprintFeasible check = new CheckFingerprintFeasible(getCont());
                check.canFingerprintFeasible();
                fingerprintMessage.setText(check.getErrorType());
            }
        });
        return view;
    }

    private void restartHome() {
        Intent intent = new Intent(getCont(), HomeActivity.class);
        intent.putExtra("theme_change", true);
        startActivity(intent);
        // Finishing the current activity keeps the old home screen from staying under the
        // restarted one.
        getCont().finish();
    }
}
