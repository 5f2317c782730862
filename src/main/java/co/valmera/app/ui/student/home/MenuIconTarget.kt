/*
 * Glide target that, once a bitmap loads, finds a bottom-navigation menu item on the activity by
 * id and uses the bitmap as its icon.
 */
package co.valmera.app.ui.student.home

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class MenuIconTarget(private val activity: StudentHomeActivity, private val menuItemId: Int) :
    SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val menuItem = activity.getBinding().bottomNavigation.menu.findItem(menuItemId)
        // If the id is not in the menu, findItem yields null and nothing changes.
        menuItem?.icon = BitmapDrawable(activity.resources, resource)
    }
}
