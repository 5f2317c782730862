/*
 * Fills in the floating watermark and starts the floating animation on the player container. The
 * name-and-contact text overlay appears only when the view model's floating flag is enabled. The
 * watermark image appears only when the organization details enable it. The animation starts in
 * both cases and is tied to the activity's lifecycle scope.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import c9.DeviceUtils
import jc.ViewUtils

// Fills in the floating watermark and starts its animation
class StartFloatingAnimationCoroutine(private val activity: HMSLiveClassActivity) {
    operator fun invoke() {
        val branchData = activity.mLiveSessionViewModel.getFloatingWatermarkFlag()
        if (ViewUtils.isEnabled(branchData)) {
            activity.binding?.tvWatermarkName?.text = activity.getUserName()
            // Shows the mobile number, or the email when the mobile getter returns null.
            activity.binding?.tvWatermarkContact?.text = activity.getDataManager().getUserMobile() ?: activity.getDataManager().getUserEmail()
            activity.binding?.viewOverlay?.visibility = View.VISIBLE
            activity.binding?.viewPlaceholder?.visibility = View.VISIBLE
        }

        val organizationDetails = activity.mLiveSessionViewModel.getOrganizationDetails()
        if (ViewUtils.isEnabled(organizationDetails?.isWatermarkImg)) {
            val watermarkUrl = activity.mLiveSessionViewModel.getOrganizationDetails()?.waterMarkUrl
            if (ViewUtils.isValid(watermarkUrl)) {
                activity.binding?.ivWatermark?.let { Glide.with(activity).load(watermarkUrl).into(it) }
            } else {
                activity.binding?.ivWatermark?.let { imageView ->
                    ViewUtils.show(imageView)
                    imageView.imageAlpha = 130
                    Glide.with(activity).load(activity.getDataManager().getOrgLogoUrl()).placeholder(co.valmera.app.R.mipmap.ic_launcher).into(imageView)
                }
            }
        }
        // Runs even when neither watermark is enabled.
        DeviceUtils.startFloatingAnimation(activity, activity.binding?.flPlayerContainer, activity.binding?.viewPlaceholder, activity.lifecycleScope)
    }
}
