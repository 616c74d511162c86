/*
 * Holds one row of the My details list as three values fixed at construction. With no setters,
 * changing a row means building a new object.
 */
package com.zallazo.app.data;

/**
 * One row of My details: icon, heading and value.
 */
public class UserDetailsAdapterDataList {

    private int iconId;
    private String heading;
    private String data;

    public UserDetailsAdapterDataList(int iconId, String heading, String data) {
        this.iconId = iconId;
        this.heading = heading;
        this.data = data;
    }

    public int getIconId() {
        return iconId;
    }

    public String getHeading() {
        return heading;
    }

    public String getData() {
        return data;
    }
}
