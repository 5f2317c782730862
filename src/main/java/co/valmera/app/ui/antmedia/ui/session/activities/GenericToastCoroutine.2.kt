/*
 * Shows a temporary toast inside the session layout. After an 800 ms pause it sets the message and
 * the optional icon and shows the container, then waits three more seconds and hides it. Being a
 * suspend function, it must run inside a coroutine.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.graphics.PorterDuff
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import extensions.hide
import extensions.visible
import kotlinx.coroutines.delay

class GenericToastCoroutine(
    private val activity: LiveSessionActivity,
    private val message: String?,
    private val iconRes: Int?
) {

    suspend fun invoke() {
        delay(800)
        activity.getLayoutBinding()?.let { binding ->
            binding.toastMessage?.text = message
            binding.toastContainer?.visible()
            if (iconRes != null) {
                binding.toastIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(activity.resources, iconRes, activity.theme)
                )
            } else {
                binding.toastIcon?.hide()
            }
            binding.toastIcon?.setColorFilter(
                ContextCompat.getColor(activity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
        }
        // If the coroutine is cancelled during this wait, the toast stays visible.
        delay(3000)
        // The binding is fetched again because it may have become null during the wait.
        activity.getLayoutBinding()?.toastContainer?.hide()
    }
}
