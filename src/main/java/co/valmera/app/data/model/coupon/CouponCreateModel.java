/*
 * Every field is a boxed type or a Gson JsonArray, so null stands for a value not set yet; no
 * setter checks its input, and each stores what it is given. No field has @SerializedName, so when
 * Gson serializes it the field names themselves are the JSON keys, and renaming a field changes
 * the output.
 */
package co.valmera.app.data.model.coupon;

import com.google.gson.JsonArray;

/**
 * A coupon as the create and edit steps fill it in and send it: the discount, its dates and
 * limits, who and which courses it is for, and the logged selection events.
 */
public class CouponCreateModel {
    private String name;
    private String code;
    private String couponType;
    /**
     * Boxed Booleans: reading one into a primitive boolean before its setter has run throws
     * NullPointerException on unboxing.
     */
    private Boolean applicableToAllStudents;
    private Boolean applicableToAllCourses;
    /**
     * Boxed, so either limit can be left null; the two are stored independently.
     */
    private Integer totalLimit;
    private Integer userLimit;
    private Boolean visible;
    private String discountType;
    private String creditMode;
    /**
     * Stored as given, with no range check: setAmount(2.5f) keeps 2.5.
     */
    private Float amount;
    private Float maxAmount;
    /**
     * Nothing here parses these strings, so their format is the caller's choice.
     */
    private String startDateTime;
    private String endDateTime;
    private Float minimumCartValueAllowed;
    private Boolean active;
    /**
     * Held as raw Gson arrays, so their elements have no typed shape here.
     */
    private JsonArray appliedFiltersCourses;
    private JsonArray appliedFiltersUsers;

    /**
     * Plain accessors with no side effects; each getter returns null until the matching setter
     * runs.
     */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCouponType() { return couponType; }
    public void setCouponType(String couponType) { this.couponType = couponType; }
    public Boolean getApplicableToAllStudents() { return applicableToAllStudents; }
    public void setApplicableToAllStudents(Boolean value) { this.applicableToAllStudents = value; }
    public Boolean getApplicableToAllCourses() { return applicableToAllCourses; }
    public void setApplicableToAllCourses(Boolean value) { this.applicableToAllCourses = value; }
    public Integer getTotalLimit() { return totalLimit; }
    public void setTotalLimit(Integer totalLimit) { this.totalLimit = totalLimit; }
    public Integer getUserLimit() { return userLimit; }
    public void setUserLimit(Integer userLimit) { this.userLimit = userLimit; }
    public Boolean getVisible() { return visible; }
    public void setVisible(Boolean visible) { this.visible = visible; }
    public String getDiscountType() { return discountType; }
    public void setDiscountType(String discountType) { this.discountType = discountType; }
    public String getCreditMode() { return creditMode; }
    public void setCreditMode(String creditMode) { this.creditMode = creditMode; }
    public Float getAmount() { return amount; }
    public void setAmount(Float amount) { this.amount = amount; }
    public Float getMaxAmount() { return maxAmount; }
    public void setMaxAmount(Float maxAmount) { this.maxAmount = maxAmount; }
    public String getStartDateTime() { return startDateTime; }
    public void setStartDateTime(String startDateTime) { this.startDateTime = startDateTime; }
    public String getEndDateTime() { return endDateTime; }
    public void setEndDateTime(String endDateTime) { this.endDateTime = endDateTime; }
    public Float getMinimumCartValueAllowed() { return minimumCartValueAllowed; }
    public void setMinimumCartValueAllowed(Float value) { this.minimumCartValueAllowed = value; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public JsonArray getAppliedFiltersCourses() { return appliedFiltersCourses; }
    /**
     * Keeps the caller's JsonArray reference, not a copy, so later changes to that array show
     * through the getter.
     */
    public void setAppliedFiltersCourses(JsonArray events) { this.appliedFiltersCourses = events; }
    public JsonArray getAppliedFiltersUsers() { return appliedFiltersUsers; }
    public void setAppliedFiltersUsers(JsonArray events) { this.appliedFiltersUsers = events; }
}
