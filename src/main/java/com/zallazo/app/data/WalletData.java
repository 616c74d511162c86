/*
 * Models one currency's wallet balance read from JSON, and adds static state shared across the
 * app: a list of wallets and three totals named btc, krb and uah. setCache stores the caller's
 * list without copying it, and the public field can also be assigned directly. setBKU sets all
 * three totals in one call. The totals and the list stay null until they are set, so their getters
 * return null before that. Instances travel through a Parcel in a single fixed field order, and
 * SortByCurrency orders wallets by currency abbreviation.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

public class WalletData implements Parcelable {

    /**
     * Stays null until setCache or a direct assignment. Callers receive the same list object that
     * was stored.
     */
    public static List<WalletData> cache;

    private static BigDecimal btc;
    private static BigDecimal krb;
    private static BigDecimal uah;

    @Expose
    @SerializedName("currency")
    private Currency currency;


    public static List<WalletData> getCache() {
        return cache;
    }

    public static void setCache(List<WalletData> cache) {
        WalletData.cache = cache;

    }

    /**
     * Replaces all three totals together. Passing null for one clears it.
     */
    public static void setBKU(BigDecimal btc,
                              BigDecimal krb,
                              BigDecimal uah) {
        WalletData.btc = btc;
        WalletData.krb = krb;
        WalletData.uah = uah;

    }

    public static BigDecimal getBtc() {
        return btc;
    }

    public static BigDecimal getKrb() {
        return krb;
    }

    public static BigDecimal getUah() {
        return uah;
    }

    /**
     * The four amounts are parsed into BigDecimal, while the in_krb, in_btc and in_grn values stay
     * as the reply's text.
     */
    @Expose
    @SerializedName("balance")
    private BigDecimal balance;
    @Expose
    @SerializedName("active_balance")
    private BigDecimal activeBalance;
    @Expose
    @SerializedName("in_orders")
    private BigDecimal inOrders;
    @Expose
    @SerializedName("in_auctions")
    private BigDecimal inAuctions;
    @Expose
    @SerializedName("in_krb")
    private String inKrb;
    @Expose
    @SerializedName("in_btc")
    private String inBtc;
    @Expose
    @SerializedName("in_grn")
    private String inGrn;

    public final static Parcelable.Creator<WalletData> CREATOR = new Parcelable.Creator<WalletData>() {


        @SuppressWarnings({
                "unchecked"
        })
        public WalletData createFromParcel(Parcel in) {
            return new WalletData(in);
        }

        public WalletData[] newArray(int size) {
            return (new WalletData[size]);
        }

    };

    /**
     * Reads the eight fields in the order writeToParcel writes them. The class loader given for
     * each read does not change the order.
     */
    protected WalletData(Parcel in) {

        this.currency = ((Currency) in.readValue((Currency.class.getClassLoader())));
        this.balance = ((BigDecimal) in.readValue((BigDecimal.class.getClassLoader())));
        this.activeBalance = ((BigDecimal) in.readValue((String.class.getClassLoader())));
        this.inOrders = ((BigDecimal) in.readValue((String.class.getClassLoader())));
        this.inAuctions = ((BigDecimal) in.readValue((String.class.getClassLoader())));
        this.inKrb = ((String) in.readValue((String.class.getClassLoader())));
        this.inBtc = ((String) in.readValue((String.class.getClassLoader())));
        this.inGrn = ((String) in.readValue((String.class.getClassLoader())));
    }

    public WalletData() {
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getActiveBalance() {
        return activeBalance;
    }

    public void setActiveBalance(BigDecimal activeBalance) {
        this.activeBalance = activeBalance;
    }

    public BigDecimal getInOrders() {
        return inOrders;
    }

    public void setInOrders(BigDecimal inOrders) {
        this.inOrders = inOrders;
    }

    public BigDecimal getInAuctions() {
        return inAuctions;
    }

    public void setInAuctions(BigDecimal inAuctions) {
        this.inAuctions = inAuctions;
    }

    public String getInKrb() {
        return inKrb;
    }

    public void setInKrb(String inKrb) {
        this.inKrb = inKrb;
    }

    public String getInBtc() {
        return inBtc;
    }

    public void setInBtc(String inBtc) {
        this.inBtc = inBtc;
    }

    public String getInGrn() {
        return inGrn;
    }

    public void setInGrn(String inGrn) {
        this.inGrn = inGrn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract with the Parcel constructor, so both must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(this.currency);
        dest.writeValue(this.balance);
        dest.writeValue(this.activeBalance);
        dest.writeValue(this.inOrders);
        dest.writeValue(this.inAuctions);
        dest.writeValue(this.inKrb);
        dest.writeValue(this.inBtc);
        dest.writeValue(this.inGrn);
    }


    /**
     * Uses case-sensitive String.compareTo on the abbreviation. Each wallet needs a currency with
     * an abbreviation for the comparison to run.
     */
    public static class SortByCurrency implements Comparator<WalletData> {
        @Override
        public int compare(WalletData o1, WalletData o2) {
            return o1.getCurrency().getAbbreviation().compareTo(o2.getCurrency().getAbbreviation());
        }
    }

}
