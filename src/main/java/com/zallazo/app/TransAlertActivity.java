/*
 * Finishes every activity in the task and opens LoginActivity when started with the role extra
 * equal to R.string.logout; without that extra, onCreate does nothing more.
 */
package com.zallazo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;

import com.zallazo.app.security.LoginActivity;

public class TransAlertActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(getString(R.string.role)) &&
                getIntent().getIntExtra(getString(R.string.role), -1) == R.string.logout) {
            // The task is cleared before the login screen starts, so pressing back there cannot
            // return to the old screens.
            finishAffinity();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void showDialogForUpdate() {
        new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.BaseAppTheme));


    }
}
