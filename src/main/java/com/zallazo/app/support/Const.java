package com.zallazo.app.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zallazo.app.R;
import com.zallazo.app.data.UserDetailsData;
import com.zallazo.app.data.pref.SecurePreference;

import java.util.Locale;

/**
 * Helpers shared by the screens: time, session end, short messages, progress dialogs, bar colours
 * and the app language.
 */
public class Const {

    public static long getCurrentTimeInMilliseconds() {
        return System.currentTimeMillis();
    }

    /**
     * Minutes to milliseconds: 10 gives 600000.
     */
    public static long changeToMill(int minutes) {
        return minutes * 60000L;
    }

    /**
     * Ends the session: the stored token goes, so getUserTokenTime() is -1 afterwards, and the
     * cached user details are dropped.
     */
    public static void logOut(Context context) {
        new SecurePreference(context).removeUserToken();
        UserDetailsData.setCacheData(null);
    }

    public static void showCustomMess(Context context, int messageId, boolean success) {
        showCustomMess(context, context.getString(messageId), success);
    }

    /**
     * A short message on the success or the failure colour.
     */
    public static void showCustomMess(Context context, String message, boolean success) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(32, 24, 32, 24);
        text.setBackgroundColor(context.getResources().getColor(success ? R.color.colorIncrease : R.color.colorDecrease));
        Toast toast = new Toast(context);
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 160);
        toast.show();
    }

    public static ProgressDialog createProgressDialog(Context context, int color, int titleId, int messageId) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(titleId);
        progressDialog.setMessage(context.getString(messageId));
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        return progressDialog;
    }

    /**
     * The bars take the primary colour after a load that worked and the failure colour after one
     * that did not. The toolbar may be null.
     */
    public static void changeBarColor(Context context, Toolbar toolbar, Window window, boolean ok) {
        int color = context.getResources().getColor(ok ? R.color.colorPrimary : R.color.colorDecrease);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
        window.setStatusBarColor(context.getResources().getColor(ok ? R.color.colorPrimaryDark : R.color.colorDecrease));
    }

    public static void updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
