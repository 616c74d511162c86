/*
 * Holds one page of order history mapped by Gson: results plus the next and previous values. A
 * public static cache, reachable directly or through getCache and setCache, keeps one page shared
 * across the process. Parcel support writes next, previous, then results, and reads them back in
 * that order.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryData implements Parcelable {

    @SerializedName("results")
    @Expose
    private List<Result> results;
    @SerializedName("next")
    @Expose
    private String next;
    @SerializedName("previous")
    @Expose
    private String previous;

    /**
     * readList fills a list it is given, so results is set to a new ArrayList first and is
     * non-null after unparcelling. On the Gson path, by contrast, a missing "results" key leaves
     * the field null.
     */
    protected OrderHistoryData(Parcel in) {
        next = (String) in.readValue(String.class.getClassLoader());
        previous = (String) in.readValue(String.class.getClassLoader());
        results = new ArrayList<>();
        in.readList(results, Result.class.getClassLoader());
    }

    public static final Creator<OrderHistoryData> CREATOR = new Creator<OrderHistoryData>() {
        @Override
        public OrderHistoryData createFromParcel(Parcel in) {
            return new OrderHistoryData(in);
        }

        @Override
        public OrderHistoryData[] newArray(int size) {
            return new OrderHistoryData[size];
        }
    };

    /**
     * The field is public, so code can assign it directly as well as through setCache. Both routes
     * change the same single value, which stays null until first set.
     */
    public static OrderHistoryData cache;

    public static OrderHistoryData getCache() {
        return cache;
    }

    public static void setCache(OrderHistoryData newCache) {
        cache = newCache;
    }

    public OrderHistoryData(){

    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getPrevious() {
        return previous;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(next);
        dest.writeValue(previous);
        dest.writeList(results);
    }
}
