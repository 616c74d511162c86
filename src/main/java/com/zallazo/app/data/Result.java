/*
 * Gson model for one trade in a pair's market history, which can also be passed between components
 * as a Parcelable. It reads the same JSON fields as the open-order model but keeps its own parcel
 * order, with volume and unitPrice before sum and pair. Getters expose the side, close time, unit
 * price and volume, while pk, createdAt, sum and pair are only carried.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One market trade of a pair; closed_at is in epoch seconds.
 */
public class Result implements Parcelable {

    @Expose
    @SerializedName("pk")
    private Integer pk;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("closed_at")
    private String closedAt;
    @Expose
    @SerializedName("order_type")
    private String orderType;
    /**
     * The JSON field "amount" lands in volume.
     */
    @Expose
    @SerializedName("amount")
    private String volume;
    @Expose
    @SerializedName("unit_price")
    private String unitPrice;
    @Expose
    @SerializedName("sum")
    private String sum;
    @Expose
    @SerializedName("currency_pair")
    private String pair;

    public final static Parcelable.Creator<Result> CREATOR = new Creator<Result>() {
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    public Result() {
    }

    /**
     * Arguments follow this class's parcel order, not the open-order constructor's. Since the
     * trailing ones are all strings, swapping calls between the two compiles but misplaces values.
     */
    public Result(int pk, String createdAt, String closedAt, String orderType, String volume, String unitPrice, String sum, String pair) {
        this.pk = pk;
        this.createdAt = createdAt;
        this.closedAt = closedAt;
        this.orderType = orderType;
        this.volume = volume;
        this.unitPrice = unitPrice;
        this.sum = sum;
        this.pair = pair;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Result(Parcel in) {
        // Type-tagged reads let null strings round-trip as null.
        this.pk = (Integer) in.readValue(Integer.class.getClassLoader());
        this.createdAt = (String) in.readValue(String.class.getClassLoader());
        this.closedAt = (String) in.readValue(String.class.getClassLoader());
        this.orderType = (String) in.readValue(String.class.getClassLoader());
        this.volume = (String) in.readValue(String.class.getClassLoader());
        this.unitPrice = (String) in.readValue(String.class.getClassLoader());
        this.sum = (String) in.readValue(String.class.getClassLoader());
        this.pair = (String) in.readValue(String.class.getClassLoader());
    }

    public String getSide() {
        return orderType;
    }

    /**
     * The raw string is returned, and converting it to a date is left to the caller.
     */
    public String getClosedAt() {
        return closedAt;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * The parcel constructor must read these values in this same sequence, so a new field has to
     * go into both at the same position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(pk);
        dest.writeValue(createdAt);
        dest.writeValue(closedAt);
        dest.writeValue(orderType);
        dest.writeValue(volume);
        dest.writeValue(unitPrice);
        dest.writeValue(sum);
        dest.writeValue(pair);
    }

    public int describeContents() {
        return 0;
    }
}
