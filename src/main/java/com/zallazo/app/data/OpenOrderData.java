/*
 * Holds one page of open orders mapped by Gson: the results list plus the page's next and previous
 * values. A static cache slot lets callers share the last page stored, and getResults reorders
 * that list with SortByTime on each read. Parcel support writes next, previous, then results, and
 * the Parcel constructor reads them back in that order.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenOrderData implements Parcelable {

    @SerializedName("next")
    @Expose
    private String next;
    @SerializedName("previous")
    @Expose
    private String previous;
    @SerializedName("results")
    @Expose
    private List<OpenOrderResultList> results = null;

    /**
     * Belongs to the class, not to any instance, so every caller in the process sees the same
     * value. It is null until setCache is first called, and no locking guards reads or writes.
     */
    private static OpenOrderData cache;

    public static OpenOrderData getCache() {
        return cache;
    }

    public static void setCache(OpenOrderData cache) {
        OpenOrderData.cache = cache;
    }

    /**
     * results is created before readList because readList fills a list the caller supplies.
     * Element classes are resolved with the class loader of OpenOrderResultList.
     */
    protected OpenOrderData(Parcel in) {
        next = (String) in.readValue(String.class.getClassLoader());
        previous = (String) in.readValue(String.class.getClassLoader());
        results = new ArrayList<>();
        in.readList(results, OpenOrderResultList.class.getClassLoader());
    }

    public OpenOrderData() {

    }

    public static final Creator<OpenOrderData> CREATOR = new Creator<OpenOrderData>() {
        @Override
        public OpenOrderData createFromParcel(Parcel in) {
            return new OpenOrderData(in);
        }

        @Override
        public OpenOrderData[] newArray(int size) {
            return new OpenOrderData[size];
        }
    };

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

    public List<OpenOrderResultList> getResults() {
        // Sorts the stored list in place on every call, so the cache and earlier callers see the
        // new order too. Absent results stay null.
        if (results != null)
            Collections.sort(results, new SortByTime());
        return results;
    }

    public void setResults(List<OpenOrderResultList> results) {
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

    // Newest first
    public static class SortByTime implements Comparator<OpenOrderResultList> {
        @Override
        public int compare(OpenOrderResultList a, OpenOrderResultList b) {
            // Passing b first reverses the natural compareTo of the createdAt values, giving
            // descending order. A null createdAt on either side makes compare throw and ends the
            // sort.
            return b.getCreatedAt().compareTo(a.getCreatedAt());
        }
    }

}
