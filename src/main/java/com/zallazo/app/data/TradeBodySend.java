/*
 * Holds the values of one trade request, all kept as strings, set once in the constructor and only
 * read afterwards through the getters.
 */
package com.zallazo.app.data;

public class TradeBodySend {


    private String amount;
    private String unit_price;
    private String currency_pair;
    private String sum;
    private String type;

    public TradeBodySend(String amount, String unit_price, String currency_pair, String sum, String type) {
        this.amount = amount;
        this.unit_price = unit_price;
        this.currency_pair = currency_pair;
        this.sum = sum;
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public String getUnit_price() {
        return unit_price;
    }

    public String getCurrency_pair() {
        return currency_pair;
    }

    public String getSum() {
        return sum;
    }

    public String getType() {
        return type;
    }

    /**
     * The text leaves out sum, so it shows four of the five values.
     */
    @Override
    public String toString() {
        return "TradeBodySend { " +
                "amount " + amount +
                " unit_price " + unit_price +
                " currency_pair " + currency_pair +
                " type " + type + "}";
    }
}
