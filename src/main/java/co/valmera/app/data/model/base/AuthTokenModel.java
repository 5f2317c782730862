/*
 * Gson reads the new token and its expiry from the "authToken" object, and the base class supplies
 * the server's message. The nested AuthToken has only getters, so code can read what the server
 * sent but never change it.
 */
package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token refresh.
 */
public class AuthTokenModel extends BaseResponseModel {
    @Expose
    @SerializedName("authToken")
    private AuthToken authToken;

    public AuthToken getAuthToken() {
        return authToken;
    }

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public static class AuthToken {
        @Expose
        @SerializedName("token")
        private String token;

        /**
         * Boxed, so an answer without an expiry gives null, and unboxing that into a long throws.
         */
        @Expose
        @SerializedName("tokenExpiryTime")
        private Long tokenExpiryTime;

        public String getToken() {
            return token;
        }

        public Long getTokenExpiryTime() {
            return tokenExpiryTime;
        }
    }

}
