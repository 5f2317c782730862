/*
 * Shows a roadblock image as a full-screen dialog. newInstance must set the roadblock, the image
 * and the data manager, because a bare instance shows no image and records nothing.
 */
package dialogs

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import co.valmera.app.data.model.home.InAppRoadblockResponseModel.InAppRoadblockDataModel
import data.DataManager
import mj.DeeplinkHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** An in-app roadblock over the whole screen; a tap opens its deeplink. Its category is recorded as shown. */
class FullScreenDialog : DialogFragment() {
    private var roadblock: InAppRoadblockDataModel? = null
    private var bitmap: Bitmap? = null
    private var dataManager: DataManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the system restores (after a rotation) has no roadblock or image, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The roadblock's category is stored as shown, with today's date as yyyy-MM-dd, when the
        // dialog is built rather than when it is tapped; Locale.US keeps the digits plain.
        roadblock?.roadblockCategoryId?.let {
            dataManager?.setRoadblockShown(it, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        }
        val image = ImageView(requireContext()).apply {
            setImageBitmap(bitmap)
            setOnClickListener {
                // With no deeplink, a tap only closes the dialog.
                roadblock?.deeplink?.let { DeeplinkHandler.openDeeplink(requireActivity(), it, null) }
                dismiss()
            }
        }
        // The system full-screen theme drops the title bar and the status bar.
        return Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(image) }
    }

    companion object {
        @JvmStatic
        fun newInstance(roadblock: InAppRoadblockDataModel, bitmap: Bitmap?, dataManager: DataManager) = FullScreenDialog().apply {
            this.roadblock = roadblock
            this.bitmap = bitmap
            this.dataManager = dataManager
        }
    }
}
