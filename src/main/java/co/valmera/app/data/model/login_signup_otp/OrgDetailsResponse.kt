/*
 * Unwraps the organisation details answer. The data key holds an object whose organizationDetails
 * key holds the OrganizationDetails record.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OrgDetailsResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var orgDetailsData: OrgDetailsData? = null

    class OrgDetailsData {
        @Expose @SerializedName("organizationDetails") var organizationDetails: OrganizationDetails? = null
    }
}
