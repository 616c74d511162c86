/*
 * Holds one record of five string fields (volume, unit_price, sum, side, pair), filled from JSON
 * by Gson through the SerializedName keys and passed between Android components as a Parcelable.
 * SortByUnityPrice orders records by unit price parsed as a decimal number.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Comparator;

public class Buying implements Parcelable {

    @SerializedName("volume")
    @Expose
    private String volume;
    @SerializedName("unit_price")
    @Expose
    private String unitPrice;
    @SerializedName("sum")
    @Expose
    private String sum;
    @SerializedName("side")
    @Expose
    private String side;
    @SerializedName("pair")
    @Expose
    private String pair;
    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor and allocate
     * typed arrays.
     */
    public final static Parcelable.Creator<Buying> CREATOR = new Creator<Buying>() {
        @SuppressWarnings({
                "unchecked"
        })
        public Buying createFromParcel(Parcel in) {
            return new Buying(in);
        }

        public Buying[] newArray(int size) {
            return (new Buying[size]);
        }
    };

    protected Buying(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them, and reordering either side
        // swaps values without error. readValue returns null for a null written by writeValue, so
        // absent fields survive the round trip.
        this.volume = ((String) in.readValue((String.class.getClassLoader())));
        this.unitPrice = ((String) in.readValue((String.class.getClassLoader())));
        this.sum = ((String) in.readValue((String.class.getClassLoader())));
        this.side = ((String) in.readValue((String.class.getClassLoader())));
        this.pair = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * No-argument constructor used when Gson creates the object before setting its fields.
     */
    public Buying() {
    }

    public Buying(String volume, String unitPrice, String sum, String side, String pair) {
        super();
        this.volume = volume;
        this.unitPrice = unitPrice;
        this.sum = sum;
        this.side = side;
        this.pair = pair;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getPair() {
        return pair;
    }

    public void setPair(String pair) {
        this.pair = pair;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(volume);
        dest.writeValue(unitPrice);
        dest.writeValue(sum);
        dest.writeValue(side);
        dest.writeValue(pair);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Sorts highest price first because b is compared with a, so 10 comes before 2.5. BigDecimal
     * compares numerically, so "10" ranks above "9.5" where a string comparison would not. A null
     * or non-numeric price throws.
     */
    public static class SortByUnityPrice implements Comparator<Buying> {
        public int compare(Buying a, Buying b) {
            BigDecimal first = new BigDecimal(b.getUnitPrice());
            BigDecimal last = new BigDecimal(a.getUnitPrice());
            return first.compareTo(last);
        }
    }

}
