/*
 * Holds the parsed body of a batch-overview response. Gson fills the outer model, whose single
 * field takes the JSON "data" object as a BatchDetails, which in turn carries attendance counts,
 * announcements, students, class timings and up to three LiveCard objects. Data flows one way:
 * from JSON through the @SerializedName keys into fields, then out to callers through getters, and
 * no method here computes anything. Every BatchDetails field carries @Expose while LiveCard fields
 * do not, so a Gson instance built to require @Expose would fill the first and skip every field of
 * the second. Instances share no state, and the only order needed is parsing before reading.
 */
package co.valmera.app.data.model.batch.overview;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.dynamiccards.CTAModel;
import co.valmera.app.data.model.notices.history.NoticeHistory;
import co.valmera.app.data.model.videostore.course.Label;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatchDetailsModel extends BaseResponseModel {

    /**
     * Bound to the JSON key "data", so renaming the Java field does not change parsing, but
     * changing the annotation value does; it stays null until set or when the response has no
     * "data" object.
     */
    @Expose
    @SerializedName(value = "data")
    private BatchDetails batchDetails;

    public BatchDetails getBatchDetails() {
        return batchDetails;
    }

    public void setBatchDetails(BatchDetails batchDetails) {
        this.batchDetails = batchDetails;
    }

    /**
     * A non-static inner class, so every instance holds a hidden reference to an enclosing
     * BatchDetailsModel, and code outside must create one as outer.new BatchDetails().
     */
    public class BatchDetails {
        /**
         * Here and for the other counts, the Java name differs from the JSON key (absentNo fills
         * absentStudents), and a key missing from the response leaves the int at 0, which cannot
         * be told apart from a real zero.
         */
        @Expose
        @SerializedName(value = "absentNo")
        private int absentStudents;

        /**
         * Lists in this class stay null, not empty, when their key is absent, so callers must
         * check for null before iterating.
         */
        @Expose
        @SerializedName(value = "announcement")
        private ArrayList<NoticeHistory> announcements;

        @Expose
        @SerializedName(value = "batchStudyMaterialUrl")
        private String batchStudyMaterialUrl;

        @Expose
        @SerializedName(value = "currentStudentsCount")
        private int currentStudentsCount;

        @Expose
        @SerializedName(value = "presentNo")
        private int presentStudents;

        @Expose
        @SerializedName(value = "requestedStudentsCount")
        private int requestedStudents;

        @Expose
        @SerializedName(value = "students")
        private ArrayList<StudentBaseModel> students;

        /**
         * Each element is a Timing with its own JSON keys and parcel layout; an empty JSON array
         * gives an empty list, while a missing key gives null.
         */
        @Expose
        @SerializedName(value = "timings")
        private ArrayList<Timing> timings;

        /**
         * Three separate keys fill three independent LiveCard slots; any subset may arrive, and an
         * absent one stays null rather than becoming a LiveCard holding its default values.
         */
        @Expose
        @SerializedName(value = "liveCard")
        private LiveCard liveCard;

        @Expose
        @SerializedName(value = "zoomLiveCard")
        private LiveCard zoomLiveCard;

        @Expose
        @SerializedName(value = "zoomLiveCardV2")
        private LiveCard zoomLiveCardV2;

        public int getAbsentStudents() {
            return absentStudents;
        }

        /**
         * Getters and setters pass the list references themselves, so a change made through a
         * returned list is seen by every later reader of this model.
         */
        public ArrayList<NoticeHistory> getAnnouncements() {
            return announcements;
        }

        public String getBatchStudyMaterialUrl() {
            return batchStudyMaterialUrl;
        }

        public int getCurrentStudentsCount() {
            return currentStudentsCount;
        }

        public int getPresentStudents() {
            return presentStudents;
        }

        public int getRequestedStudents() {
            return requestedStudents;
        }

        public ArrayList<StudentBaseModel> getStudents() {
            return students;
        }

        public ArrayList<Timing> getTimings() {
            return timings;
        }

        public LiveCard getZoomLiveCard() {
            return zoomLiveCard;
        }

        public LiveCard getZoomLiveCardV2() {
            return zoomLiveCardV2;
        }

        public void setAbsentStudents(int absentStudents) {
            this.absentStudents = absentStudents;
        }

        public void setAnnouncements(ArrayList<NoticeHistory> announcements) {
            this.announcements = announcements;
        }

        public void setBatchStudyMaterialUrl(String batchStudyMaterialUrl) {
            this.batchStudyMaterialUrl = batchStudyMaterialUrl;
        }

        public void setCurrentStudentsCount(int currentStudentsCount) {
            this.currentStudentsCount = currentStudentsCount;
        }

        public void setPresentStudents(int presentStudents) {
            this.presentStudents = presentStudents;
        }

        public void setRequestedStudents(int requestedStudents) {
            this.requestedStudents = requestedStudents;
        }

        public void setStudents(ArrayList<StudentBaseModel> students) {
            this.students = students;
        }

        public void setTimings(ArrayList<Timing> timings) {
            this.timings = timings;
        }

        public LiveCard getLiveCard() {
            return liveCard;
        }

        public void setLiveCard(LiveCard liveCard) {
            this.liveCard = liveCard;
        }

        public void setZoomLiveCard(LiveCard zoomLiveCard) {
            this.zoomLiveCard = zoomLiveCard;
        }

        public void setZoomLiveCardV2(LiveCard zoomLiveCardV2) {
            this.zoomLiveCardV2 = zoomLiveCardV2;
        }
    }

    /**
     * A static nested class, so the mapper can build it through its no-argument constructor.
     * Unlike BatchDetails, its fields carry no a_2 annotation. Its
     * defaults are real values ("" for text, -1 for the int flags), so a key absent from the JSON
     * leaves the default in place instead of zero.
     */
    public static class LiveCard {
        /**
         * Fields are public and also have accessors, so code may read or write them either way;
         * both reach the same storage.
         */
        @SerializedName(value = "imageUrl")
        public String imageUrl = "";

        @SerializedName(value = "text")
        public String text = "";

        /**
         * Object-valued parts such as emblem, emblem2 and the three cta slots start as null, so a
         * card without them needs null checks before use.
         */
        @SerializedName(value = "emblem")
        public Label emblem = null;

        @SerializedName(value = "isZoomUserAuthorized")
        public boolean isZoomUserAuthorized = false;

        @SerializedName(value = "type")
        public int type = -1;

        @SerializedName(value = "cta")
        public CTAModel cta = null;

        @SerializedName(value = "cta1")
        public CTAModel cta1 = null;

        @SerializedName(value = "cta2")
        public CTAModel cta2 = null;

        @SerializedName(value = "isLiveClassEligible")
        public int isLiveClassEligible = -1;

        @SerializedName(value = "showRechargeButton")
        public int showRechargeButton = -1;

        @SerializedName(value = "eligibilityText")
        public String eligibilityText = "";

        @SerializedName(value = "canEdit")
        public int canEdit = -1;

        @SerializedName(value = "canStartnew")
        public int canStartnew = -1;

        @SerializedName(value = "canDelete")
        public int canDelete = -1;

        /**
         * Boxed Integer: Gson writes an explicit JSON null into a boxed field, replacing the -1,
         * whereas for a primitive int a JSON null leaves the initial value; code that unboxes
         * liveSessionId must allow for null.
         */
        @SerializedName(value = "liveSessionId")
        public Integer liveSessionId = -1;

        @SerializedName(value = "emblem2")
        public Label emblem2 = null;

        @SerializedName(value = "text2")
        public String text2 = "";

        /**
         * isAgora starts at 0, not -1 like the other int flags, so an absent key and a sent 0 look
         * the same here.
         */
        @SerializedName(value = "isAgora")
        public Integer isAgora = 0;

        @SerializedName(value = "text1")
        public String text1 = "";

        /**
         * scheduledTime has no numeric starting value and stays null unless the JSON supplies one,
         * so unboxing it needs a null check first.
         */
        @SerializedName("scheduledTime")
        public Long scheduledTime = null;

        /**
         * A primitive int, separate from the boxed liveSessionId above; a JSON null here keeps the
         * -1.
         */
        @SerializedName("sessionId")
        public int sessionId = -1;

        /**
         * meetingId and password start as null, unlike the text fields, which start as "", so
         * string checks on them must handle null.
         */
        @SerializedName(value = "meetingId")
        public String meetingId = null;

        @SerializedName(value = "password")
        public String password = null;

        public int getCanDelete() {
            return canDelete;
        }

        public int getCanEdit() {
            return canEdit;
        }

        public int getCanStartnew() {
            return canStartnew;
        }

        public CTAModel getCta() {
            return cta;
        }

        public CTAModel getCta1() {
            return cta1;
        }

        public CTAModel getCta2() {
            return cta2;
        }

        public String getEligibilityText() {
            return eligibilityText;
        }

        public Label getEmblem() {
            return emblem;
        }

        public Label getEmblem2() {
            return emblem2;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Integer getIsAgora() {
            return isAgora;
        }

        public int getIsLiveClassEligible() {
            return isLiveClassEligible;
        }

        public Integer getLiveSessionId() {
            return liveSessionId;
        }

        public String getMeetingId() {
            return meetingId;
        }

        public String getPassword() {
            return password;
        }

        public Long getScheduledTime() {
            return scheduledTime;
        }

        public int getSessionId() {
            return sessionId;
        }

        public int getShowRechargeButton() {
            return showRechargeButton;
        }

        public String getText() {
            return text;
        }

        public String getText1() {
            return text1;
        }

        public String getText2() {
            return text2;
        }

        public int getType() {
            return type;
        }

        /**
         * The boolean accessors are isZoomUserAuthorized() and setZoomUserAuthorized(), matching a
         * field and JSON key that both begin with "is".
         */
        public boolean isZoomUserAuthorized() {
            return isZoomUserAuthorized;
        }

        public void setCanDelete(int canDelete) {
            this.canDelete = canDelete;
        }

        public void setCanEdit(int canEdit) {
            this.canEdit = canEdit;
        }

        public void setCanStartnew(int canStartnew) {
            this.canStartnew = canStartnew;
        }

        public void setCta(CTAModel cta) {
            this.cta = cta;
        }

        public void setCta1(CTAModel cta1) {
            this.cta1 = cta1;
        }

        public void setCta2(CTAModel cta2) {
            this.cta2 = cta2;
        }

        public void setEligibilityText(String eligibilityText) {
            this.eligibilityText = eligibilityText;
        }

        public void setEmblem(Label emblem) {
            this.emblem = emblem;
        }

        public void setEmblem2(Label emblem2) {
            this.emblem2 = emblem2;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setIsAgora(Integer isAgora) {
            this.isAgora = isAgora;
        }

        public void setIsLiveClassEligible(int isLiveClassEligible) {
            this.isLiveClassEligible = isLiveClassEligible;
        }

        public void setLiveSessionId(Integer liveSessionId) {
            this.liveSessionId = liveSessionId;
        }

        public void setMeetingId(String meetingId) {
            this.meetingId = meetingId;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setScheduledTime(Long scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }

        public void setShowRechargeButton(int showRechargeButton) {
            this.showRechargeButton = showRechargeButton;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setText1(String text1) {
            this.text1 = text1;
        }

        public void setText2(String text2) {
            this.text2 = text2;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Assigns without this. because the parameter name lacks the "is" prefix and so does not
         * shadow the field.
         */
        public void setZoomUserAuthorized(boolean zoomUserAuthorized) {
            isZoomUserAuthorized = zoomUserAuthorized;
        }
    }

}
