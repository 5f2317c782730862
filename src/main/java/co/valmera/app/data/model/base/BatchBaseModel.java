/*
 * Holds one batch as Gson reads it from the server and as screens hand it to each other in a
 * Parcel. The Parcel constructor and writeToParcel must keep the same field order, because a
 * Parcel is read back by position alone. Through Selectable it also sits in pick-lists, where
 * getItemId, getItemName and the picked flag drive the list. clone gives a field-by-field copy
 * whose pick state can change without touching the original.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import co.valmera.app.ui.base.Selectable;

/**
 * A batch: its id, code, name, owner and share message, and whether it is picked in a pick-list.
 * Subclasses write their own fields after these in a Parcel.
 */
public class BatchBaseModel implements Parcelable, Cloneable, Selectable {
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("batchCode")
    private String batchCode;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("batchId")
    private Integer batchId;

    @Expose
    @SerializedName("ownerId")
    private Integer ownerId;

    @Expose
    @SerializedName("ownerUserId")
    private Integer ownerUserId;

    @Expose
    @SerializedName("ownerName")
    private String ownerName;

    @Expose
    @SerializedName("ownerPremiumStatus")
    private Integer ownerPremiumStatus;

    @Expose
    @SerializedName("shareMessage")
    private String shareMessage;

    @Expose
    @SerializedName("courseId")
    private Integer courseId;

    @Expose
    @SerializedName("createdDate")
    private String createdDate;

    private boolean isSelected;

    // ---- assign test ----
    @Expose
    @SerializedName("subjectId")
    private Integer subjectId;

    /**
     * subjectId and subjectName have getters but no setters, so only Gson or the Parcel
     * constructor fill them.
     */
    @Expose
    @SerializedName("subjectName")
    private String subjectName;

    public BatchBaseModel() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them, since a Parcel keeps no
     * names; moving or adding a field on one side only shifts every later value. Integers go
     * through readValue, so a null written by writeValue comes back as null rather than 0.
     */
    protected BatchBaseModel(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        batchCode = in.readString();
        name = in.readString();
        batchId = (Integer) in.readValue(Integer.class.getClassLoader());
        ownerId = (Integer) in.readValue(Integer.class.getClassLoader());
        ownerUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        ownerName = in.readString();
        ownerPremiumStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        shareMessage = in.readString();
        courseId = (Integer) in.readValue(Integer.class.getClassLoader());
        createdDate = in.readString();
        // The flag travels as one byte: 1 means picked, any other value unpicked.
        isSelected = in.readByte() == 1;
        // subjectId and subjectName come after the flag because writeToParcel writes them there.
        subjectId = (Integer) in.readValue(Integer.class.getClassLoader());
        subjectName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each nullable Integer with its type, so a null survives the trip;
        // writeString likewise keeps a null string.
        dest.writeValue(id);
        dest.writeString(batchCode);
        dest.writeString(name);
        dest.writeValue(batchId);
        dest.writeValue(ownerId);
        dest.writeValue(ownerUserId);
        dest.writeString(ownerName);
        dest.writeValue(ownerPremiumStatus);
        dest.writeString(shareMessage);
        dest.writeValue(courseId);
        dest.writeString(createdDate);
        // Written as 1 or 0 in a single byte to match the read in the Parcel constructor.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeValue(subjectId);
        dest.writeString(subjectName);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field as it is; every field here is an Integer, String or
        // boolean, none of which can be changed in place, so toggling selection on the copy leaves
        // the original alone. Fields a subclass adds are copied the same shallow way.
        return super.clone();
    }

    /**
     * Always builds a plain BatchBaseModel, so a subclass needs its own CREATOR to come back as
     * itself.
     */
    public static final Creator<BatchBaseModel> CREATOR = new Creator<BatchBaseModel>() {
        @Override
        public BatchBaseModel createFromParcel(Parcel in) {
            return new BatchBaseModel(in);
        }

        @Override
        public BatchBaseModel[] newArray(int size) {
            return new BatchBaseModel[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBatchId() {
        return batchId;
    }

    public void setBatchId(Integer batchId) {
        this.batchId = batchId;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public Integer getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Integer ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public Integer getOwnerPremiumStatus() {
        return ownerPremiumStatus;
    }

    public void setOwnerPremiumStatus(Integer ownerPremiumStatus) {
        this.ownerPremiumStatus = ownerPremiumStatus;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public void setCourseId(Integer courseId) {
        this.courseId = courseId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String getItemId() {
        // String.valueOf on the boxed id: id 42 gives "42", while an unset id gives the text
        // "null" rather than throwing.
        return String.valueOf(id);
    }

    @Override
    public String getItemName() {
        // May be null when the server sent no name.
        return name;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Changes only this object's pick state; nothing is sent to the server.
        isSelected = selected;
    }

    // ---- assign test ----
    public Integer getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }
}
