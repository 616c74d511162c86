package com.zallazo.app.home.support;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.support.OnBackPressed;
import com.zallazo.app.support.OnStopParent;

/**
 * Base of the home screen's fragments. Back and stop do nothing here: subclasses add their own
 * handling and call through super.
 */
public abstract class HomeBaseFragment extends Fragment implements OnBackPressed, OnStopParent {

    protected String TAG = getClass().getSimpleName();

    public HomeActivity getCont() {
        return (HomeActivity) getActivity();
    }

    public AppCompatActivity getAct() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onBackPressed(Fragment dataFragment) {
    }

    @Override
    public void onStopParent() {
    }

    @Override
    public void onStopParent(Fragment dataFragment) {
    }
}
