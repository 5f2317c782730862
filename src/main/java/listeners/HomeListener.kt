/*
 * Implemented by the tutor home screen so its tabs and dialogs can reach the shared view model,
 * binding, organisation details and bottom tabs, and can ask the home to refresh, reload tabs or
 * handle a notification intent.
 */
package listeners

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.databinding.ActivityHomeBinding
import h9.AppSharingListener
import viewmodel.TutorHomeViewModel

/** The tutor home as its tabs and dialogs reach it. */
interface HomeListener : AppSharingListener {
    fun requestPermissions(vararg permissions: String): Boolean
    fun getViewModel(): TutorHomeViewModel
    fun getTabs(): ArrayList<BottomTabs>?
    fun setBottomTabs(tabs: ArrayList<BottomTabs>?)
    fun onAddClicked()
    fun loadBottomTabs()
    fun getOrganizationDetails(): OrganizationDetails?
    fun onRefreshRequested()
    fun getViewBinding(): ActivityHomeBinding
    fun handleNotificationIntent()
    fun onTabNameChanged(tabName: String)
    fun onFeatureToggled(status: Boolean)
}
