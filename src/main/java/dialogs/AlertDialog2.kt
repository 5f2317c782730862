/*
 * Fills its views in onCreate and reports each button to the callback with the request code, so
 * one callback can tell several dialogs apart.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import co.valmera.app.databinding.DialogAlert2Binding

/**
 * The app's confirmation dialog: an icon, a title, a message, a confirm button and (unless told
 * not to) a cancel button. The callback hears which closed it, with the dialog's request code.
 */
class AlertDialog2 @JvmOverloads constructor(
    context: Context,
    private val requestCode: Int,
    private val drawableResID: Int,
    private val title: String,
    private val alertMessage: String,
    private val confirmBtnText: String,
    private val callback: ConfirmDialogListener?,
    private val showCancel: Boolean = true,
    private val cancelBtnText: String = "",
    private val isCancelable: Boolean = true
) : Dialog(context) {

    interface ConfirmDialogListener {
        fun onConfirm(requestCode: Int)
        fun onCancel(requestCode: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogAlert2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        // A cancel by back press calls neither callback, as no cancel listener is set.
        setCancelable(isCancelable)
        binding.ivIcon.setImageResource(drawableResID)
        binding.tvTitle.text = title
        // An empty title hides its view, so no blank gap remains.
        binding.tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        binding.tvMessage.text = alertMessage
        binding.btnPositive.text = confirmBtnText
        binding.btnPositive.setOnClickListener {
            // Both buttons dismiss first and then call back, so the dialog is already closing when
            // the callback runs.
            dismiss()
            callback?.onConfirm(requestCode)
        }
        binding.btnNegative.visibility = if (showCancel) View.VISIBLE else View.GONE
        // An empty cancelBtnText keeps the layout's own label.
        if (cancelBtnText.isNotEmpty()) binding.btnNegative.text = cancelBtnText
        binding.btnNegative.setOnClickListener {
            dismiss()
            callback?.onCancel(requestCode)
        }
    }
}
