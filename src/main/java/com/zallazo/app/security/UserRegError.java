/*
 * Holds the error messages a registration response returns for each form field, as one list of
 * strings per field, which Gson fills from the snake-case JSON keys. It is also a Parcelable, so
 * Android can pass it between components. writeToParcel and the Parcel constructor must handle the
 * seven lists in the same order, because the parcel stores no field names. CREATOR is the hook
 * Android uses to call that constructor when unparceling.
 */
package com.zallazo.app.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserRegError implements Parcelable {
    /**
     * Android finds this by reflection, so it must stay public, static, final and named CREATOR;
     * newArray only allocates an array and fills no entries.
     */
    public static final Parcelable.Creator<UserRegError> CREATOR = new Parcelable.Creator<UserRegError>() {
        @Override
        public UserRegError createFromParcel(Parcel source) {
            return new UserRegError(source);
        }

        @Override
        public UserRegError[] newArray(int size) {
            return new UserRegError[size];
        }
    };
    @Expose
    @SerializedName("username")
    private List<String> username = null;
    @Expose
    @SerializedName("email")
    private List<String> email = null;
    @Expose
    @SerializedName("password1")
    private List<String> password1 = null;
    @Expose
    @SerializedName("password2")
    private List<String> password2 = null;
    @Expose
    @SerializedName("is_licence_agree")
    private List<String> isLicenceAgree = null;
    @Expose
    @SerializedName("recaptcha")
    private List<String> recaptcha = null;
    @Expose
    @SerializedName("referrer")
    private List<String> referrer = null;

    /**
     * Gson can use this no-argument constructor, so every list starts null until a key is present
     * in the JSON.
     */
    public UserRegError() {
    }

    /**
     * Reads the lists in exactly the order writeToParcel wrote them: username, email, password1,
     * password2, isLicenceAgree, recaptcha, referrer. Each field gets a fresh ArrayList first
     * because readList adds into an existing list, so no field is null once this constructor
     * returns.
     */
    protected UserRegError(Parcel in) {
        this.username = new ArrayList<String>();
        in.readList(this.username, String.class.getClassLoader());
        this.email = new ArrayList<String>();
        in.readList(this.email, String.class.getClassLoader());
        this.password1 = new ArrayList<String>();
        in.readList(this.password1, String.class.getClassLoader());
        this.password2 = new ArrayList<String>();
        in.readList(this.password2, String.class.getClassLoader());
        this.isLicenceAgree = new ArrayList<String>();
        in.readList(this.isLicenceAgree, String.class.getClassLoader());
        this.recaptcha = new ArrayList<String>();
        in.readList(this.recaptcha, String.class.getClassLoader());
        this.referrer = new ArrayList<String>();
        in.readList(this.referrer, String.class.getClassLoader());
    }

    public List<String> getUsername() {
        return username;
    }

    public void setUsername(List<String> username) {
        this.username = username;
    }

    public List<String> getEmail() {
        return email;
    }

    public void setEmail(List<String> email) {
        this.email = email;
    }

    public List<String> getPassword1() {
        return password1;
    }

    public void setPassword1(List<String> password1) {
        this.password1 = password1;
    }

    public List<String> getPassword2() {
        return password2;
    }

    public void setPassword2(List<String> password2) {
        this.password2 = password2;
    }

    public List<String> getIsLicenceAgree() {
        return isLicenceAgree;
    }

    public void setIsLicenceAgree(List<String> isLicenceAgree) {
        this.isLicenceAgree = isLicenceAgree;
    }

    public List<String> getRecaptcha() {
        return recaptcha;
    }

    public void setRecaptcha(List<String> recaptcha) {
        this.recaptcha = recaptcha;
    }

    public List<String> getReferrer() {
        return referrer;
    }

    public void setReferrer(List<String> referrer) {
        this.referrer = referrer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.username);
        dest.writeList(this.email);
        dest.writeList(this.password1);
        dest.writeList(this.password2);
        dest.writeList(this.isLicenceAgree);
        dest.writeList(this.recaptcha);
        dest.writeList(this.referrer);
    }

    @Override
    public String toString() {
        return "UserRegError{" +
                "username=" + username +
                ", email=" + email +
                ", password1=" + password1 +
                ", password2=" + password2 +
                ", isLicenceAgree=" + isLicenceAgree +
                ", recaptcha=" + recaptcha +
                ", referrer=" + referrer +
                '}';
    }
}
