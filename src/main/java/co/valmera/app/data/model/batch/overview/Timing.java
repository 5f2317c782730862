/*
 * Describes one class slot of a batch, with subject, faculty, day number or date, start and end
 * times and attendance figures, and moves it two ways. Gson fills it from JSON through the
 * @SerializedName keys, and Android's Parcelable machinery flattens it into a Parcel and rebuilds
 * it. writeToParcel and the Parcel constructor must walk the same nineteen fields in the same
 * order, because a parcel carries values without names. CREATOR is the entry Android uses to reach
 * that constructor, while the three-argument constructor builds a bare slot from a day and two
 * times.
 */
package co.valmera.app.data.model.batch.overview;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import utils.AppConstants;

public class Timing implements Parcelable {

    /**
     * Initial values are -1 for id and classId and the NO flag for isOneTimeClass; the
     * three-argument constructor keeps them, while the Parcel constructor overwrites every field
     * with what was written.
     */
    @Expose
    @SerializedName(value = "id")
    private int id = -1;
    @Expose
    @SerializedName(value = "batchId")
    private int batchId;
    @Expose
    @SerializedName(value = "isActive")
    private int isActive;
    @Expose
    @SerializedName(value = "subjectId")
    private int subjectId;
    @Expose
    @SerializedName(value = "classId")
    private int classId = -1;
    @SerializedName(value = "isOneTimeClass")
    private int isOneTimeClass = AppConstants.FlagValue.NO.getValue();
    @SerializedName(value = "classDate")
    private String date;
    @SerializedName(value = "className")
    private String className;
    @Expose
    @SerializedName(value = "subjectName")
    private String subjectName;
    @Expose
    @SerializedName(value = "facultyId")
    private int facultyId;
    @Expose
    @SerializedName(value = "facultyName")
    private String facultyName;
    @Expose
    @SerializedName(value = "facultyImageUrl")
    private String facultyImageUrl;
    @Expose
    @SerializedName(value = "day")
    private int day;
    @Expose
    @SerializedName(value = "totalStudents")
    private int totalStudents;
    @Expose
    @SerializedName(value = "presentStudents")
    private int presentStudents;
    @Expose
    @SerializedName(value = "isMarked")
    private int isMarked;
    /**
     * Reads from either "start" or "startTime", but serialization writes only "start"; if a
     * response holds both keys, each read overwrites the field, so the later key in the JSON wins.
     */
    @Expose
    @SerializedName(alternate = {"startTime"}, value = "start")
    private String start;
    @Expose
    @SerializedName(alternate = {"endTime"}, value = "end")
    private String end;
    @Expose
    @SerializedName(value = "canTakeAttendance")
    private int canTakeAttendance;

    /**
     * Sets only day, start and end: id and classId stay -1, isOneTimeClass stays NO, other ints
     * are 0 and other strings null. For example, Timing(2, "10:00", "11:00") yields a slot with id
     * -1 and no subject name.
     */
    public Timing(int day, String start, String end) {
        this.day = day;
        this.start = start;
        this.end = end;
    }

    /**
     * Reads in exactly the order writeToParcel writes; ints and strings interleave, so one read
     * out of place shifts every later value and mixes types. A new field needs a read here and a
     * write there at the same position.
     */
    public Timing(Parcel in) {
        id = in.readInt();
        batchId = in.readInt();
        isActive = in.readInt();
        subjectId = in.readInt();
        classId = in.readInt();
        subjectName = in.readString();
        facultyId = in.readInt();
        facultyName = in.readString();
        facultyImageUrl = in.readString();
        day = in.readInt();
        totalStudents = in.readInt();
        presentStudents = in.readInt();
        isMarked = in.readInt();
        start = in.readString();
        end = in.readString();
        canTakeAttendance = in.readInt();
        // isOneTimeClass, date and className come last in the parcel although they are declared
        // earlier, so the parcel layout follows these two methods, not the field order.
        isOneTimeClass = in.readInt();
        date = in.readString();
        className = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild Timing objects from a parcel, and
     * newArray lets it allocate typed arrays for them.
     */
    public static final Creator<Timing> CREATOR = new Creator<Timing>() {
        @Override
        public Timing createFromParcel(Parcel in) {
            return new Timing(in);
        }

        @Override
        public Timing[] newArray(int size) {
            return new Timing[size];
        }
    };

    public int getBatchId() {
        return batchId;
    }

    public int getCanTakeAttendance() {
        return canTakeAttendance;
    }

    public int getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public String getEnd() {
        return end;
    }

    public int getFacultyId() {
        return facultyId;
    }

    public String getFacultyImageUrl() {
        return facultyImageUrl;
    }

    public String getFacultyName() {
        return facultyName;
    }

    public int getId() {
        return id;
    }

    public int getIsActive() {
        return isActive;
    }

    public int getIsMarked() {
        return isMarked;
    }

    public int getIsOneTimeClass() {
        return isOneTimeClass;
    }

    /**
     * getMarked and getIsMarked return the same field, and setMarked and setIsMarked both write
     * it, so either pair reaches one value.
     */
    public int getMarked() {
        return isMarked;
    }

    public int getPresentStudents() {
        return presentStudents;
    }

    public String getStart() {
        return start;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public void setCanTakeAttendance(int canTakeAttendance) {
        this.canTakeAttendance = canTakeAttendance;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setFacultyId(int facultyId) {
        this.facultyId = facultyId;
    }

    public void setFacultyImageUrl(String facultyImageUrl) {
        this.facultyImageUrl = facultyImageUrl;
    }

    public void setFacultyName(String facultyName) {
        this.facultyName = facultyName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public void setIsMarked(int isMarked) {
        this.isMarked = isMarked;
    }

    public void setIsOneTimeClass(int isOneTimeClass) {
        this.isOneTimeClass = isOneTimeClass;
    }

    public void setMarked(int marked) {
        isMarked = marked;
    }

    public void setPresentStudents(int presentStudents) {
        this.presentStudents = presentStudents;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setTotalStudents(int totalStudents) {
        this.totalStudents = totalStudents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nineteen values in this fixed order, each matching a read at the same position in
        // the Parcel constructor; a null string goes through writeString and reads back as null.
        dest.writeInt(id);
        dest.writeInt(batchId);
        dest.writeInt(isActive);
        dest.writeInt(subjectId);
        dest.writeInt(classId);
        dest.writeString(subjectName);
        dest.writeInt(facultyId);
        dest.writeString(facultyName);
        dest.writeString(facultyImageUrl);
        dest.writeInt(day);
        dest.writeInt(totalStudents);
        dest.writeInt(presentStudents);
        dest.writeInt(isMarked);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeInt(canTakeAttendance);
        dest.writeInt(isOneTimeClass);
        dest.writeString(date);
        dest.writeString(className);
    }
}
