/*
 * Maps an OTP request answer with Gson and exposes two null-tolerant getters over the nested data
 * object.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of an OTP request: the OTP session and whether the code may be typed in.
 */
public class GenerateOtpResponse extends BaseResponseModel {
    @Expose
    @SerializedName("data")
    private Data data;

    public static class Data {
        @Expose
        @SerializedName("sessionId")
        private Long sessionId;

        @Expose
        @SerializedName("isManualOtp")
        private Integer isManualOtp;
    }

    /**
     * Returns 0 when data or sessionId is absent, so callers get a primitive without unboxing a
     * null.
     */
    public long getSessionId() {
        return data == null || data.sessionId == null ? 0L : data.sessionId;
    }

    /**
     * Unlike getSessionId, passes null through when data is absent.
     */
    public Integer isManualOtp() {
        return data == null ? null : data.isManualOtp;
    }
}
