package parentprofile

/** The add / edit parent screen as its presenter sees it. */
interface AddEditParentView : mvp.MvpPresenter {
    fun onParentSaveSuccess()
    fun getCountryIso(): String
    fun setUserDetails(name: String, mobile: String)
}
