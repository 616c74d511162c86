/*
 * Holds an order book as two lists that Gson maps from the "buying" and "selling" keys. Parcel
 * support writes buying then selling. The Parcel constructor reads them in that order into new
 * lists, so both lists exist after unparcelling.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderBookData implements Parcelable {

    @SerializedName("buying")
    @Expose
    private List<Buying> buying = null;
    @SerializedName("selling")
    @Expose
    private List<Selling> selling = null;

    /**
     * readList fills the list it is handed, so each list is created before it is read. Element
     * classes are resolved with the class loaders of Buying and Selling respectively.
     */
    protected OrderBookData(Parcel in) {
        buying = new ArrayList<>();
        in.readList(buying, Buying.class.getClassLoader());
        selling = new ArrayList<>();
        in.readList(selling, Selling.class.getClassLoader());
    }

    public OrderBookData() {

    }

    public static final Creator<OrderBookData> CREATOR = new Creator<OrderBookData>() {
        @Override
        public OrderBookData createFromParcel(Parcel in) {
            return new OrderBookData(in);
        }

        @Override
        public OrderBookData[] newArray(int size) {
            return new OrderBookData[size];
        }
    };

    public List<Buying> getBuying() {
        return buying;
    }

    public void setBuying(List<Buying> buying) {
        this.buying = buying;
    }

    public List<Selling> getSelling() {
        return selling;
    }

    public void setSelling(List<Selling> selling) {
        this.selling = selling;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(buying);
        dest.writeList(selling);
    }
}
