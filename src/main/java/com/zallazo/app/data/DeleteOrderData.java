/*
 * Holds the single detail string of a JSON response parsed by Gson and carries it between Android
 * components as a Parcelable.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteOrderData implements Parcelable {

    @SerializedName("detail")
    @Expose
    private String detail;
    /**
     * Rebuilds instances through the protected Parcel constructor and allocates typed arrays.
     */
    public final static Parcelable.Creator<DeleteOrderData> CREATOR = new Creator<DeleteOrderData>() {


        @SuppressWarnings({
                "unchecked"
        })
        public DeleteOrderData createFromParcel(Parcel in) {
            return new DeleteOrderData(in);
        }

        public DeleteOrderData[] newArray(int size) {
            return (new DeleteOrderData[size]);
        }

    };

    protected DeleteOrderData(Parcel in) {
        // Reads the one value that writeToParcel writes; a null detail comes back as null.
        this.detail = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * No-argument constructor used when Gson creates the object before setting its field.
     */
    public DeleteOrderData() {
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(detail);
    }

    public int describeContents() {
        return 0;
    }

}
