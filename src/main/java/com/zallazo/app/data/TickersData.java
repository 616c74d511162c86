/*
 * Models one market ticker read from JSON and keeps a static, process-wide list of tickers that
 * every static lookup here reads. setCache merges a fresh list into that list, sorts it by pk and
 * flags favourites from stored preferences. addToFavList and removeFromFavList then flip single
 * flags, and getPairOf selects all tickers, the favourites, those matching a currency key, or one
 * ticker by pk. The price getters turn the stored strings into plain decimal text, and getChange
 * together with the comparator classes orders tickers for display. Parcel writing and reading must
 * keep the same field order.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zallazo.app.data.pref.PrimePreference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class TickersData implements Parcelable {

    @Expose
    @SerializedName("pk")
    private Integer pk;
    @Expose
    @SerializedName("pair")
    private String pair;
    @Expose
    @SerializedName("last")
    private String last;
    @Expose
    @SerializedName("high")
    private String high;
    @Expose
    @SerializedName("low")
    private String low;
    @Expose
    @SerializedName("volume")
    private String volume;
    @Expose
    @SerializedName("first")
    private String first;

    /**
     * Shared by every static method here. setCache replaces it with the caller's list, so until
     * the first setCache call it is empty and every lookup finds nothing.
     */
    private static List<TickersData> cache = new ArrayList<>();

    PrimePreference preference;

    /**
     * Not bound to JSON and not written to a Parcel. It is set from the stored favourites in
     * setCache, or by addToFavList and removeFromFavList.
     */
    private boolean isFavorite;

    public static List<TickersData> getCache() {
        return cache;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    /**
     * Keeps the given list as the cache without copying it, and sorts that same list in place by
     * pk. A ticker already cached takes the new values and stays in the list in place of the new
     * one, so the tabs' lists, built from the cache earlier, still hold what a live update
     * changes. It then flags every ticker whose pk, as a decimal string, is in the stored
     * favourites set. Flags are only set here, never cleared.
     */
    public static void setCache(List<TickersData> cache, PrimePreference preference) {

        for (int i = 0; i < cache.size(); i++) {
            TickersData fresh = cache.get(i);
            for (TickersData held : TickersData.cache) {
                // Every cached ticker must have a non-null pk here, since equals is called on the
                // cached side.
                if (held.pk.equals(fresh.pk)) {
                    held.first = fresh.first;
                    held.last = fresh.last;
                    held.high = fresh.high;
                    held.low = fresh.low;
                    held.volume = fresh.volume;
                    // Replacing the element at index i keeps the list size unchanged, so the outer
                    // index loop is not disturbed.
                    cache.set(i, held);
                }
            }
        }
        // This must come after the merge loop, which reads the previous list through this field.
        // From here on the parameter and the field are the same list, so the sort below also
        // orders the cache.
        TickersData.cache = cache;

        Collections.sort(cache, new SortByPK());


        // Favourites are stored as strings, so pk 42 matches only the entry "42".
        Set<String> mSetFav = preference.getFavSetPreference().getFav();

        for (int i = 0; i < cache.size(); i++) {

            TickersData tickersData = cache.get(i);

            for (String val : mSetFav) {

                if (val.equals(String.valueOf(tickersData.getPk()))) {
                    TickersData.cache.get(i).isFavorite = true;
                }
            }

        }

    }


    /**
     * Clears the flag on the first cached ticker with this pk and stops; no match changes nothing.
     * The stored favourites set is not touched, so the next setCache flags the ticker again if its
     * pk is still stored there.
     */
    public static void removeFromFavList(Integer id) {

        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).getPk().equals(id)) {
                cache.get(i).isFavorite = false;
                break;
            }
        }

    }


    /**
     * Sets the flag on the first cached ticker with this pk. Like removeFromFavList, it changes
     * only the in-memory flag.
     */
    public static void addToFavList(Integer id) {

        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).getPk().equals(id)) {
                cache.get(i).isFavorite = true;
                break;
            }
        }

    }


    public static List<TickersData> getPairOf(String pair) {

        List<TickersData> data = new ArrayList<>();
        // Upper-casing both the key and each pair makes the matching case-insensitive.
        String key = pair.toUpperCase();
        // Returns the cache list itself, not a copy, so changes to the result change the cache.
        // The other keys return a new list.
        if (key.equals("ALL")) return cache;

        if (key.equals("FAV")) {

            for (TickersData s : cache) {

                if (s.isFavorite) {
                    data.add(s);
                }


            }

        } else {

            for (TickersData s : cache) {

                String selected = s.getPair().toUpperCase();

                // A pair is kept when the key is its suffix or its prefix, and the else-if adds it
                // only once even when both hold. For example, key "xyz" keeps "ABCXYZ" and
                // "XYZABC" but not "AXYZB".
                if (selected.endsWith(key)) {

                    data.add(s);

                } else if (selected.startsWith(key)) {

                    data.add(s);
                }


            }

        }

        return data;

    }


    /**
     * Compares the unboxed pk with the argument and returns the first cached ticker that matches,
     * or null when none does.
     */
    public static TickersData getPairOf(int pk) {


        for (TickersData tickersData : cache) {

            if (tickersData.getPk() == pk) return tickersData;

        }

        return null;
    }


    public static final Creator<TickersData> CREATOR = new Creator<TickersData>() {
        @Override
        public TickersData createFromParcel(Parcel source) {
            return new TickersData(source);
        }

        @Override
        public TickersData[] newArray(int size) {
            return new TickersData[size];
        }
    };


    /**
     * Reads the seven JSON fields in the same order writeToParcel writes them. isFavorite comes
     * back false and preference null.
     */
    protected TickersData(Parcel in) {
        this.pk = (Integer) in.readValue(Integer.class.getClassLoader());
        this.pair = (String) in.readValue(String.class.getClassLoader());
        this.last = (String) in.readValue(String.class.getClassLoader());
        this.high = (String) in.readValue(String.class.getClassLoader());
        this.low = (String) in.readValue(String.class.getClassLoader());
        this.volume = (String) in.readValue(String.class.getClassLoader());
        this.first = (String) in.readValue(String.class.getClassLoader());
    }


    public TickersData() {
    }


    /**
     * Computes the percentage move from first to last, scaled to two decimals with half-up
     * rounding. For example, first 200 and last 210 give (210 − 200) × 100 / 200 = 5.00.
     */
    public BigDecimal getChange(){

        BigDecimal one = new BigDecimal(first);

        // A last value that cannot be parsed, or a first of zero (division by zero), ends in the
        // catch and yields zero.
        try {

            BigDecimal two = new BigDecimal(last);
            return two.subtract(one).multiply(BigDecimal.valueOf(100)).divide(one,2, RoundingMode.HALF_UP);

        }catch (Exception e){

            return BigDecimal.ZERO;

        }


    }


    public Integer getPk() {
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getPair() {
        return pair;
    }

    public void setPair(String pair) {
        this.pair = pair;
    }

    /**
     * Returns last in plain notation, so "1E+3" becomes "1000". Null or empty gives "0", and text
     * BigDecimal cannot parse is logged and gives "N.A.".
     */
    public String getLast() {

        try {

            if (last != null && !last.isEmpty()) {

                BigDecimal bigDecimal = new BigDecimal(last);
                return bigDecimal.toPlainString();

            } else {

                return "0";
            }

        } catch (Exception e) {
            Log.e("TickersData","Exception Number Format --> " + e.getMessage());
            return "N.A.";
        }

    }

    public void setLast(String last) {
        this.last = last;
    }

    /**
     * getHigh, getLow, getVolume and getFirst apply the same normalisation as getLast to their own
     * field.
     */
    public String getHigh() {
        try {

            if (high != null && !high.isEmpty()) {

                BigDecimal bigDecimal = new BigDecimal(high);
                return bigDecimal.toPlainString();

            } else {

                return "0";
            }

        } catch (Exception e) {
            Log.e("TickersData","Exception Number Format --> " + e.getMessage());
            return "N.A.";
        }

    }

    public void setHigh(String high) {
        this.high = high;
    }

    public String getLow() {
        try {

            if (low != null && !low.isEmpty()) {

                BigDecimal bigDecimal = new BigDecimal(low);
                return bigDecimal.toPlainString();

            } else {

                return "0";
            }

        } catch (Exception e) {
            Log.e("TickersData","Exception Number Format --> " + e.getMessage());
            return "N.A.";
        }
    }

    public void setLow(String low) {
        this.low = low;
    }

    public String getVolume() {
        try {

            if (volume != null && !volume.isEmpty()) {

                BigDecimal bigDecimal = new BigDecimal(volume);
                return bigDecimal.toPlainString();

            } else {

                return "0";
            }

        } catch (Exception e) {
            Log.e("TickersData","Exception Number Format --> " + e.getMessage());
            return "N.A.";
        }
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getFirst() {
        try {
            if (first != null && !first.isEmpty()) {

                BigDecimal bigDecimal = new BigDecimal(first);
                return bigDecimal.toPlainString();

            } else {

                return "0";
            }

        } catch (Exception e) {
            Log.e("TickersData","Exception Number Format --> " + e.getMessage());
            return "N.A.";
        }
    }

    public void setFirst(String first) {
        this.first = first;
    }

    /**
     * Prints the raw stored strings rather than the normalised getter values, and leaves out pk.
     */
    @Override
    public String toString() {
        return "TickersData { " +
                "pair =" + pair +
                " last =" + last +
                " high =" + high +
                " low =" + low +
                " volume =" + volume +
                " first =" + first +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order. Changing one without the
     * other shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(this.pk);
        dest.writeValue(this.pair);
        dest.writeValue(this.last);
        dest.writeValue(this.high);
        dest.writeValue(this.low);
        dest.writeValue(this.volume);
        dest.writeValue(this.first);
    }


    public static class SortByPK implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {
            return o1.getPk().compareTo(o2.getPk());
        }
    }


    /**
     * SortByPair and SortByNameAcs give the same order: case-sensitive String.compareTo on pair.
     */
    public static class SortByPair implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {
            return o1.getPair().compareTo(o2.getPair());
        }
    }


    public static class SortByNameAcs implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {
            return o1.getPair().compareTo(o2.getPair());
        }
    }


    public static class SortByNameDec implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {
            return o2.getPair().compareTo(o1.getPair());
        }
    }



    /**
     * Compares the normalised last prices as numbers, so "9" sorts before "10", which string order
     * would reverse.
     */
    public static class SortByValueAcs implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {

            BigDecimal one = new BigDecimal(o1.getLast());
            BigDecimal two = new BigDecimal(o2.getLast());

            return one.compareTo(two);

        }
    }


    public static class SortByValueDec implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {

            BigDecimal one = new BigDecimal(o1.getLast());
            BigDecimal two = new BigDecimal(o2.getLast());

            return two.compareTo(one);

        }
    }



    /**
     * Orders by getChange, so tickers whose change falls back to zero sort together with a real
     * 0.00 change.
     */
    public static class SortByChangeAcs implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {


            return o1.getChange().compareTo(o2.getChange());

        }
    }


    public static class SortByChangeDec implements Comparator<TickersData> {
        @Override
        public int compare(TickersData o1, TickersData o2) {

            return o2.getChange().compareTo(o1.getChange());

        }
    }


}
