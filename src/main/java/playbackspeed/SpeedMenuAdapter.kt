/*
 * One listener serves every item of the speed menu. The caller hears the chosen speed first, then
 * the items' selection is redrawn and the popup closes.
 */
package playbackspeed

import android.view.View
import android.widget.PopupWindow

/**
 * Handles a tap on an item of the speed menu: the item's id less the id base is the speed's index.
 * The tapped item is marked selected and the menu closes.
 */
class SpeedMenuAdapter(
    private val getSpeed: (Int) -> PlaybackSpeed?,
    private val onSpeedClick: (PlaybackSpeed?) -> Unit,
    private val viewIdBase: Int,
    private val speedMenu: PopupWindow?
) : View.OnClickListener {

    override fun onClick(view: View) {
        // For example, with a viewIdBase of 500, a tap on the view whose id is 502 asks getSpeed
        // for index 2.
        onSpeedClick(getSpeed(view.id - viewIdBase))
        val container = view.parent as? android.view.ViewGroup
        if (container != null) {
            for (i in 0 until container.childCount) container.getChildAt(i).isSelected = false
        }
        view.isSelected = true
        speedMenu?.dismiss()
    }
}
