/*
 * Picks the first screen for each launch and then closes itself. The network check comes first and
 * the stored token second. Only when both pass does it mark start-up done on the secure
 * preference, start the token check service and forward the launch extras to the home screen.
 */
package com.zallazo.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.security.LoginActivity;
import com.zallazo.app.services.CheckTokenService;

/**
 * The launcher. It routes to NoInternetActivity without a network, to LoginActivity without a
 * stored token, and otherwise starts CheckTokenService and opens HomeActivity with this intent's
 * extras.
 */
public class StartUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurePreference secure = new SecurePreference(getApplicationContext());
        Intent next;
        if (!isConnected()) {
            next = new Intent(this, NoInternetActivity.class);
            // Both values are resource ids rather than text, and both keys are read from string
            // resources, so a receiver has to resolve the keys the same way.
            next.putExtra(getString(R.string.desc), R.string.no_internet_connection);
            next.putExtra(getString(R.string.button_type), R.string.reload);
        } else if (secure.getUserToken() == null) {
            next = new Intent(this, LoginActivity.class);
        } else {
            secure.setStartDone(true);
            startService(new Intent(this, CheckTokenService.class));
            next = new Intent(this, HomeActivity.class);
            // A launch intent without extras returns null here, so putExtras only runs when a
            // bundle exists.
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
        }
        startActivity(next);
        // Finishing removes the launcher from the back stack, so back from the next screen does
        // not return here.
        finish();
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no active network, and either case counts
        // as offline.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so it takes the token or login
        // path instead of NoInternetActivity.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
