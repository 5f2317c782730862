/*
 * Glide request listener that shows a full-screen roadblock dialog once its bitmap has loaded. The
 * dialog gets the roadblock model, the bitmap and dialog arguments from the activity's view model.
 * A failed load shows nothing.
 */
package co.valmera.app.ui.student.home

import android.graphics.Bitmap
import co.valmera.app.data.model.home.InAppRoadblockResponseModel.InAppRoadblockDataModel
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import dialogs.FullScreenDialog
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.DataSource

class RoadblockImageListener(private val roadblockModel: InAppRoadblockDataModel, private val activity: StudentHomeActivity) : RequestListener<Bitmap> {
    /**
     * Returning true marks the failure as handled, so Glide does not pass it to the target.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>,
        isFirstResource: Boolean
    ) = true

    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        FullScreenDialog.newInstance(roadblockModel, resource, activity.getViewModel().getDialogArgs())
            .show(activity.supportFragmentManager, "FullScreenDialog")
        // True stops Glide from also handing the bitmap to the target.
        return true
    }
}
