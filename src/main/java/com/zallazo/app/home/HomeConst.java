/*
 * Tab indices for the home screen; INFO_POS shares 0 with BEGINNING, and ENDING marks the last
 * index, 4.
 */
package com.zallazo.app.home;

public class HomeConst {


    public static final int BEGINNING = 0;
    public static final int MARKET_POS = 1;
    public static final int TRADE_POS = 2;
    public static final int ORDER_POS = 3;
    public static final int WALLET_POS = 4;

    public static final int INFO_POS = 0;

    public static final int ENDING = 4;


}
