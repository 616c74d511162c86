/*
 * Holds one sell-side entry of the order book: volume, unit price, sum, side and pair, all strings
 * mapped by Gson. Besides the empty constructor Gson can use, a five-argument constructor fills
 * every field directly. Parcel support writes and reads the five values in the same order.
 * SortByUnityPrice orders entries by their numeric unit price.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Comparator;

public class Selling implements Parcelable {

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
     * The read order must mirror writeToParcel exactly, or each value lands in the wrong field.
     */
    protected Selling(Parcel in) {
        volume = (String) in.readValue(String.class.getClassLoader());
        unitPrice = (String) in.readValue(String.class.getClassLoader());
        sum = (String) in.readValue(String.class.getClassLoader());
        side = (String) in.readValue(String.class.getClassLoader());
        pair = (String) in.readValue(String.class.getClassLoader());
    }

    public Selling(){

    }

    /**
     * The arguments go in the order volume, price, sum, side, pair, and price is stored in
     * unitPrice. Swapping the two middle strings silently exchanges price and sum, since both are
     * plain strings.
     */
    public Selling (String volume, String price, String sum, String side, String pair) {
        this.volume = volume;
        unitPrice = price;
        this.sum = sum;
        this.side = side;
        this.pair = pair;
    }

    public static final Creator<Selling> CREATOR = new Creator<Selling>() {
        @Override
        public Selling createFromParcel(Parcel in) {
            return new Selling(in);
        }

        @Override
        public Selling[] newArray(int size) {
            return new Selling[size];
        }
    };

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(volume);
        dest.writeValue(unitPrice);
        dest.writeValue(sum);
        dest.writeValue(side);
        dest.writeValue(pair);
    }

    public static class SortByUnityPrice implements Comparator<Selling> {
        @Override
        public int compare(Selling a, Selling b) {
            // Parses both prices with BigDecimal so the order is numeric and ascending. For
            // example, "9" sorts before "10", which plain string order would reverse, and "0.5"
            // equals "0.50" because compareTo ignores scale. A null or non-numeric price makes
            // BigDecimal throw, which ends the sort.
            return new BigDecimal(a.getUnitPrice()).compareTo(new BigDecimal(b.getUnitPrice()));
        }
    }
}
