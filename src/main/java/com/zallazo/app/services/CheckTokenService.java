/*
 * Runs as a started, unbound Android service that checks how old the stored login token is and
 * then refreshes session data. checkToken picks one of three paths from the token time: log out,
 * refresh the token first, or go straight to fetching user details and wallet balances. Each
 * network call retries itself from its response callback, for at most five calls. Successful
 * results set the static flags; calBKU then sums the wallet totals, and checkStatusAll stops the
 * service once all four flags are set. Logout works through a broadcast that the receiver
 * registered in onCreate catches, which may open a logout screen and then stops the service.
 */
package com.zallazo.app.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.zallazo.app.R;
import com.zallazo.app.TransAlertActivity;
import com.zallazo.app.data.TokenData;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.WalletData;
import com.zallazo.app.data.pref.SecurePreference;
import com.zallazo.app.rest.API;
import com.zallazo.app.support.Const;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckTokenService extends Service {
    private final String TAG = CheckTokenService.class.getSimpleName();
    /**
     * Assigned in onCreate and read by nearly every other method, so nothing here may run before
     * onCreate.
     */
    private SecurePreference secure;
    /**
     * Static, so these outlive a single service instance within the process. Each token check
     * resets them, so the 5-attempt caps count within one start.
     */
    static boolean walletS = false, userS = false, status = false;
    static int userSCount = 0, statusCount = 0, walletSCount = 0;

    /**
     * Catches the CheckLogInReceive broadcast that doLogout sends. It opens TransAlertActivity
     * with the logout role only when getStartDone is true. NEW_TASK is set because Android
     * requires it when an activity is started from a non-activity context.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            try {
                Log.e(TAG, "onComplete BroadcastReceiver");
                if (secure.getStartDone()) {
                    Intent intents = new Intent(ctxt, TransAlertActivity.class);
                    intents.putExtra(ctxt.getResources().getString(R.string.role), R.string.logout);
                    intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctxt.startActivity(intents);
                }
                // After this unregister, the direct onDestroy call below tries to unregister
                // again; onDestroy catches the resulting exception.
                unregisterReceiver(onComplete);
                stopSelf();
                onDestroy();
            } catch (Exception e) {
                Log.e(TAG, "onComplete Exception " + e.getMessage());
            }
        }
    };
    /**
     * One of the four flags checkStatusAll waits for, set only after the wallet totals are
     * computed; unlike the others it belongs to this instance, not the class.
     */
    boolean calBKU = false;

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate start");
        IntentFilter intentFilter = new IntentFilter();
        secure = new SecurePreference(this.getApplicationContext());
        intentFilter.addAction("com.zallazo.receivers.CheckLogInReceive");
        Log.e(TAG, "onCreate end");
        this.registerReceiver(onComplete, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand start " + flags + " " + startId);
        if (intent != null) {
            checkToken();
            Log.e(TAG, "onStartCommand end " + flags + " " + startId);
        }
        return START_NOT_STICKY;
    }

    private void checkToken() {
        // 1 sec=1000.0ms
        // 1 min= 60000.0ms
        // 1 hour= 3600000.0ms
        // 24 hour - 1ms = 86399999.0ms
        Log.e(TAG, "in checkToken() method");
        // calBKU is cleared as well, so a repeated start on the same instance waits for fresh
        // wallet totals before stopping.
        walletS = userS = status = calBKU = false;
        userSCount = statusCount = walletSCount = 0;
        long time = secure.getUserTokenTime();
        Log.e(TAG, "time11 " + time + " ");
        // A stored time of -1 goes straight to logout without any network call.
        if (time == -1) {
            doLogout();
        } else {
            // plus6 is the time plus 21,600,000 ms and plus24 is the time plus 86,399,999 ms. For
            // a stored time of 1,000,000: curr 5,000,000 fetches data with the current token, curr
            // 30,000,000 refreshes it, and curr 90,000,000 logs out.
            long plus6 = time + (3600000L * 6);
            long plus24 = time + (86399999L);
            long curr = Const.getCurrentTimeInMilliseconds();
            Log.e(TAG, "time " + time + " plus6 " + plus6 + " plus24 " + plus24);
            Log.e(TAG, "System " + System.currentTimeMillis() + " curr " + curr);

            Log.e(TAG, "curr >= plus6 " + (curr >= plus6));
            Log.e(TAG, "curr < plus24 " + (curr < plus24));

            if (curr >= plus6) {
                Log.e(TAG, "curr >= plus6 " + (curr >= plus6));
                if (curr < plus24) {
                    Log.e(TAG, "1212121 " + (!(curr >= plus24)));
                    refreshToken();
                } else {
                    Log.e(TAG, "logout" + (!(curr >= plus24)));
                    // Clears the all-ok preference before logging out when the token is a day old
                    // or more.
                    secure.setAllOk(false);
                    doLogout();
                }
            } else {
                // A token under six hours old is used as is, so status is set at once and both
                // fetches start together with the same token.
                status = true;
                getUserDetails(secure.getUserToken());
                getWalletData(secure.getUserToken());
            }
        }
    }

    private void doLogout() {
        Log.e(TAG, "in doLogout() method");
        // Const.logOut runs first, then the broadcast reaches onComplete, which may show the
        // logout screen and stops the service.
        Const.logOut(getApplicationContext());
        Intent intent = new Intent();
        intent.setAction("com.zallazo.receivers.CheckLogInReceive");
        sendBroadcast(intent);
    }

    private void refreshToken() {
        // The counter rises before each call, so the first call makes it 1 and the fifth makes it
        // 5; after that the check statusCount < 5 fails and no sixth call is made.
        statusCount++;
        Log.e(TAG, "in refreshToken() method");
        try {
            API.callType().refreshToken("application/x-www-form-urlencoded",
                    secure.getUserToken())
                    .enqueue(new Callback<TokenData>() {
                        @Override
                        public void onResponse(Call<TokenData> call, Response<TokenData> response) {
                            try {
                                Log.e(TAG, "Token Refreshed Status " + response.isSuccessful());
                                if (response.isSuccessful()) {
                                    try {
                                        String newToken = response.body().getToken();
                                        // A successful response with a null token leaves status
                                        // false, so the check at the end of this callback tries
                                        // again.
                                        if (newToken != null) {
                                            Log.e(TAG, "Token old replaced");
                                            secure.setUserToken(newToken);
                                            // status must be true before the fetches finish, or
                                            // checkStatusAll would never see all four flags set.
                                            status = true;
                                            getUserDetails(newToken);
                                            getWalletData(newToken);
                                            Log.e(TAG, "Token new stored");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Token Refreshed Error");
                                    }
                                } else {
                                    Log.e(TAG, "Token Refreshed Not sucessfull Error");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Token Refreshed Exception");
                            }
                            if (!status && statusCount < 5) {
                                refreshToken();
                            }
                        }

                        @Override
                        public void onFailure(Call<TokenData> call, Throwable t) {
                            // A transport failure is only logged; unlike an unsuccessful response,
                            // it starts no further attempt.
                            Log.e(TAG, "RefreshToken onFailure " + t.toString());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "RefreshToken Exception --> " + e.getMessage());
        }
    }

    private void getUserDetails(final String authToken) {
        // Counts calls the same way as refreshToken: at most five, with a retry only from
        // onResponse.
        userSCount++;
        Log.e(TAG, "in getUserDetails() method");
        try {
            // The token is sent with a "JWT " prefix in front of it.
            API.callType().userDetailsData("JWT " + authToken)
                    .enqueue(new Callback<UserDetailsData>() {
                        @Override
                        public void onResponse(Call<UserDetailsData> call, Response<UserDetailsData> response) {
                            try {
                                Log.e(TAG, "getUserDetails userS " + response.isSuccessful());
                                if (response.isSuccessful()) {
                                    // Stores the user details in UserDetailsData's shared cache,
                                    // where other code can read them after this service stops.
                                    UserDetailsData.setCacheData(response.body());
                                    userS = true;
                                    Log.e(TAG, "getUserDetails  okoko ");
                                    // calBKU does nothing until walletS is set; if the wallet
                                    // arrived first, this call sums the totals again and lets
                                    // checkStatusAll see userS.
                                    calBKU();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getUserDetails Something Wants Wrong " + e.getMessage());
                            }
                            // authToken is captured by the callback, so every retry reuses the
                            // token this chain started with.
                            if (!userS && userSCount < 5) {
                                getUserDetails(authToken);
                            }
                        }

                        @Override
                        public void onFailure(Call<UserDetailsData> call, Throwable t) {
                            Log.e(TAG, "getUserDetails onFailure " + t.toString());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, " getUserDetails Exception --> " + e.getMessage());
        }
    }

    private void getWalletData(String authToken) {
        walletSCount++;
        Log.e(TAG, "in getWalletData() method");
        try {
            API.callType().userBalance("JWT " + authToken)
                    .enqueue(new Callback<List<WalletData>>() {
                        @Override
                        public void onResponse(Call<List<WalletData>> call, Response<List<WalletData>> response) {
                            try {
                                Log.e(TAG, "getWalletData callWalletAPI() " + response.isSuccessful());
                                if (response.isSuccessful()) {
                                    // The wallet list is cached first, because calBKU reads and
                                    // sorts WalletData.getCache() rather than the response body.
                                    WalletData.setCache(response.body());
                                    walletS = true;
                                    Log.e(TAG, "getWalletData walletS " + response.isSuccessful());
                                    calBKU();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception --> getWalletData() 06 " + e.getMessage());
                            }
                            if (!walletS && walletSCount < 5) {
                                getWalletData(authToken);
                            }
                        }

                        @Override
                        public void onFailure(Call<List<WalletData>> call, Throwable t) {
                            Log.e(TAG, "getWalletData onFailure " + t.toString());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "getWalletData Exception --> " + e.getMessage());
        }
    }

    /**
     * Sums each currency's amount over all cached wallets with BigDecimal, so decimal values add
     * exactly. For example, two wallets with inKrb 1.5 and 2.25 give a KRB total of 3.75. An empty
     * cache leaves all three totals at zero. It can run once for each finished fetch; each run
     * starts from zero, so totals are never counted twice.
     */
    private void calBKU() {
        Log.e(TAG, "in calBKU () method");
        try {
            Log.e(TAG, "in calBKU () method try");
            if (walletS) {
                Log.e(TAG, "in calBKU userS && walletS");
                BigDecimal inKRB = new BigDecimal(BigInteger.ZERO),
                        inBTC = new BigDecimal(BigInteger.ZERO),
                        inGRC = new BigDecimal(BigInteger.ZERO);
                for (WalletData w : WalletData.getCache()) {
                    inKRB = inKRB.add(new BigDecimal(w.getInKrb()));
                    inBTC = inBTC.add(new BigDecimal(w.getInBtc()));
                    inGRC = inGRC.add(new BigDecimal(w.getInGrn()));
                }
                // setBKU takes the totals in the order BTC, KRB, GRC, which differs from the order
                // they are declared above.
                WalletData.setBKU(inBTC, inKRB, inGRC);
                // Sorts the cached list in place, after summing, so the order has no effect on the
                // totals.
                Collections.sort(WalletData.getCache(), new WalletData.SortByCurrency());
                Log.e(TAG, "Values " + inBTC + " " + inKRB + " " + inGRC);
                calBKU = true;
                checkStatusAll();
            }
            if (userS && walletS) {
                checkStatusAll();
            }
        } catch (Exception e) {
            Log.e(TAG, "in calBKU()Exception " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the service only when all four flags are true. For example, if the wallet response
     * comes first, calBKU sets its flag but userS is still false; when the user details arrive,
     * calBKU runs again and this check passes.
     */
    private void checkStatusAll() {
        try {

            // status is true once the token is known good: fresh enough, or refreshed.
            if (walletS && userS && status && calBKU) {
                // Calling onDestroy directly unregisters the receiver at once; when Android later
                // calls onDestroy itself, the second unregister fails and is caught there.
                stopSelf();
                onDestroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            Log.e(TAG, "unregisterReceiver onComplete ");
            unregisterReceiver(onComplete);
        } catch (Exception e) {
            Log.e(TAG, "Exception onDestroy " + e.getMessage());
        }
        Log.e(TAG, "Service01 onDestroy");
    }
}
