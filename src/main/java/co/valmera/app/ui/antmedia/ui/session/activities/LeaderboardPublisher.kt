/*
 * Shows or hides the leaderboard. A non-null list turns tutor video on and, outside
 * picture-in-picture, puts the leaderboard fragment in the side menu, fits the view in landscape
 * and stores the list in the view model. A null list hides the leaderboard, or in landscape swaps
 * in the polls fragment, then turns tutor video off.
 */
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
            activity.setTutorVideo(true)

            // Returning from let yields Unit, not null, so the elvis branch is skipped and the
            // list is not stored.
            if (DeviceUtils.isInPipMode(activity.window, activity)) return@let

            activity.disposeSideMenuFragment()
            activity.showSideMenuFragment(activity.leaderboardFragment)

            if (DeviceUtils.isLandscape(activity.resources)) {
                activity.setFitScreenView()
            }

            activity.mLiveSessionViewModel.setLeaderboardList(leaderboard as ArrayList<LeaderboardData>)
        } ?: run {
            if (activity.leaderboardFragment.isAdded) {
                if (DeviceUtils.isLandscape(activity.resources)) {
                    activity.replaceSideMenuFragment(activity.getPollsFragment())
                } else {
                    activity.leaderboardFragment.hideLeaderboard()
                }
            }
            activity.setTutorVideo(false)
        }
    }
}
