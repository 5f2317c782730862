/*
 * A selectable topic for building a test. Selectable supplies the picking contract: getItemId
 * gives the numeric id as a string and getItemName gives the name. The selected flag lives on the
 * device and has no JSON annotation, but it is parcelled, so a selection is kept when a Topic is
 * passed between screens. The Parcel constructor reads id, name, previewUrl and then the selected
 * byte, in the order writeToParcel writes them.
 */
package co.valmera.app.data.model.tests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import co.valmera.app.ui.base.Selectable;

/** A chapter's topic a test can be built from, with the URL of its question paper's preview. */
public class Topic implements Selectable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("previewUrl")
    private String previewUrl;

    private boolean selected;

    public Topic(int id, String name, String previewUrl) {
        this.id = id;
        this.name = name;
        this.previewUrl = previewUrl;
    }

    protected Topic(Parcel in) {
        id = in.readInt();
        name = in.readString();
        previewUrl = in.readString();
        // Any non-zero byte reads as selected; the writer only ever writes 1 or 0.
        selected = in.readByte() != 0;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    @Override
    public String getItemId() {
        // For example, id 42 gives "42".
        return String.valueOf(id);
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(previewUrl);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
