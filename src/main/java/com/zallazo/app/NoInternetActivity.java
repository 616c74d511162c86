/*
 * Screen shown when the app cannot reach the network or its server. The launching intent supplies
 * string resource ids for the description and the button label, and the button rechecks the
 * connection. A click shows a progress dialog and runs isConnected on a new thread. The result
 * goes back to the UI thread, which either starts StartUpActivity or shows a failure message.
 * isConnected first asks ConnectivityManager for an active network, then isInternetAvailable
 * resolves a host name within two seconds, with buttonId choosing the host.
 */
package com.zallazo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zallazo.app.support.Const;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NoInternetActivity extends AppCompatActivity {

    /**
     * Built from the runtime class's simple name, so it reads "NoInternetActivity" unless the
     * class is subclassed.
     */
    String TAG = getClass().getSimpleName();
    Button action;
    TextView desc;
    /**
     * Both hold string resource ids taken from the intent, with -1 meaning the extra was absent;
     * the lookup thread reads buttonId again later to pick its host.
     */
    int buttonId, descId;
    ProgressDialog progressDialog;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        toolbar = findViewById(R.id.no_toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();

        // Created once and reused by every click: checkThenRestart shows it and the UI-thread
        // callback dismisses it.
        progressDialog = Const.createProgressDialog(NoInternetActivity.this, getResources().getColor(R.color.colorPrimaryDeepDark), R.string.checking_connection, R.string.please_wait);

        try {

            // The extra keys are themselves string resources, so the sender must build its keys
            // with the same getString calls.
            descId = intent.getIntExtra(getString(R.string.desc), -1);
            buttonId = intent.getIntExtra(getString(R.string.button_type), -1);
            // Both extras are required; if either is missing, finishAffinity closes this activity
            // and those below it in the task instead of showing an empty screen.
            if (descId != -1 && buttonId != -1) {
                action = findViewById(R.id.reload);
                desc = findViewById(R.id.title_desc);
                // setText(int) treats the value as a resource id, so an id that is not a string
                // throws and ends up in the catch below.
                action.setText(buttonId);
                desc.setText(descId);
                // The reload label marks the no-network case; any other label is treated as a
                // server failure, and each branch passes its own failure message.
                if (buttonId == R.string.reload) {

                    action.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            checkThenRestart(R.string.no_internet_connection);
                        }
                    });
                }
                else {
                    action.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            checkThenRestart(R.string.unable_to_connect_server);
                        }
                    });
                }
            } else {
                finishAffinity();
            }
        } catch (Exception e) {
            finishAffinity();
        }

    }

    /**
     * Shows the dialog while the check runs off the UI thread, since it can wait on a lookup. Then
     * restarts from StartUpActivity, or shows failMessage when there is no connection.
     */
    private void checkThenRestart(final int failMessage) {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so the lookup's blocking wait of up to two seconds
                // does not stall the UI.
                final boolean connected = isConnected();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!connected) {
                            Const.showCustomMess(NoInternetActivity.this, failMessage, false);

                        } else {
                            startActivity(new Intent(NoInternetActivity.this, StartUpActivity.class));
                        }
                        // Runs after either branch, so the dialog also closes when StartUpActivity
                        // is started; this activity itself stays open.
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true only when there is an active network that is connected or connecting and the
     * host lookup succeeds; any exception leaves status false. It can block for about two seconds,
     * so call it off the UI thread.
     */
    public boolean isConnected() {
        Log.e(TAG, "in isConnected() method");
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no default network, and the null
                // check comes first so isConnectedOrConnecting is never called on null.
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    status = isInternetAvailable();
                } else {
                    status = false;
                }
            } else {
                status = false;
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException " + e.getMessage());

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
        return status;
    }

    public boolean isInternetAvailable() {
        Log.e(TAG, "isInternetAvailable ");
        // Starts true and is cleared only when no address came back; every catch leaves
        // inetAddress null, so a timeout, an interrupt or a failed lookup all give false.
        boolean status = true;
        InetAddress inetAddress = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {

            // Resolve a host name in the background, giving up after two seconds
            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {

                @Override
                public InetAddress call() {
                    try {
                        // When the label is reload, a public name is resolved to test general
                        // internet access; otherwise the lookup targets the app's own server host.
                        if (buttonId == R.string.reload) {
                            return InetAddress.getByName("google.com");
                        } else {
                            return InetAddress.getByName("service-host.example");
                        }
                    } catch (UnknownHostException e) {
                        Log.e(TAG, "isInternetAvailable UnknownHostException " + e.getMessage());
                        // Returning null instead of throwing lets future.get hand back null, which
                        // gives false below.
                        return null;
                    }
                }
            });
            // Blocks the calling thread for up to 2000 ms. A timeout throws, so inetAddress stays
            // null and the result is false; the lookup's thread is let go either way.
            inetAddress = future.get(2000, TimeUnit.MILLISECONDS);
            future.cancel(true);

        } catch (InterruptedException e) {
            Log.e(TAG, "isInternetAvailable InterruptedException " + e.getMessage());
        } catch (ExecutionException e) {
            Log.e(TAG, "isInternetAvailable ExecutionException " + e.getMessage());
        } catch (TimeoutException e) {
            Log.e(TAG, "isInternetAvailable TimeoutException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "isInternetAvailable Exception " + e.getMessage());
        } finally {
            // Each call creates its own executor, so it is shut down here on every path, including
            // after exceptions.
            executor.shutdownNow();
        }

        if (inetAddress == null || inetAddress.equals("")) {
            status = false;
        }

        return status;
    }


}
