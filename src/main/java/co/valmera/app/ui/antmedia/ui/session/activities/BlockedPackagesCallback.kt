/*
 * Handles the result of a blocked-package check: it either shows a warning dialog that lists the
 * returned package names, or dismisses that dialog and lets session setup continue.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Bundle
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import mj.BlockedPackagesChecker
import mj.Logger
import y8.DialogUtils

class BlockedPackagesCallback(
    private val scope: CoroutineScope,
    private val activity: HMSLiveClassActivity
) : BlockedPackagesChecker.Callback {
    override fun onBlockedPackagesFetched(harmfulPackageNames: List<String>) {
        // An inactive scope also takes the else branch, so an empty list and a cancelled scope
        // both end in continueSessionSetup.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            Logger.d("HMSLiveClassActivity", "onBlockedPackagesFetched: ABORT")
            FirebaseAnalytics.getInstance(activity).logEvent(
                "recording",
                Bundle().apply {
                    // The names are joined with the default ", " separator, so [a.b, c.d] is
                    // logged as "a.b, c.d".
                    putString("app_name", harmfulPackageNames.joinToString())
                }
            )
            // The title and message go on endClassDialog after prepareBlockedAppsDialog runs; if
            // endClassDialog is null, neither is set.
            activity.prepareBlockedAppsDialog()
            activity.endClassDialog?.setTitle(R.string.warning)
            activity.endClassDialog?.let {
                DialogUtils.setMessage(
                    it,
                    activity.getString(R.string.please_uninstall_following_apps) +
                            harmfulPackageNames.joinToString("\n")
                )
            }
        } else {
            Logger.d("HMSLiveClassActivity", "onBlockedPackagesFetched: AFFIRMATIVE")
            activity.endClassDialog?.let {
                if (it.isShowing) it.dismiss()
            }
            activity.continueSessionSetup()
        }
    }
}
