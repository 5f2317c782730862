package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A student as listed under a parent or a batch.
 */
public class StudentBaseModel implements Serializable {
    @Expose
    @SerializedName("studentId")
    private int studentId;

    @Expose
    @SerializedName("name")
    private String name;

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
}
