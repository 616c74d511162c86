/*
 * Carries a login reply read from JSON. Depending on the outcome, it holds a token, a two-factor
 * flag, or lists of error messages keyed by field. It is Parcelable, and writeToParcel and the
 * Parcel constructor use one shared field order: token first, then the flag, then the four lists.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserLoginData implements Parcelable {

    /**
     * Starts false, so a reply without this key reads as not needing a second factor.
     */
    @Expose
    @SerializedName("requires_two_factor")
    private Boolean requiresTwoFactor = false;
    /**
     * Each of the four lists holds the messages for one field and stays null when the reply has
     * none.
     */
    @Expose
    @SerializedName("username")
    private List<String> username = null;
    @Expose
    @SerializedName("password")
    private List<String> password = null;
    @Expose
    @SerializedName("recaptcha")
    private List<String> recaptcha = null;
    @Expose
    @SerializedName("non_field_errors")
    private List<String> nonFieldErrors = null;
    @Expose
    @SerializedName("token")
    private String token;

    public final static Parcelable.Creator<UserLoginData> CREATOR = new Parcelable.Creator<UserLoginData>() {


        @SuppressWarnings({
                "unchecked"
        })
        public UserLoginData createFromParcel(Parcel in) {
            return new UserLoginData(in);
        }

        public UserLoginData[] newArray(int size) {
            return (new UserLoginData[size]);
        }

    };

    /**
     * The order here differs from the field declarations but matches writeToParcel. A null list
     * written by writeList reads back as null from readArrayList.
     */
    protected UserLoginData(Parcel in) {

        this.token = ((String) in.readValue((String.class.getClassLoader())));
        this.requiresTwoFactor = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.username = in.readArrayList((String.class.getClassLoader()));
        this.password = in.readArrayList((String.class.getClassLoader()));
        this.recaptcha = in.readArrayList((String.class.getClassLoader()));
        this.nonFieldErrors = in.readArrayList((String.class.getClassLoader()));
    }

    public UserLoginData() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }


    public Boolean getRequiresTwoFactor() {
        return requiresTwoFactor;
    }

    public void setRequiresTwoFactor(Boolean requiresTwoFactor) {
        this.requiresTwoFactor = requiresTwoFactor;
    }

    public List<String> getUsername() {
        return username;
    }

    public void setUsername(List<String> username) {
        this.username = username;
    }

    public List<String> getPassword() {
        return password;
    }

    public void setPassword(List<String> password) {
        this.password = password;
    }


    public List<String> getRecaptcha() {
        return recaptcha;
    }

    public void setRecaptcha(List<String> recaptcha) {
        this.recaptcha = recaptcha;
    }

    public List<String> getNonFieldErrors() {
        return nonFieldErrors;
    }

    public void setNonFieldErrors(List<String> nonFieldErrors) {
        this.nonFieldErrors = nonFieldErrors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to this order must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(this.token);
        dest.writeValue(this.requiresTwoFactor);
        dest.writeList(this.username);
        dest.writeList(this.password);
        dest.writeList(this.recaptcha);
        dest.writeList(this.nonFieldErrors);
    }


}
