/*
 * Declares the callback that receives the enquiry once it is saved.
 */
package enquiries

import co.valmera.app.data.model.enquiry.Enquiry

/** A screen that saves an enquiry and hands back the saved one. */
interface EnquiryView : mvp.ScreenView {
    fun returnEnquiry(enquiry: Enquiry)
}
