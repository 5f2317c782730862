package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tutor by id and name.
 */
public class TutorBaseModel implements Serializable {
    @Expose
    @SerializedName("tutorId")
    private int tutorId;

    @Expose
    @SerializedName("name")
    private String name;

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
}
