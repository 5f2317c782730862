/*
 * Carries one fee-structure template, parsed from JSON through the Gson annotations and passed
 * between Android components as a Parcel. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them: id, name, amount, autoStructure, ezEMIAllowed, then the
 * instalment list. A new field therefore has to go in at the same position on both sides. After
 * parsing, only name and amount can be changed; the other fields have getters only.
 */
package co.valmera.app.data.model.payments.structure;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A fee-structure template: a name, the total amount split into instalments, and whether EMI
 * and automatic structures apply.
 */
public class FeeStructure implements Parcelable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("amount")
    private double amount;

    /**
     * Kept as the int the server sends rather than a boolean, so callers compare the value
     * themselves.
     */
    @Expose
    @SerializedName("autoStructure")
    private int autoStructure;

    @Expose
    @SerializedName("ezEMIAllowed")
    private int ezEMIAllowed;

    /**
     * Starts empty so that a structure built with the no-arg constructor, or parsed from JSON
     * without the key, gives a list to iterate rather than null.
     */
    @Expose
    @SerializedName("instalments")
    private ArrayList<FeeRecordInstalment> instalments = new ArrayList<>();

    public FeeStructure() {
    }

    protected FeeStructure(Parcel in) {
        id = in.readInt();
        name = in.readString();
        amount = in.readDouble();
        autoStructure = in.readInt();
        ezEMIAllowed = in.readInt();
        // Rebuilds the list through FeeRecordInstalment's CREATOR, which has to match the
        // writeTypedList call on the writing side.
        instalments = in.createTypedArrayList(FeeRecordInstalment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(amount);
        dest.writeInt(autoStructure);
        dest.writeInt(ezEMIAllowed);
        dest.writeTypedList(instalments);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<FeeStructure> CREATOR = new Creator<FeeStructure>() {
        @Override
        public FeeStructure createFromParcel(Parcel in) {
            return new FeeStructure(in);
        }

        @Override
        public FeeStructure[] newArray(int size) {
            return new FeeStructure[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getAutoStructure() {
        return autoStructure;
    }

    public int getEzEMIAllowed() {
        return ezEMIAllowed;
    }

    /**
     * Returns the live list, so a caller that changes it changes this structure too.
     */
    public ArrayList<FeeRecordInstalment> getInstalments() {
        return instalments;
    }
}
