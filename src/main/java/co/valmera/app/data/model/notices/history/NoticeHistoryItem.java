/*
 * Maps one notice from JSON with Gson and lets it cross screens as a Parcel. The Parcel
 * constructor and writeToParcel handle the same seven fields in the same order, with the
 * attachments nested through Attachment's own CREATOR. Only the description has a setter; the
 * other fields are fixed once parsed or unparcelled.
 */
package co.valmera.app.data.model.notices.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One notice (announcement) of a batch or an online course, with its attachments.
 */
public class NoticeHistoryItem implements Parcelable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("time")
    private String time;

    @Expose
    @SerializedName("tutorName")
    private String tutorName;

    @Expose
    @SerializedName("createdByUser")
    private int createdByUser;

    @Expose
    @SerializedName("isEditable")
    private int isEditable;

    @Expose
    @SerializedName("attachments")
    private ArrayList<Attachment> attachments = new ArrayList<>();

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    protected NoticeHistoryItem(Parcel in) {
        id = in.readInt();
        description = in.readString();
        time = in.readString();
        tutorName = in.readString();
        createdByUser = in.readInt();
        isEditable = in.readInt();
        // Rebuilds each attachment through Attachment.CREATOR, so each one carries only what
        // Attachment itself parcels.
        attachments = in.createTypedArrayList(Attachment.CREATOR);
    }

    public static final Creator<NoticeHistoryItem> CREATOR = new Creator<NoticeHistoryItem>() {
        @Override
        public NoticeHistoryItem createFromParcel(Parcel in) {
            return new NoticeHistoryItem(in);
        }

        @Override
        public NoticeHistoryItem[] newArray(int size) {
            return new NoticeHistoryItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public String getTutorName() {
        return tutorName;
    }

    public int getCreatedByUser() {
        return createdByUser;
    }

    public int getIsEditable() {
        return isEditable;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this item.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(time);
        dest.writeString(tutorName);
        dest.writeInt(createdByUser);
        dest.writeInt(isEditable);
        // Writes the list with its length first, matching createTypedArrayList in the reader. Each
        // element goes through Attachment.writeToParcel.
        dest.writeTypedList(attachments);
    }
}
