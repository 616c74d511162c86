/*
 * Saves and loads chat data as JSON in a private SharedPreferences file named my_chat_history,
 * using Gson in both directions. getChats and setChats round-trip a MessageCache under one key.
 * saveLast and retrieveLast do the same for a single string under another key, and clearAll
 * empties the whole file.
 */
package com.zallazo.app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class GsonPreference {
    private SharedPreferences sharedPrefs;
    private Context mContext;

    public GsonPreference(Context mContext) {
        this.mContext = mContext;
        // Every instance opened on this file name shares one store, so separate GsonPreference
        // objects see each other's writes.
        this.sharedPrefs = mContext.getSharedPreferences("my_chat_history", Context.MODE_PRIVATE);
    }

    public MessageCache getChats() {
        Gson gson = new Gson();
        String response = sharedPrefs.getString("myChats", "");
        MessageCache myChats;
        try {
            // A missing key yields the empty default, which Gson parses to null. A malformed value
            // throws, and the catch also turns that into null, so callers get null in both cases.
            myChats = gson.fromJson(response, MessageCache.class);
        } catch (Exception e) {
            return null;
        }
        if (myChats == null) {
            return null;
        } else {
            return myChats;
        }
    }

    public void setChats(MessageCache myChats) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(myChats);
        prefsEditor.putString("myChats", json);
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // getChats that follows already sees this value.
        prefsEditor.apply();
    }

    public void saveLast(String s) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        Gson gson = new Gson();
        // The value is stored as a JSON string literal, quotes included, so it has to be read back
        // through Gson as retrieveLast does.
        String json = gson.toJson(s);
        prefsEditor.putString("lastItemKey", json);
        prefsEditor.apply();
    }

    public String retrieveLast(String s) {
        Gson gson = new Gson();
        String response = sharedPrefs.getString("lastItemKey", "");
        String cacheLastItem;
        try {
            cacheLastItem = gson.fromJson(response, String.class);
        } catch (Exception e) {
            return null;
        }
        if (cacheLastItem == null) {
            return null;
        } else {
            return cacheLastItem;
        }
    }

    public void clearAll() {
        sharedPrefs.edit().clear().apply();
    }
}
