/*
 * Lets home-screen adapters extend GenericAdapter with the same context and data list, adding
 * nothing of its own.
 */
package com.zallazo.app.home.support;

import android.content.Context;

import com.zallazo.app.support.GenericAdapter;

import java.util.List;

/**
 * GenericAdapter under the home screen's name.
 */
public abstract class HomeGenAdapter<T> extends GenericAdapter<T> {

    public HomeGenAdapter(Context context, List<T> dataList) {
        super(context, dataList);
    }
}
