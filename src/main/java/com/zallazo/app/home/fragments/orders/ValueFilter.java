/*
 * Base type for the order adapters' filters; it adds nothing to Filter.
 */
package com.zallazo.app.home.fragments.orders;

import android.widget.Filter;

public abstract class ValueFilter extends Filter {
}
