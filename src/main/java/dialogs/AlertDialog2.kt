package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import co.valmera.app.databinding.DialogAlert2Binding

/**
 * A confirmation dialog: an icon, a title, a message, a confirm button and a cancel button. The
 * listener hears which was tapped, with the request code the dialog was made with.
 */
class AlertDialog2(
    context: Context,
    private val requestCode: Int,
    private val drawableResID: Int,
    private val title: String,
    private val alertMessage: String,
    private val confirmBtnText: String,
    private val callback: ConfirmDialogListener
) : Dialog(context) {

    interface ConfirmDialogListener {
        fun onConfirm(requestCode: Int)
        fun onCancel(requestCode: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogAlert2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivIcon.setImageResource(drawableResID)
        binding.tvTitle.text = title
        binding.tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        binding.tvMessage.text = alertMessage
        binding.btnConfirm.text = confirmBtnText
        binding.btnConfirm.setOnClickListener {
            dismiss()
            callback.onConfirm(requestCode)
        }
        binding.btnCancel.setOnClickListener {
            dismiss()
            callback.onCancel(requestCode)
        }
    }
}
