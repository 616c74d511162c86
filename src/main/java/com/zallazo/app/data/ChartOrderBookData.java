/*
 * Gson model for one chart candle, mapped by the JSON names given in @SerializedName.
 */
package com.zallazo.app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One candle: its start in epoch seconds and the prices as received.
 */
public class ChartOrderBookData {

    @Expose
    @SerializedName("time")
    private long time;
    /**
     * Prices stay strings, so parsing them is left to the caller, and a malformed value fails
     * there rather than during deserialisation.
     */
    @Expose
    @SerializedName("open")
    private String open;
    @Expose
    @SerializedName("high")
    private String high;
    @Expose
    @SerializedName("low")
    private String low;
    @Expose
    @SerializedName("close")
    private String close;

    public long getTime() {
        return time;
    }

    public String getOpen() {
        return open;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getClose() {
        return close;
    }
}
