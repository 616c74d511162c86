/*
 * Holds display values for one order row: a pair label, price, amount, a time label and an open
 * flag, all plain strings except the flag. The constructor is private, so instances come from the
 * two static builders. Each builder returns a new list of fixed literal rows; in one every row is
 * open, in the other every row is closed. There is no Gson mapping, parsing or Parcel support, so
 * the values are shown exactly as written.
 */
package com.zallazo.app.data;

import java.util.ArrayList;

public class OrderData {

    private String pair;
    private String price;
    private String amount;
    private String time;
    private boolean isOpen;

    /**
     * Being private, this constructor is called only by getOpenFakeData and getClosedFakeData; the
     * public setters can still change any field afterwards.
     */
    private OrderData(String pair, String price, String amount, String time, boolean isOpen) {
        this.pair = pair;
        this.price = price;
        this.amount = amount;
        this.time = time;
        this.isOpen = isOpen;
    }

    public String getPair() {
        return pair;
    }

    public void setPair(String pair) {
        this.pair = pair;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * Builds a new twelve-row list on each call, so a caller can change the returned list without
     * affecting later calls. Every row has isOpen set to true. The time values are free text such
     * as "2 Jan 5:23 PM", not parsed dates, so they sort only as strings.
     */
    public static ArrayList<OrderData> getOpenFakeData () {
        ArrayList<OrderData> orderData = new ArrayList<>();
        orderData.add(new OrderData("ETH / UAH", "0.00098", "341.216", "2 Jan 5:23 PM", true));
        orderData.add(new OrderData("BTC / EOS", "0.01768", "212.217", "5 Mar 5:23 PM", true));
        orderData.add(new OrderData("XLM / BTC", "0.0699", "6543.567", "12 April 5:23 PM", true));
        orderData.add(new OrderData("BNB / USDT", "6965.08", "3223.89", "21 Oct 5:23 PM", true));

        orderData.add(new OrderData("BCC / ETC", "12.90", "9089.789", "6 Jan 5:23 PM", true));
        orderData.add(new OrderData("XRC / BNB", "0.03186", "7681.32", "6 Jan 5:23 PM", true));
        orderData.add(new OrderData("RPX / ETB", "0.01282", "8121.82", "6 Jan 5:23 PM", true));
        orderData.add(new OrderData("XRC / USDT", "0.12314", "9028.012", "6 Jan 5:23 PM", true));

        orderData.add(new OrderData("NEBL / TRIG", "0.18897", "3232.01", "6 Jan 5:23 PM", true));
        orderData.add(new OrderData("NPXS / EOS", "1.0046", "921.901", "6 Jan 5:23 PM", true));
        orderData.add(new OrderData("ADA / IOTA", "0.00114", "6237.82", "6 Jan 5:23 PM", true));
        orderData.add(new OrderData("SS / PP", "0.12125", "440.92", "6 Jan 5:23 PM", true));
        return orderData;
    }

    /**
     * Follows the same pattern with thirteen rows, all with isOpen false. Several pair labels and
     * prices repeat rows of the open list while the amounts and times differ, for example "ADA /
     * IOTA" at "0.00114" appears in both lists.
     */
    public static ArrayList<OrderData> getClosedFakeData () {
        ArrayList<OrderData> orderData = new ArrayList<>();
        orderData.add(new OrderData("ADA / IOTA", "0.00114", "2347.82", "1 Jan 5:23 PM", false));
        orderData.add(new OrderData("SS / PP", "0.12125", "8911.92", "4 Jan 5:23 PM", false));

        orderData.add(new OrderData("SUR / PRG", "0.12125", "8911.92", "4 Jan 5:23 PM", false));
        orderData.add(new OrderData("ETH / UAH", "0.00098", "3893.16", "24 Jan 5:23 PM", false));
        orderData.add(new OrderData("BTC / EOS", "0.01768", "2134.17", "21 April 5:23 PM", false));
        orderData.add(new OrderData("BNB / USDT", "6965.08", "332.9", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("BCC / ETC", "12.90", "978.9", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("XRC / BNB", "0.03186", "7623.12", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("XLM / BTC", "0.0699", "6321.67", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("RPX / ETB", "0.01282", "8121.32", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("XRC / USDT", "0.12314", "3232.12", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("NEBL / TRIG", "0.18897", "32.01", "6 Jan 5:23 PM", false));
        orderData.add(new OrderData("NPXS / EOS", "1.0046", "929.01", "6 Jan 5:23 PM", false));
        return orderData;
    }

}
