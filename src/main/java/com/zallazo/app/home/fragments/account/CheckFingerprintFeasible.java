/*
 * Decides whether fingerprint unlock can be offered on the running device and records a
 * user-facing message explaining the outcome. canFingerprintFeasible walks its checks in a fixed
 * order: system services present, scanner hardware, fingerprint permission, secure lock screen,
 * then at least one enrolled finger. It stops at the first check that fails, storing that message
 * and returning false; passing all of them stores the place-your-finger prompt and returns true.
 * getErrorType only reads that stored message, so it is meaningful only after
 * canFingerprintFeasible has run.
 */
package com.zallazo.app.home.fragments.account;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zallazo.app.R;
import com.zallazo.app.home.HomeActivity;

public class CheckFingerprintFeasible {
    private static final String TAG = "CheckFingerprint";
    private HomeActivity homeActivity;
    /**
     * Set by each run of canFingerprintFeasible except below API 23, where it keeps its previous
     * value, and it is null if no check has run yet.
     */
    private String errorType;

    CheckFingerprintFeasible(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public boolean canFingerprintFeasible() {
        // FingerprintManager exists only from API 23 (M), so older devices skip every check and
        // get false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) homeActivity.getSystemService(Context.FINGERPRINT_SERVICE);
            KeyguardManager keyguardManager = (KeyguardManager) homeActivity.getSystemService(Context.KEYGUARD_SERVICE);
            if (fingerprintManager != null && keyguardManager != null) {
                if (!fingerprintManager.isHardwareDetected()) {
                    Log.e(TAG, "Fingerprint Scanner not detected in Device");
                    errorType = homeActivity.getString(R.string.scanner_not_detected);
                } else if (ContextCompat.checkSelfPermission(homeActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, homeActivity.getString(R.string.permission_not_detected));
                    errorType = homeActivity.getString(R.string.permission_not_detected);
                } else if (!keyguardManager.isKeyguardSecure()) {
                    Log.e(TAG, "Add Lock to your Phone in Settings");
                    errorType = homeActivity.getString(R.string.add_lock_in_phone);
                } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Log.e(TAG, "You should add at least 1 Fingerprint to use this Feature");
                    errorType = homeActivity.getString(R.string.you_should_have_1_finger_registred);
                } else {
                    Log.e(TAG, "Place your Finger on Scanner to Access the App.");
                    errorType = homeActivity.getString(R.string.place_finger_on_scanner);
                    return true;
                }
            } else {
                Log.e(TAG, "Fingerprint Scanner not detected in Device");
                errorType = homeActivity.getString(R.string.scanner_not_detected);
            }
        }
        return false;
    }

    public String getErrorType() {
        return errorType;
    }
}
