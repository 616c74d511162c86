/*
 * Empty subclass of HomeBaseFragment that declares no members of its own.
 */
package com.zallazo.app.home.fragments.account.support;

import com.zallazo.app.home.support.HomeBaseFragment;

public class AHBFragment extends HomeBaseFragment {
}
