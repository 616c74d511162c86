/*
 * Gson model of the user profile, with each profile field a string mapped by its JSON name and
 * read-only once deserialised. The cache is a single static slot for the whole process. The setter
 * replaces it outright and the getter returns the stored object as is.
 */
package com.zallazo.app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user's profile. The static cache holds the last one received, or null.
 */
public class UserDetailsData {

    /**
     * Being static, it lasts across activities for as long as the process lives and is empty again
     * after the process restarts.
     */
    private static UserDetailsData cacheData;

    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("role")
    private String role;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("middle_name")
    private String middleName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("phone")
    private String phone;
    /**
     * The fee is kept as the raw string, and any parsing or formatting happens in the caller.
     */
    @Expose
    @SerializedName("fee")
    private String fee;

    public static UserDetailsData getCacheData() {
        return cacheData;
    }

    public static void setCacheData(UserDetailsData cacheData) {
        UserDetailsData.cacheData = cacheData;
    }

    public String getUsername() {
        return username;
    }

    public String getRole() {
        return role;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFee() {
        return fee;
    }
}
