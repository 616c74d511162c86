/*
 * Package-private holder of a header string and a text string. Gson parses it from JSON and it is
 * carried between components as a Parcelable. Only classes in this package can refer to it by
 * name.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class MessageRegister implements Parcelable {

    @SerializedName("header")
    @Expose
    private String header;
    @SerializedName("text")
    @Expose
    private String text;
    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor and allocate
     * typed arrays.
     */
    public final static Parcelable.Creator<MessageRegister> CREATOR = new Creator<MessageRegister>() {


        @SuppressWarnings({
                "unchecked"
        })
        public MessageRegister createFromParcel(Parcel in) {
            return new MessageRegister(in);
        }

        public MessageRegister[] newArray(int size) {
            return (new MessageRegister[size]);
        }

    };

    /**
     * Header is read before text, matching the write order in writeToParcel; swapping either side
     * would swap the two values.
     */
    protected MessageRegister(Parcel in) {
        this.header = ((String) in.readValue((String.class.getClassLoader())));
        this.text = ((String) in.readValue((String.class.getClassLoader())));
    }

    /**
     * No-argument constructor used when Gson creates the object before setting its fields.
     */
    public MessageRegister() {
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(header);
        dest.writeValue(text);
    }

    public int describeContents() {
        return 0;
    }

}
