package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tutor as lists of tutors show one.
 */
public class TutorBaseModel {
    @Expose
    @SerializedName("tutorId")
    private int tutorId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    @Expose
    @SerializedName("premiumStatus")
    private int premiumStatus;

    public int getTutorId() {
        return tutorId;
    }

    public void setTutorId(int tutorId) {
        this.tutorId = tutorId;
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

    public int getPremiumStatus() {
        return premiumStatus;
    }
}
