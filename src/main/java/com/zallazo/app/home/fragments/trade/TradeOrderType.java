/*
 * Holds the views of a trade order form and switches its confirm button between buy and sell
 * wording and colour.
 */
package com.zallazo.app.home.fragments.trade;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallazo.app.R;
import com.zallazo.app.data.pref.RQPreference;
import com.zallazo.app.home.support.HomeBaseFragment;

public class TradeOrderType extends HomeBaseFragment {

    RQPreference preference;

    Button to25, to50, to75, to100, toDone;
    EditText toTotal;
    TextView toAvbl;


    public void updateLoDone(int type){
        // The null and attached checks make calls made before the button is bound, or after its
        // view leaves the window, do nothing.
        if(toDone != null && toDone.isAttachedToWindow()){
            // type 0 shows the buy button, anything else the sell button
            if(type == 0){
                toDone.setText(getString(R.string.buy));
                toDone.setBackgroundColor(getResources().getColor(R.color.colorBuyBack));
            }else {
                toDone.setText(getString(R.string.sell));
                toDone.setBackgroundColor(getResources().getColor(R.color.colorSellBack));
            }
        }
    }

}
