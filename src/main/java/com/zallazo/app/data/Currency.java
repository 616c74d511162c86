/*
 * Holds one record of eight string fields (id, abbreviation, system_name, io_fee,
 * is_auction_currency, is_market, precision, slug), read from JSON by Gson through the
 * SerializedName keys. It is passed between Android components as a Parcelable. Every value stays
 * a string, including the flag-like and numeric ones, so callers parse them where they need
 * another type. The protected Parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Currency implements Parcelable {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("abbreviation")
    @Expose
    private String abbreviation;
    @SerializedName("system_name")
    @Expose
    private String systemName;
    @SerializedName("io_fee")
    @Expose
    private String ioFee;
    /**
     * Kept exactly as received; no conversion to boolean happens here.
     */
    @SerializedName("is_auction_currency")
    @Expose
    private String isAuctionCurrency;
    @SerializedName("is_market")
    @Expose
    private String isMarket;
    /**
     * Also a string; any numeric use means parsing it at the call site.
     */
    @SerializedName("precision")
    @Expose
    private String precision;
    @SerializedName("slug")
    @Expose
    private String slug;
    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor and allocate
     * typed arrays.
     */
    public final static Parcelable.Creator<Currency> CREATOR = new Creator<Currency>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        public Currency[] newArray(int size) {
            return (new Currency[size]);
        }

    };

    protected Currency(Parcel in) {
        // Eight reads in the same order as the eight writes in writeToParcel. Changing one side
        // alone shifts every later field.
        this.id = ((String) in.readValue((String.class.getClassLoader())));
        this.abbreviation = ((String) in.readValue((String.class.getClassLoader())));
        this.systemName = ((String) in.readValue((String.class.getClassLoader())));
        this.ioFee = ((String) in.readValue((String.class.getClassLoader())));
        this.isAuctionCurrency = ((String) in.readValue((String.class.getClassLoader())));
        this.isMarket = ((String) in.readValue((String.class.getClassLoader())));
        this.precision = ((String) in.readValue((String.class.getClassLoader())));
        this.slug = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * No-argument constructor used when Gson creates the object before setting its fields.
     */
    public Currency() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getIoFee() {
        return ioFee;
    }

    public void setIoFee(String ioFee) {
        this.ioFee = ioFee;
    }

    public String getIsAuctionCurrency() {
        return isAuctionCurrency;
    }

    public void setIsAuctionCurrency(String isAuctionCurrency) {
        this.isAuctionCurrency = isAuctionCurrency;
    }

    public String getIsMarket() {
        return isMarket;
    }

    public void setIsMarket(String isMarket) {
        this.isMarket = isMarket;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * readValue can return these as null, because writeValue records a null as its own type tag.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(abbreviation);
        dest.writeValue(systemName);
        dest.writeValue(ioFee);
        dest.writeValue(isAuctionCurrency);
        dest.writeValue(isMarket);
        dest.writeValue(precision);
        dest.writeValue(slug);
    }

    public int describeContents() {
        return 0;
    }

}
