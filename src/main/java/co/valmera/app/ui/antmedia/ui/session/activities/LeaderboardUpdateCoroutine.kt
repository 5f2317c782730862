/*
 * Applies a leaderboard update given as a JSON element. A non-null list turns the camera state on,
 * parses the entries and shows them in a freshly shown leaderboard side menu. A null list takes
 * the leaderboard down and turns the camera state off.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.LeaderboardData
import com.google.gson.Gson
import com.google.gson.JsonElement
import c9.DeviceUtils

internal class LeaderboardUpdateCoroutine(
    private val list: JsonElement?,
    private val activity: HMSLiveClassActivity
) {


    fun run() {
        if (list != null) {
            activity.setCameraState(true)
            // In picture-in-picture mode it returns right after setting the camera state, so
            // nothing is parsed or shown.
            if (DeviceUtils.isInPipMode(activity.window, activity)) return
            val leaderBoardList: ArrayList<LeaderboardData> = Gson().fromJson(
                list,
                LeaderboardTypeToken().type
            )
            activity.disposeSideMenuFragment()
            activity.showSideMenuFragment(activity.leaderboardFragment)
            if (DeviceUtils.isLandscape(activity.resources)) {
                activity.resumePlayback()
            }
            activity.mLiveSessionViewModel.setLeaderboardList(leaderBoardList)
        } else {
            // No value for the key: take the leaderboard down again
            if (activity.leaderboardFragment.isAdded()) {
                // This runs only if the leaderboard is added: landscape swaps the side menu to
                // polls, while portrait just hides the leaderboard.
                if (DeviceUtils.isLandscape(activity.resources)) {
                    activity.replaceSideMenuFragment(activity.getPollsFragment())
                } else {
                    activity.leaderboardFragment.hideLeaderboard()
                }
            }
            activity.setCameraState(false)
        }

    }
}
