/*
 * Builds a coach-mark Balloon with a text and a button; pressing the button writes visibilityCount
 * to the data manager and then closes that balloon.
 */
package common

import android.content.Context
import com.skydoves.balloon.Balloon
import data.DataManager

/** Coach marks on the home's toolbar icons. */
object CoachMarkHelper {
    /** A coach mark with its button; the button dismisses it for good, as if shown visibilityCount times. */
    @JvmStatic
    fun createBalloon(context: Context, text: String, ctaText: String, visibilityCount: Int, dataManager: DataManager) =
        Balloon(context, text, ctaText) { balloon ->
            dataManager.setCoachMarkShownCount(visibilityCount)
            balloon.dismiss()
        }
}
