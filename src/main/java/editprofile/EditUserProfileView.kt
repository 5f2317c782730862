/*
 * Declares what the profile section editor must offer: result callbacks for the presenter, OTP
 * steps, and the pickers and removals that field rows call with the row's position.
 */
package editprofile

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel

/** The profile section editor as its presenter, its field rows and its OTP sheets see it. */
interface EditUserProfileView : mvp.ScreenView {
    fun onSaveComplete(baseResponseModel: BaseResponseModel)
    fun onEmailVerified(email: String?, verifyEmailResponseModel: VerifyEmailResponseModel)
    fun showOtpVerification()
    fun onProfileUpdated()
    fun resendEmailOtp()
    /**
     * The position is the field's index in the adapter's list.
     */
    fun openPhotoPicker(position: Int)
    fun openDocumentPicker(position: Int)
    fun onFileRemoved(position: Int)
    fun onPaymentMethodSelected(selectedPaymentGatewayKey: String)
}
