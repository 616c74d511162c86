/*
 * Holds a withdrawal reply read from JSON: a message, a fee, an address, a full name and a pin
 * code. It can travel through a Parcel, with the constructor reading the five fields in the order
 * writeToParcel writes them.
 */
package com.zallazo.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class WithdrawResponse implements Parcelable {

    @Expose
    @SerializedName("response_message")
    private String responseMessage;

    /**
     * Parsed into BigDecimal so the fee keeps the decimal digits it arrives with.
     */
    @Expose
    @SerializedName("fee")
    private BigDecimal fee;
    @Expose
    @SerializedName("address")
    private String address;


    @Expose
    @SerializedName("full_name")
    private String full_name;


    @Expose
    @SerializedName("pin_code")
    private String pin_code;

    public final static Parcelable.Creator<WithdrawResponse> CREATOR = new Parcelable.Creator<WithdrawResponse>() {


        @SuppressWarnings({
                "unchecked"
        })
        public WithdrawResponse createFromParcel(Parcel in) {
            return new WithdrawResponse(in);
        }

        public WithdrawResponse[] newArray(int size) {
            return (new WithdrawResponse[size]);
        }

    };

    /**
     * The read order must stay in step with writeToParcel. Swapping two reads would hand the fee
     * to a String field and fail at the cast.
     */
    protected WithdrawResponse(Parcel in) {

        this.responseMessage = ((String) in.readValue((String.class.getClassLoader())));
        this.fee = ((BigDecimal) in.readValue((BigDecimal.class.getClassLoader())));
        this.address = ((String) in.readValue((String.class.getClassLoader())));
        this.full_name = ((String) in.readValue((String.class.getClassLoader())));
        this.pin_code = ((String) in.readValue((String.class.getClassLoader())));



    }

    public WithdrawResponse() {
    }


    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }


    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getPin_code() {
        return pin_code;
    }

    public void setPin_code(String pin_code) {
        this.pin_code = pin_code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes responseMessage, fee, address, full_name and pin_code in that order, which is the
     * sequence the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(this.responseMessage);
        dest.writeValue(this.fee);
        dest.writeValue(this.address);
        dest.writeValue(this.full_name);
        dest.writeValue(this.pin_code);

    }


}
