/*
 * Shows an in-activity toast. After an 800 ms pause it sets the text, shows the container and sets
 * or hides a white-tinted icon, then hides the container 3000 ms later.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.graphics.PorterDuff
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import extensions.hide
import extensions.show
import kotlinx.coroutines.delay

internal suspend fun HMSLiveClassActivity.customToastCoroutine(text: String, icon: Int?) {
    delay(800)
    binding?.toastMessage?.text = text
    binding?.toastContainer?.show()
    if (icon != null)
        binding?.toastIcon?.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                icon,
                theme
            )
        )
    else
        binding?.toastIcon?.hide()
    binding?.toastIcon?.setColorFilter(
        ContextCompat.getColor(this, R.color.white),
        PorterDuff.Mode.SRC_IN
    )
    // The two delays run one after the other, so the toast hides about 3.8 seconds after the call.
    delay(3000)
    binding?.toastContainer?.hide()
}
