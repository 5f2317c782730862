package co.valmera.app.data.model.payments.transactions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One fee due from a student: its amount and due date, and once paid the date it was paid.
 */
public class FeeTransaction implements Parcelable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("studentName")
    private String studentName;

    @Expose
    @SerializedName("amount")
    private double amount;

    @Expose
    @SerializedName("dueDate")
    private String dueDate;

    @Expose
    @SerializedName("paidDate")
    private String paidDate;

    public FeeTransaction() {
    }

    protected FeeTransaction(Parcel in) {
        id = in.readInt();
        studentName = in.readString();
        amount = in.readDouble();
        dueDate = in.readString();
        paidDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(studentName);
        dest.writeDouble(amount);
        dest.writeString(dueDate);
        dest.writeString(paidDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeeTransaction> CREATOR = new Creator<FeeTransaction>() {
        @Override
        public FeeTransaction createFromParcel(Parcel in) {
            return new FeeTransaction(in);
        }

        @Override
        public FeeTransaction[] newArray(int size) {
            return new FeeTransaction[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getStudentName() {
        return studentName;
    }

    public double getAmount() {
        return amount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getPaidDate() {
        return paidDate;
    }
}
