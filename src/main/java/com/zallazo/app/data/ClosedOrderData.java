/*
 * Holds one record of six string fields (closed_at, type, unit_price, volume, sum, pair), read
 * from JSON by Gson and passed between Android components as a Parcelable. A static list acts as a
 * process-wide cache shared by all callers and can be replaced whole through setCache. SortByTime
 * orders records by comparing their closedAt strings.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ClosedOrderData implements Parcelable {

    @SerializedName("closed_at")
    @Expose
    private String closedAt;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("unit_price")
    @Expose
    private String unitPrice;
    @SerializedName("volume")
    @Expose
    private String volume;
    @SerializedName("sum")
    @Expose
    private String sum;
    @SerializedName("pair")
    @Expose
    private String pair;
    /**
     * Static, so one list is shared by every caller for the life of the process. It starts empty
     * rather than null.
     */
    private static List<ClosedOrderData> cache = new ArrayList<>();
    public final static Parcelable.Creator<ClosedOrderData> CREATOR = new Creator<ClosedOrderData>() {


        @SuppressWarnings({
                "unchecked"
        })
        public ClosedOrderData createFromParcel(Parcel in) {
            return new ClosedOrderData(in);
        }

        public ClosedOrderData[] newArray(int size) {
            return (new ClosedOrderData[size]);
        }

    };

    /**
     * Sorts by closedAt in descending order.
     */
    public static class SortByTime implements Comparator<ClosedOrderData> {
        public int compare(ClosedOrderData a, ClosedOrderData b) {
            // This is a plain lexicographic comparison, so it follows time order only when all
            // values share one zero-padded, most-significant-first format. A null closedAt throws.
            String first = b.getClosedAt();
            String last = a.getClosedAt();
            return first.compareTo(last);
        }
    }

    public static List<ClosedOrderData> getCache() {
        // Returns the live list rather than a copy, so edits by callers change the cache itself.
        return cache;
    }

    public static void setCache(List<ClosedOrderData> cache) {
        // Keeps the given reference, so later edits to that list show up in the cache. Passing
        // null makes getCache return null.
        ClosedOrderData.cache = cache;
    }
    protected ClosedOrderData(Parcel in) {
        // Read order must match the write order in writeToParcel, field for field.
        this.closedAt = ((String) in.readValue((String.class.getClassLoader())));
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.unitPrice = ((String) in.readValue((String.class.getClassLoader())));
        this.volume = ((String) in.readValue((String.class.getClassLoader())));
        this.sum = ((String) in.readValue((String.class.getClassLoader())));
        this.pair = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * No-argument constructor used when Gson creates the object before setting its fields.
     */
    public ClosedOrderData() {
    }

    public String getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(String closedAt) {
        this.closedAt = closedAt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getPair() {
        return pair;
    }

    public void setPair(String pair) {
        this.pair = pair;
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(closedAt);
        dest.writeValue(type);
        dest.writeValue(unitPrice);
        dest.writeValue(volume);
        dest.writeValue(sum);
        dest.writeValue(pair);
    }

    public int describeContents() {
        return 0;
    }

}
