/*
 * Callbacks for saving a parent, plus the country code the presenter sends.
 */
package parentprofile

/** The add / edit parent screen as its presenter sees it. */
interface AddEditParentView : mvp.ScreenView {
    fun onParentSaveSuccess()
    fun getCountryIso(): String
    fun setUserDetails(name: String, mobile: String)
}
