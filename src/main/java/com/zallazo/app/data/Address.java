/*
 * Gson model that holds one deposit address string, read from the response's "address" field.
 */
package com.zallazo.app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A deposit address for one currency.
 */
public class Address {

    @Expose
    @SerializedName("address")
    private String address;

    public String getAddress() {
        return address;
    }
}
