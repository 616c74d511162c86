/*
 * Gson model for one open order that can also travel in an Intent or Bundle as a Parcelable. Gson
 * fills the fields by their JSON names, the eight-argument constructor builds an order by hand,
 * and CREATOR rebuilds one from a parcel through the protected constructor. Only some fields have
 * getters: closedAt and sum are carried but not exposed.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One open order of the user. created_at is in epoch seconds, so the strings sort by time.
 */
public class OpenOrderResultList implements Parcelable {

    @Expose
    @SerializedName("pk")
    private Integer pk;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("closed_at")
    private String closedAt;
    /**
     * The order type is read through getSide.
     */
    @Expose
    @SerializedName("order_type")
    private String orderType;
    @Expose
    @SerializedName("sum")
    private String sum;
    @Expose
    @SerializedName("currency_pair")
    private String pair;
    /**
     * The JSON field "amount" is stored as volume.
     */
    @Expose
    @SerializedName("amount")
    private String volume;
    @Expose
    @SerializedName("unit_price")
    private String unitPrice;

    /**
     * Parcelable requires this static field for the receiving side to rebuild orders from a
     * parcel.
     */
    public final static Parcelable.Creator<OpenOrderResultList> CREATOR = new Creator<OpenOrderResultList>() {
        public OpenOrderResultList createFromParcel(Parcel in) {
            return new OpenOrderResultList(in);
        }

        // The new array holds nulls until the framework fills it.
        public OpenOrderResultList[] newArray(int size) {
            return new OpenOrderResultList[size];
        }
    };

    public OpenOrderResultList() {
    }

    public OpenOrderResultList(int pk, String createdAt, String closedAt, String orderType, String sum, String pair, String volume, String unitPrice) {
        this.pk = pk;
        this.createdAt = createdAt;
        this.closedAt = closedAt;
        this.orderType = orderType;
        this.sum = sum;
        this.pair = pair;
        this.volume = volume;
        this.unitPrice = unitPrice;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected OpenOrderResultList(Parcel in) {
        // readValue and writeValue store a type tag with each value, so null fields survive the
        // round trip.
        this.pk = (Integer) in.readValue(Integer.class.getClassLoader());
        this.createdAt = (String) in.readValue(String.class.getClassLoader());
        this.closedAt = (String) in.readValue(String.class.getClassLoader());
        this.orderType = (String) in.readValue(String.class.getClassLoader());
        this.sum = (String) in.readValue(String.class.getClassLoader());
        this.pair = (String) in.readValue(String.class.getClassLoader());
        this.volume = (String) in.readValue(String.class.getClassLoader());
        this.unitPrice = (String) in.readValue(String.class.getClassLoader());
    }

    public Integer getPk() {
        return pk;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getPair() {
        return pair;
    }

    public String getSide() {
        return orderType;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * This write order defines the parcel layout. It differs from Result's order, so parcels of
     * the two types can't be read as each other.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(pk);
        dest.writeValue(createdAt);
        dest.writeValue(closedAt);
        dest.writeValue(orderType);
        dest.writeValue(sum);
        dest.writeValue(pair);
        dest.writeValue(volume);
        dest.writeValue(unitPrice);
    }

    /**
     * The object holds no file descriptors, so there are no special contents to report.
     */
    public int describeContents() {
        return 0;
    }
}
