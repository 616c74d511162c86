package com.zallazo.app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A fresh token from a refresh.
 */
public class TokenData {

    @Expose
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
