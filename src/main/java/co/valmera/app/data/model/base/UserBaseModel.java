/*
 * Holds a user's profile and rights as Gson reads them, and can be stored or passed by Java
 * serialization, since every field is a String or an Integer. Every field is boxed and nullable,
 * so a key the server leaves out reads as null rather than 0. The rights and status fields are
 * numbers, not booleans. Getters and setters only move values; none of them checks or converts
 * anything.
 */
package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A user of the organisation: tutor, student, parent or guest.
 */
public class UserBaseModel implements Serializable {
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("mobile")
    private String mobile;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    /**
     * Kept as the text the server sends; nothing here parses it as a date.
     */
    @Expose
    @SerializedName("dob")
    private String dob;

    @Expose
    @SerializedName("bio")
    private String bio;

    /**
     * Stored as a number; this class neither checks nor maps it.
     */
    @Expose
    @SerializedName("type")
    private Integer type;

    /**
     * This and the fields below it are numeric flags; an absent one is null.
     */
    @Expose
    @SerializedName("isRenewalPending")
    private Integer isRenewalPending;

    @Expose
    @SerializedName("isSubAdmin")
    private Integer isSubAdmin;

    /**
     * Read from its own key, separate from isSubAdmin; neither getter derives one from the other.
     */
    @Expose
    @SerializedName("diySubadmin")
    private Integer diySubadmin;

    @Expose
    @SerializedName("batchFullPermission")
    private Integer batchFullPermission;

    @Expose
    @SerializedName("courseFullPermission")
    private Integer courseFullPermission;

    @Expose
    @SerializedName("freeMaterialEnabled")
    private Integer freeMaterialEnabled;

    @Expose
    @SerializedName("isDiySubAdminSettingEnabled")
    private Integer isDiySubAdminSettingEnabled;

    @Expose
    @SerializedName("isDiySubAdminPremiumStatus")
    private Integer isDiySubAdminPremiumStatus;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getIsRenewalPending() {
        return isRenewalPending;
    }

    public void setIsRenewalPending(Integer isRenewalPending) {
        this.isRenewalPending = isRenewalPending;
    }

    /**
     * The getters hand back the boxed value; unboxing a null one, as in getIsSubAdmin() == 1,
     * throws a NullPointerException.
     */
    public Integer getIsSubAdmin() {
        return isSubAdmin;
    }

    public void setIsSubAdmin(Integer isSubAdmin) {
        this.isSubAdmin = isSubAdmin;
    }

    public Integer getDiySubadmin() {
        return diySubadmin;
    }

    public void setDiySubadmin(Integer diySubadmin) {
        this.diySubadmin = diySubadmin;
    }

    public Integer getBatchFullPermission() {
        return batchFullPermission;
    }

    public void setBatchFullPermission(Integer batchFullPermission) {
        this.batchFullPermission = batchFullPermission;
    }

    public Integer getCourseFullPermission() {
        return courseFullPermission;
    }

    public void setCourseFullPermission(Integer courseFullPermission) {
        this.courseFullPermission = courseFullPermission;
    }

    public Integer getFreeMaterialEnabled() {
        return freeMaterialEnabled;
    }

    public void setFreeMaterialEnabled(Integer freeMaterialEnabled) {
        this.freeMaterialEnabled = freeMaterialEnabled;
    }

    public Integer getIsDiySubAdminSettingEnabled() {
        return isDiySubAdminSettingEnabled;
    }

    public void setIsDiySubAdminSettingEnabled(Integer isDiySubAdminSettingEnabled) {
        this.isDiySubAdminSettingEnabled = isDiySubAdminSettingEnabled;
    }

    public Integer getIsDiySubAdminPremiumStatus() {
        return isDiySubAdminPremiumStatus;
    }

    public void setIsDiySubAdminPremiumStatus(Integer isDiySubAdminPremiumStatus) {
        this.isDiySubAdminPremiumStatus = isDiySubAdminPremiumStatus;
    }
}
