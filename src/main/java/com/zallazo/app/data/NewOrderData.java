/*
 * Holds one order record that Gson maps from JSON keys such as "unit_price" and "created_at". The
 * same object also carries the "non_field_errors" list and the "detail" string, so it can hold
 * either an order or error text. Prices, amounts, commission and sum stay as strings, so callers
 * do any numeric parsing. For Android, writeToParcel and the Parcel constructor move all twelve
 * fields in one fixed order, and CREATOR connects the two.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NewOrderData implements Parcelable {

    @SerializedName("pk")
    @Expose
    private Integer pk;
    @SerializedName("order_type")
    @Expose
    private String orderType;
    @SerializedName("amount")
    @Expose
    private String amount;
    @SerializedName("unit_price")
    @Expose
    private String unitPrice;
    @SerializedName("currency_pair")
    @Expose
    private String currencyPair;
    @SerializedName("commision")
    @Expose
    private String commision;
    @SerializedName("sum")
    @Expose
    private String sum;
    @SerializedName("closed_at")
    @Expose
    private String closedAt;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("is_partial")
    @Expose
    private Boolean isPartial;
    /**
     * Starts null, so a Gson result without this key leaves it null; only the Parcel constructor
     * puts a list here on its own.
     */
    @SerializedName("non_field_errors")
    @Expose
    private List<String> nonFieldErrors = null;
    @SerializedName("detail")
    @Expose
    private String detail;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering or adding a
     * field on one side only shifts every later value and breaks the casts. readValue restores
     * nulls written by writeValue, so the boxed Integer and Boolean may come back null.
     */
    protected NewOrderData(Parcel in) {
        pk = (Integer) in.readValue(Integer.class.getClassLoader());
        orderType = (String) in.readValue(String.class.getClassLoader());
        amount = (String) in.readValue(String.class.getClassLoader());
        unitPrice = (String) in.readValue(String.class.getClassLoader());
        currencyPair = (String) in.readValue(String.class.getClassLoader());
        commision = (String) in.readValue(String.class.getClassLoader());
        sum = (String) in.readValue(String.class.getClassLoader());
        closedAt = (String) in.readValue(String.class.getClassLoader());
        createdAt = (String) in.readValue(String.class.getClassLoader());
        isPartial = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // readList fills a list it is given and cannot replace this field, so a fresh ArrayList is
        // created first and the field is non-null after unparcelling.
        nonFieldErrors = new ArrayList<>();
        in.readList(nonFieldErrors, String.class.getClassLoader());
        detail = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Leaves every field null until setters or Gson fill it.
     */
    public NewOrderData() {

    }

    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel, and newArray to size
     * typed arrays.
     */
    public static final Creator<NewOrderData> CREATOR = new Creator<NewOrderData>() {
        @Override
        public NewOrderData createFromParcel(Parcel in) {
            return new NewOrderData(in);
        }

        @Override
        public NewOrderData[] newArray(int size) {
            return new NewOrderData[size];
        }
    };

    public Integer getPk() {
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public String getCommision() {
        return commision;
    }

    public void setCommision(String commision) {
        this.commision = commision;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public Object getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(String closedAt) {
        this.closedAt = closedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Boolean getIsPartial() {
        return isPartial;
    }

    public void setIsPartial(Boolean isPartial) {
        this.isPartial = isPartial;
    }

    public List<String> getNonFieldErrors() {
        return nonFieldErrors;
    }

    public void setNonFieldErrors(List<String> nonFieldErrors) {
        this.nonFieldErrors = nonFieldErrors;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Returns 0 because only plain values and a list are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the twelve fields in the order the Parcel constructor reads them. writeValue tags
     * each value with its type so nulls survive, and nonFieldErrors goes through writeList. The
     * flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(pk);
        dest.writeValue(orderType);
        dest.writeValue(amount);
        dest.writeValue(unitPrice);
        dest.writeValue(currencyPair);
        dest.writeValue(commision);
        dest.writeValue(sum);
        dest.writeValue(closedAt);
        dest.writeValue(createdAt);
        dest.writeValue(isPartial);
        dest.writeList(nonFieldErrors);
        dest.writeValue(detail);
    }
}
