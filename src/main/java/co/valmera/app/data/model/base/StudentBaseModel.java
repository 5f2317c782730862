/*
 * Holds one student as Gson reads it, and can travel either by Java serialization or in a Parcel.
 * The Parcel constructor and writeToParcel share one field order, which must stay in step. Through
 * Selectable it sits in a students picker, where the picked flag lives only in memory.
 */
package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.ui.base.Selectable;

import java.io.Serializable;

/**
 * A student as listed under a parent or a batch.
 */
public class StudentBaseModel implements Serializable, Parcelable, Selectable {
    /**
     * A primitive int, so an answer without the key gives 0 rather than null; getItemId then
     * returns "0".
     */
    @Expose
    @SerializedName("studentId")
    private int studentId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    /**
     * Also a primitive, so a missing value reads as 0.
     */
    @Expose
    @SerializedName("signedUp")
    private int signedUp;

    /**
     * Boxed, so an absent value stays null and survives the Parcel through writeValue.
     */
    @Expose
    @SerializedName("isStudentActive")
    private Integer isStudentActive;

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getSignedUp() {
        return signedUp;
    }

    public Integer getIsStudentActive() {
        return isStudentActive;
    }

    public StudentBaseModel() {
    }

    /**
     * Reads in the same order writeToParcel writes: the id, the name, the image, signedUp, then
     * the nullable active flag.
     */
    protected StudentBaseModel(Parcel in) {
        studentId = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        signedUp = in.readInt();
        isStudentActive = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(studentId);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeInt(signedUp);
        dest.writeValue(isStudentActive);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StudentBaseModel> CREATOR = new Creator<StudentBaseModel>() {
        @Override
        public StudentBaseModel createFromParcel(Parcel in) {
            return new StudentBaseModel(in);
        }

        @Override
        public StudentBaseModel[] newArray(int size) {
            return new StudentBaseModel[size];
        }
    };

    // ---- fee management: picked in the students picker ----
    private transient boolean isSelected;

    @Override
    public String getItemId() {
        return String.valueOf(studentId);
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * The flag sits in a transient field that neither the Parcel nor Java serialization carries,
     * and Gson skips transient fields by default, so a rebuilt or parsed copy starts unpicked.
     */
    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
