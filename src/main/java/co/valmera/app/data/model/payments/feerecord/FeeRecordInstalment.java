/*
 * Maps one fee instalment with Gson and carries it between screens as a Parcel. The Parcel
 * constructor and writeToParcel handle the same nine fields in the same order, so any added field
 * must be written and read at the same position. The amount, due date, remarks, active state and
 * exclude-discount choice have setters. The paid state, receipt date, tax value and ezEMIActive
 * are read-only once set.
 */
package co.valmera.app.data.model.payments.feerecord;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One instalment of a fee record or structure: its amount after discount, due date, status and,
 * once paid, the receipt date and the tax rate it was paid at.
 */
public class FeeRecordInstalment implements Parcelable {
    @Expose
    @SerializedName("discountedAmount")
    private double discountedAmount;

    @Expose
    @SerializedName("dueDate")
    private String dueDate;

    @Expose
    @SerializedName("remarks")
    private String remarks;

    /**
     * Defaults to 1, unlike the other ints, which start at 0.
     */
    @Expose
    @SerializedName("isActive")
    private int isActive = 1;

    @Expose
    @SerializedName("isPaid")
    private int isPaid;

    @Expose
    @SerializedName("receiptDate")
    private String receiptDate;

    /**
     * A float rate, while amounts are double. The Parcel writes and reads it as a float, so it
     * keeps float precision.
     */
    @Expose
    @SerializedName("taxValue")
    private float taxValue;

    @Expose
    @SerializedName("excludeDiscount")
    private boolean excludeDiscount;

    @Expose
    @SerializedName("ezEMIActive")
    private int ezEMIActive;

    /**
     * Public and empty, so Gson and callers start from the field defaults, including an isActive
     * of 1.
     */
    public FeeRecordInstalment() {
    }

    protected FeeRecordInstalment(Parcel in) {
        // Reads the nine fields in the order writeToParcel writes them. Reading one with the wrong
        // type shifts every later field.
        discountedAmount = in.readDouble();
        dueDate = in.readString();
        remarks = in.readString();
        isActive = in.readInt();
        isPaid = in.readInt();
        receiptDate = in.readString();
        taxValue = in.readFloat();
        excludeDiscount = in.readByte() != 0;
        ezEMIActive = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(discountedAmount);
        dest.writeString(dueDate);
        dest.writeString(remarks);
        dest.writeInt(isActive);
        dest.writeInt(isPaid);
        dest.writeString(receiptDate);
        dest.writeFloat(taxValue);
        // Booleans go in as one byte, 1 for true and 0 for false, and the constructor reads any
        // non-zero byte as true.
        dest.writeByte((byte) (excludeDiscount ? 1 : 0));
        dest.writeInt(ezEMIActive);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeeRecordInstalment> CREATOR = new Creator<FeeRecordInstalment>() {
        @Override
        public FeeRecordInstalment createFromParcel(Parcel in) {
            return new FeeRecordInstalment(in);
        }

        @Override
        public FeeRecordInstalment[] newArray(int size) {
            return new FeeRecordInstalment[size];
        }
    };

    public double getDiscountedAmount() {
        return discountedAmount;
    }

    public void setDiscountedAmount(double discountedAmount) {
        this.discountedAmount = discountedAmount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    /**
     * No setter, so isPaid changes only through JSON parsing or a Parcel.
     */
    public int getIsPaid() {
        return isPaid;
    }

    public String getReceiptDate() {
        return receiptDate;
    }

    public float getTaxValue() {
        return taxValue;
    }

    public boolean isExcludeDiscount() {
        return excludeDiscount;
    }

    public void setExcludeDiscount(boolean excludeDiscount) {
        this.excludeDiscount = excludeDiscount;
    }

    public int getEzEMIActive() {
        return ezEMIActive;
    }
}
