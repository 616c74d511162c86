/*
 * Holds one decoded news feed, with Gson filling the exposed fields from the title, description
 * and items keys, plus a single static slot shared by the whole process.
 */
package com.zallazo.app.home.fragments.info.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The news feed. The static cache holds the last feed received, or null.
 */
public class News {

    /**
     * Replaced by setCache and read back unchanged by getCache; null until something is set.
     */
    private static News cache;

    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("items")
    private List<Item> items;

    public static News getCache() {
        return cache;
    }

    public static void setCache(News cache) {
        News.cache = cache;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Item> getItems() {
        return items;
    }
}
