package com.zallazo.app.home.fragments.info.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One news item: title, HTML body and the address of its picture.
 */
public class Item {

    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("content_html")
    private String contentHtml;
    @Expose
    @SerializedName("image")
    private String image;

    public String getTitle() {
        return title;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public String getImage() {
        return image;
    }
}
