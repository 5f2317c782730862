/*
 * Maps a tutor's fee settings with Gson and carries them as a Parcel. Every field has a getter and
 * a setter, so the object can be edited in place. The Parcel constructor and writeToParcel handle
 * id, tax, billingDetails, address and gstNumber in that same order.
 */
package co.valmera.app.data.model.payments.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tutor's fee settings: the tax rate and what the receipts carry (billing details, address and
 * GST number).
 */
public class FeeSettings implements Parcelable {
    /**
     * Defaults to 0 when the JSON has no id, since Gson builds the object through the public
     * no-argument constructor.
     */
    @Expose
    @SerializedName("id")
    private int id;

    /**
     * A float both in the JSON mapping and in the Parcel, so the value keeps float precision end
     * to end.
     */
    @Expose
    @SerializedName("tax")
    private float tax;

    @Expose
    @SerializedName("billingDetails")
    private String billingDetails;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("gstNumber")
    private String gstNumber;

    public FeeSettings() {
    }

    /**
     * Reads in the writer's order. The strings may come back null, since writeString keeps null.
     */
    protected FeeSettings(Parcel in) {
        id = in.readInt();
        tax = in.readFloat();
        billingDetails = in.readString();
        address = in.readString();
        gstNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeFloat(tax);
        dest.writeString(billingDetails);
        dest.writeString(address);
        dest.writeString(gstNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeeSettings> CREATOR = new Creator<FeeSettings>() {
        @Override
        public FeeSettings createFromParcel(Parcel in) {
            return new FeeSettings(in);
        }

        @Override
        public FeeSettings[] newArray(int size) {
            return new FeeSettings[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getTax() {
        return tax;
    }

    public void setTax(float tax) {
        this.tax = tax;
    }

    public String getBillingDetails() {
        return billingDetails;
    }

    public void setBillingDetails(String billingDetails) {
        this.billingDetails = billingDetails;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getGstNumber() {
        return gstNumber;
    }

    public void setGstNumber(String gstNumber) {
        this.gstNumber = gstNumber;
    }
}
