/*
 * Holds one batch from a list response, filled by Gson from the keys named in each @SerializedName
 * and passed between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * call the superclass first. They then handle only students, studentRequests,
 * batchCoownerSettings, currentStudentsCount and requestedStudentsCount, in one fixed order. Every
 * other field, including the four LiveCard fields, the timings, the faculties and courseName,
 * keeps its declared default in a copy rebuilt from a parcel. The rest of the class is plain
 * getters and setters.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.overview.Timing;
import co.valmera.app.data.model.batch.settings.BatchOwner;
import co.valmera.app.data.model.dynamiccards.CTAModel;
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage;
import co.valmera.app.data.model.notices.history.NoticeHistory;
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary;
import co.valmera.app.data.model.videostore.course.Label;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatchList extends BatchBaseModel {

    /**
     * Null when the response omits the key; the parcel code keeps null and an empty list apart
     * through a presence byte written before the list.
     */
    @Expose
    @SerializedName("students")
    private ArrayList<StudentBaseModel> students;

    @Expose
    @SerializedName("studentRequests")
    private ArrayList<StudentBaseModel> studentRequests;

    @Expose
    @SerializedName("batchSettings")
    private BatchCoownerSettings batchCoownerSettings;

    /**
     * Starts at 0, so a response without this key still gives 0, since Gson builds the object
     * through the public no-arg constructor and the initializer runs. An explicit JSON null does
     * overwrite it with null, so readers and the parcel code must allow for null.
     */
    @Expose
    @SerializedName("currentStudentsCount")
    private Integer currentStudentsCount = 0;

    /**
     * Unlike its neighbours it carries no Gson annotations and is never parcelled, so a copy
     * rebuilt from a Parcel always holds 0 here.
     */
    private Integer currentFacultiesCount = 0;

    @Expose
    @SerializedName("requestedStudentsCount")
    private Integer requestedStudentsCount = 0;

    @Expose
    @SerializedName("batchTimings")
    private ArrayList<Timing> timings;

    @Expose
    @SerializedName("batchStudyMaterialUrl")
    private String batchStudyMaterialUrl;

    @Expose
    @SerializedName("coowners")
    private ArrayList<BatchOwner> faculties;

    /**
     * Primitive int, so a missing key and a JSON null both leave 0; it is not written to the
     * parcel, and neither is absentStudents.
     */
    @Expose
    @SerializedName("presentNo")
    private int presentStudents;

    @Expose
    @SerializedName("absentNo")
    private int absentStudents;

    @Expose
    @SerializedName("liveCard")
    private LiveCard liveCard;

    @Expose
    @SerializedName("zoomLiveCard")
    private LiveCard zoomLiveCard;

    @Expose
    @SerializedName("zoomWebinarCard")
    private LiveCard zoomCardWebinar;

    @Expose
    @SerializedName("zoomLiveCardV2")
    private LiveCard zoomLiveCardV2;

    @Expose
    @SerializedName("scoreboardSummary")
    private ScoreBoardSummary scoreboardSummary;

    @Expose
    @SerializedName("announcement")
    private ArrayList<NoticeHistory> announcements;

    /**
     * Declared explicitly because adding the Parcel constructor removes the implicit one; Gson
     * uses it, which is what makes the field initializers such as the 0 counts take effect on
     * deserialisation.
     */
    public BatchList() {
    }

    /**
     * Adds no copying of its own beyond super.clone(), so the lists and LiveCard objects are not
     * duplicated by this override.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ArrayList<StudentBaseModel> getStudents() {
        return students;
    }

    public void setStudents(ArrayList<StudentBaseModel> students) {
        this.students = students;
    }

    /**
     * The write order is the wire format: the superclass first, then each field below in exactly
     * the sequence the Parcel constructor reads it back. Adding, removing or reordering a write
     * without the matching read shifts every later value. For example, a two-item students list is
     * written as byte 0x01 followed by the list, while a null list is just byte 0x00.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (students == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(students);
        }

        if (studentRequests == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(studentRequests);
        }

        // writeValue stores a type tag with the value and accepts null, so no presence byte is
        // needed here; it throws if the settings object is a type Parcel cannot write.
        dest.writeValue(batchCoownerSettings);
        // Checked before unboxing, since writeInt on a null Integer would throw
        // NullPointerException. For example, a count of 5 writes 0x01 then 5, and a null count
        // writes only 0x00 and is read back as null.
        if (currentStudentsCount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(currentStudentsCount);
        }

        if (requestedStudentsCount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(requestedStudentsCount);
        }
    }

    /**
     * 0 tells Android the parcelled data contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<StudentBaseModel> getStudentRequests() {
        return studentRequests;
    }

    public void setStudentRequests(ArrayList<StudentBaseModel> studentRequests) {
        this.studentRequests = studentRequests;
    }

    public BatchCoownerSettings getBatchCoownerSettings() {
        return batchCoownerSettings;
    }

    public void setBatchCoownerSettings(BatchCoownerSettings batchCoownerSettings) {
        this.batchCoownerSettings = batchCoownerSettings;
    }

    public Integer getCurrentStudentsCount() {
        return currentStudentsCount;
    }

    public void setCurrentStudentsCount(Integer currentStudentsCount) {
        this.currentStudentsCount = currentStudentsCount;
    }

    public Integer getCurrentFacultiesCount() {
        return currentFacultiesCount;
    }

    public void setCurrentFacultiesCount(Integer currentFacultiesCount) {
        this.currentFacultiesCount = currentFacultiesCount;
    }

    public Integer getRequestedStudentsCount() {
        return requestedStudentsCount;
    }

    public void setRequestedStudentsCount(Integer requestedStudentsCount) {
        this.requestedStudentsCount = requestedStudentsCount;
    }

    public ArrayList<Timing> getTimings() {
        return timings;
    }

    public void setTimings(ArrayList<Timing> timings) {
        this.timings = timings;
    }

    // ---- student batch details ----
    @Expose
    @SerializedName("courseName")
    private String courseName;

    /**
     * Read-only from outside: Gson fills courseName, and it is not parcelled.
     */
    public String getCourseName() {
        return courseName;
    }

    public String getBatchStudyMaterialUrl() {
        return batchStudyMaterialUrl;
    }

    public void setBatchStudyMaterialUrl(String batchStudyMaterialUrl) {
        this.batchStudyMaterialUrl = batchStudyMaterialUrl;
    }

    public ArrayList<BatchOwner> getFaculties() {
        return faculties;
    }

    public void setFaculties(ArrayList<BatchOwner> faculties) {
        this.faculties = faculties;
    }

    public int getPresentStudents() {
        return presentStudents;
    }

    public void setPresentStudents(int presentStudents) {
        this.presentStudents = presentStudents;
    }

    public int getAbsentStudents() {
        return absentStudents;
    }

    public void setAbsentStudents(int absentStudents) {
        this.absentStudents = absentStudents;
    }

    public LiveCard getLiveCard() {
        return liveCard;
    }

    public void setLiveCard(LiveCard liveCard) {
        this.liveCard = liveCard;
    }

    public ScoreBoardSummary getScoreboardSummary() {
        return scoreboardSummary;
    }

    public void setScoreboardSummary(ScoreBoardSummary scoreboardSummary) {
        this.scoreboardSummary = scoreboardSummary;
    }

    public ArrayList<NoticeHistory> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(ArrayList<NoticeHistory> announcements) {
        this.announcements = announcements;
    }

    public LiveCard getZoomLiveCard() {
        return zoomLiveCard;
    }

    public void setZoomLiveCard(LiveCard zoomLiveCard) {
        this.zoomLiveCard = zoomLiveCard;
    }

    public LiveCard getZoomCardWebinar() {
        return zoomCardWebinar;
    }

    public void setZoomCardWebinar(LiveCard zoomCardWebinar) {
        this.zoomCardWebinar = zoomCardWebinar;
    }

    public LiveCard getZoomLiveCardV2() {
        return zoomLiveCardV2;
    }

    public void setZoomLiveCardV2(LiveCard zoomLiveCardV2) {
        this.zoomLiveCardV2 = zoomLiveCardV2;
    }

    /**
     * Android finds this static field by the name CREATOR when rebuilding instances;
     * createFromParcel delegates to the Parcel constructor and newArray returns an array of nulls
     * of the requested size.
     */
    public static final Parcelable.Creator<BatchList> CREATOR = new Parcelable.Creator<BatchList>() {
        @Override
        public BatchList createFromParcel(Parcel in) {
            return new BatchList(in);
        }

        @Override
        public BatchList[] newArray(int size) {
            return new BatchList[size];
        }
    };

    /**
     * Must mirror writeToParcel step for step, starting with super(in) so the base fields are
     * consumed before this class's bytes; the suppression covers readList filling the typed lists.
     */
    @SuppressWarnings("unchecked")
    public BatchList(Parcel in) {
        super(in);
        // Only the byte 0x01 means a list follows; any other value restores null rather than an
        // empty list, matching the 0x00 written for a null field.
        if (in.readByte() == 0x01) {
            students = new ArrayList<StudentBaseModel>();
            // List elements are resolved with StudentBaseModel's class loader.
            in.readList(students, StudentBaseModel.class.getClassLoader());
        } else {
            students = null;
        }

        if (in.readByte() == 0x01) {
            studentRequests = new ArrayList<StudentBaseModel>();
            in.readList(studentRequests, StudentBaseModel.class.getClassLoader());
        } else {
            studentRequests = null;
        }
        // The cast assumes the value written was a BatchCoownerSettings or null; a null written by
        // writeValue reads back as null.
        batchCoownerSettings = (BatchCoownerSettings) in.readValue(BatchCoownerSettings.class.getClassLoader());

        // The presence byte is read before the int, so 0x00 yields null without consuming an int
        // and the next read stays aligned.
        currentStudentsCount = ((in.readByte() == 0x00) ? null : in.readInt());
        requestedStudentsCount = ((in.readByte() == 0x00) ? null : in.readInt());
    }

    /**
     * Card data for a live or online session. The int and Integer flags default to -1, which lets
     * callers tell a field absent from the response apart from an explicit 0 or 1. The strings
     * default to empty and the object fields to null. Because this is a static nested class,
     * instances need no enclosing BatchList.
     */
    public static class LiveCard {
        @SerializedName("imageUrl")
        public String imageUrl = "";

        @SerializedName("text")
        public String text = "";


        @SerializedName("emblem")
        public Label emblem = null;

        @SerializedName("cta")
        public CTAModel cta = null;


        /**
         * LiveCard has only its implicit no-arg constructor, so Gson runs these initializers and
         * -1 survives a missing key; a JSON null cannot clear a primitive, so it also stays -1.
         * The same holds for the other int flags.
         */
        @SerializedName("isLiveClassEligible")
        public int isLiveClassEligible = -1;

        @SerializedName("showRechargeButton")
        public int showRechargeButton = -1;

        @SerializedName("eligibilityText")
        public String eligibilityText = "";

        @SerializedName("canEdit")
        public int canEdit = -1;

        @SerializedName("canStartnew")
        public int canStartnew = -1;

        @SerializedName("canDelete")
        public int canDelete = -1;

        /**
         * The only private field of the card, reached just through its accessors; it has no
         * initializer, so it stays null when "creditsPrompt" is absent.
         */
        @SerializedName("creditsPrompt")
        private CreditsExhaustedMessage creditsExhaustedMessage;

        /**
         * Boxed, unlike the int flags: a JSON null replaces -1 with null, so readers must handle
         * both -1 and null. isAgora behaves the same way.
         */
        @SerializedName("liveSessionId")
        public Integer liveSessionId = -1;

        @SerializedName("isAgora")
        public Integer isAgora = -1;

        @SerializedName("emblem2")
        public Label emblem2 = null;

        @SerializedName("text2")
        public String text2 = "";

        @SerializedName("text1")
        public String text1 = "";


        /**
         * Null until the response supplies a value, so callers must check for null before unboxing
         * the result of getScheduledTime.
         */
        @SerializedName("scheduledTime")
        public Long scheduledTime = null;

        /**
         * Primitive, so unlike liveSessionId it can never be null: a missing key or a JSON null
         * both leave -1.
         */
        @SerializedName("sessionId")
        public int sessionId = -1;

        /**
         * Defaults to null rather than empty, unlike the text fields, so callers must check for
         * null before using it; password follows the same rule.
         */
        @SerializedName("meetingId")
        public String meetingId = null;

        @SerializedName("password")
        public String password = null;

        public int getCanDelete() {
            return canDelete;
        }

        public void setCanDelete(int canDelete) {
            this.canDelete = canDelete;
        }

        public int getCanEdit() {
            return canEdit;
        }

        public void setCanEdit(int canEdit) {
            this.canEdit = canEdit;
        }

        public int getCanStartnew() {
            return canStartnew;
        }

        public void setCanStartnew(int canStartnew) {
            this.canStartnew = canStartnew;
        }

        public CreditsExhaustedMessage getCreditsExhaustedMessage() {
            return creditsExhaustedMessage;
        }

        public void setCreditsExhaustedMessage(CreditsExhaustedMessage creditsExhaustedMessage) {
            this.creditsExhaustedMessage = creditsExhaustedMessage;
        }

        public String getEligibilityText() {
            return eligibilityText;
        }

        public void setEligibilityText(String eligibilityText) {
            this.eligibilityText = eligibilityText;
        }

        public int getShowRechargeButton() {
            return showRechargeButton;
        }

        public void setShowRechargeButton(int showRechargeButton) {
            this.showRechargeButton = showRechargeButton;
        }

        public CTAModel getCta() {
            return cta;
        }

        public void setCta(CTAModel cta) {
            this.cta = cta;
        }

        public int getIsLiveClassEligible() {
            return isLiveClassEligible;
        }

        public void setIsLiveClassEligible(int isLiveClassEligible) {
            this.isLiveClassEligible = isLiveClassEligible;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Label getEmblem() {
            return emblem;
        }

        public void setEmblem(Label emblem) {
            this.emblem = emblem;
        }

        /**
         * Returns the boxed value as stored, which may be -1 or null as described at the field.
         */
        public Integer getLiveSessionId() {
            return liveSessionId;
        }

        public void setLiveSessionId(Integer liveSessionId) {
            this.liveSessionId = liveSessionId;
        }

        public Integer getIsAgora() {
            return isAgora;
        }

        public void setIsAgora(Integer isAgora) {
            this.isAgora = isAgora;
        }

        public Label getEmblem2() {
            return emblem2;
        }

        public void setEmblem2(Label emblem2) {
            this.emblem2 = emblem2;
        }

        public String getText2() {
            return text2;
        }

        public void setText2(String text2) {
            this.text2 = text2;
        }

        public String getText1() {
            return text1;
        }

        public void setText1(String text1) {
            this.text1 = text1;
        }

        public Long getScheduledTime() {
            return scheduledTime;
        }

        public void setScheduledTime(Long scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        /**
         * Returns -1 when the response gave no usable sessionId.
         */
        public int getSessionId() {
            return sessionId;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }

        public String getMeetingId() {
            return meetingId;
        }

        public void setMeetingId(String meetingId) {
            this.meetingId = meetingId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
