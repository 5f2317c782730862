package co.valmera.app.ui.antmedia.ui.session.activities

import c9.DeviceUtils
import co.valmera.app.data.model.antmedia.LeaderboardData
import kotlinx.coroutines.CoroutineScope

internal class LeaderboardPublisher(
    private val leaderboard: List<LeaderboardData>?,
    private val activity: LiveSessionActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        leaderboard?.let {
            activity.setVideoEnabled(true)

            if (DeviceUtils.isKeyboardOpen(activity.window, activity)) return@let

            activity.hideOpenPanels()
            activity.showPanelFragment(activity.leaderboardFragment)

            if (DeviceUtils.isLandscape(activity.resources)) {
                activity.adjustLayoutForLandscape()
            }

            activity.mLiveSessionViewModel.setLeaderboardList(leaderboard as ArrayList<LeaderboardData>)
        } ?: run {
            if (activity.leaderboardFragment.isAdded) {
                if (DeviceUtils.isLandscape(activity.resources)) {
                    activity.replacePanelFragment(activity.defaultPanelFragment)
                } else {
                    activity.leaderboardFragment.dismissLeaderboard()
                }
            }
            activity.setVideoEnabled(false)
        }
    }
}
