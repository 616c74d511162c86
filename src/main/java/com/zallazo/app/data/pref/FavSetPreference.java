/*
 * Keeps the user's favourite ticker IDs as a string set in a private SharedPreferences file and
 * mirrors each change into the in-memory favourites list in TickersData. Each add or remove reads
 * the stored set through getFav, edits it, writes it back synchronously, and then updates
 * TickersData.
 */
package com.zallazo.app.data.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zallazo.app.R;
import com.zallazo.app.data.TickersData;

import java.util.HashSet;

public class FavSetPreference {

    Context mContext;
    SharedPreferences myFavPref;

    public FavSetPreference(Context context) {
        mContext = context;
        myFavPref = mContext.getSharedPreferences(mContext.getString(R.string.fav_file_name),
                Context.MODE_PRIVATE);
    }

    public void setFav(Integer tickerID) {
        // getFav returns the stored set, or a new empty set when the key is absent, so the first
        // favourite starts from an empty set.
        HashSet<String> myFavSet = getFav();

        Log.e("PREFAAAAAA", "  " + myFavSet + " BBBBBB " + tickerID + " " + myFavSet);
        myFavSet.add(String.valueOf(tickerID));
        Log.e("PREFAAAAAA", "  " + myFavSet + " CCCCCCCCCc " + tickerID + " " + myFavSet);
        SharedPreferences.Editor prefsEditor = myFavPref.edit();

        // clear() drops every key in this file before the set is written back, so the file ends up
        // holding only the favourites set; commit() finishes writing before TickersData is
        // updated.
        prefsEditor.clear();
        prefsEditor.putStringSet(mContext.getString(R.string.user_fav_list), myFavSet);
        prefsEditor.commit();
        TickersData.addToFavList(tickerID);
    }

    public void removeFav(Integer tickerID) {
        HashSet<String> myFavSet = getFav();

        Log.e("PREFAAAAAA", "  " + myFavSet + "AAAAAAA" + tickerID + " " + myFavSet);
        myFavSet.remove(String.valueOf(tickerID));
        Log.e("PREFAAAAAA", "  " + myFavSet + (myFavSet.remove(tickerID)) + "AAAAAAA" + tickerID + " " + myFavSet);

        SharedPreferences.Editor prefsEditor = myFavPref.edit();

        prefsEditor.clear();
        prefsEditor.putStringSet(mContext.getString(R.string.user_fav_list), myFavSet);
        prefsEditor.commit();
        TickersData.removeFromFavList(tickerID);
    }

    public HashSet<String> getFav() {
        return (HashSet<String>) myFavPref.getStringSet(mContext.getString(R.string.user_fav_list), new HashSet<String>());
    }


}
