/*
 * Applies the session watermark and starts its floating animation. A text watermark shows the
 * user's name and contact details over the player. An image watermark shows the organisation's
 * watermark URL, or the organisation logo if that URL is missing or empty, loaded with Glide into
 * the same image view. Both checks are made separately, so both watermarks can show at once.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import com.bumptech.glide.Glide
import c9.DeviceUtils
import extensions.isNotNullAndNotEmpty
import extensions.orFalse
import extensions.show

internal fun loadSessionCoroutine(activity: LiveSessionActivity) {
    if (activity.mLiveSessionViewModel.isWatermarkTextEnabled().orFalse()) {
        activity.getLayoutBinding()?.tvWatermarkName?.text = activity.getUserName()
        // The elvis operator falls back to the email only when the mobile number is null; an empty
        // mobile string is still shown.
        activity.getLayoutBinding()?.tvWatermarkContact?.text =
            activity.getDataManager().getUserMobile() ?: activity.getDataManager().getUserEmail()
        activity.getLayoutBinding()?.watermarkOverlay?.visibility = View.VISIBLE
        activity.getLayoutBinding()?.llWatermark?.visibility = View.VISIBLE
    }

    if (activity.mLiveSessionViewModel.getOrganizationDetails()?.isWatermarkImg.orFalse()) {
        val waterMarkUrl = activity.mLiveSessionViewModel.getOrganizationDetails()?.waterMarkUrl
        if (waterMarkUrl.isNotNullAndNotEmpty()) {
            activity.getLayoutBinding()?.ivWatermark?.let { iv ->
                Glide.with(activity).load(waterMarkUrl).into(iv)
            }
        } else {
            // Without a watermark URL the organisation logo is shown instead
            activity.getLayoutBinding()?.ivWatermark?.let { logo ->
                logo.show()
                // ImageView alpha runs from 0 to 255, so 130 draws the logo at about half opacity.
                logo.imageAlpha = 130
                Glide.with(activity).load(activity.getDataManager().getOrgLogoUrl())
                    .placeholder(R.mipmap.ic_launcher).into(logo)
            }
        }
    }
    // The animation starts whether or not either watermark branch ran, and it receives the
    // activity's lifecycleScope.
    DeviceUtils.startFloatingAnimation(
        activity,
        activity.getLayoutBinding()?.flPlayerContainer,
        activity.getLayoutBinding()?.llWatermark,
        activity.lifecycleScope
    )
}
