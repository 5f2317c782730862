/*
 * Reacts to a blocked-package check made before a live session is joined. When the listener's
 * scope is still active and packages are reported, it logs their names to analytics and turns the
 * activity's leave dialog into a warning listing them. Otherwise it closes any open leave dialog
 * and lets joining continue.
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

internal class BlockedPackagesCallback(
    private val scope: CoroutineScope,
    private val activity: LiveSessionActivity
) : BlockedPackagesChecker.Listener {
    override fun onBlockedPackagesFetched(harmfulPackageNames: List<String>) {
        // Blocking needs both conditions, so an empty list or an inactive scope takes the join
        // path instead.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            Logger.d("LiveSessionActivity", "onBlockedPackagesFetched: ABORT")

            FirebaseAnalytics.getInstance(activity).also { analytics ->
                val bundle = Bundle().apply {
                    // Names are joined with the default ", " separator, so ["a", "b"] becomes "a,
                    // b".
                    putString("app_name", harmfulPackageNames.joinToString())
                }

                analytics.logEvent("recording", bundle)

            }

            activity.showLeaveDialog()

            activity.getLeaveDialog()?.also { dialog ->
                dialog.setTitle(R.string.warning)
            }
            activity.getLeaveDialog()?.also { dialog ->
                DialogUtils.showMessage(
                    dialog,
                    "${activity.getString(R.string.please_uninstall_following_apps)}${harmfulPackageNames.joinToString("\n")}"
                )
            }
        } else {
            Logger.d("LiveSessionActivity", "onBlockedPackagesFetched: AFFIRMATIVE")
            if (activity.getLeaveDialog()?.isShowing == true) activity.getLeaveDialog()?.dismiss()
            activity.continueJoiningSession()
        }
    }

}
