/*
 * A dialog whose content comes from DialogCommonBinding, filled in onCreate from the constructor
 * values. The action button always closes the dialog before calling the optional callback.
 * isCancelable decides whether back presses and outside taps can close it.
 */
package mc

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import co.valmera.app.databinding.DialogCommonBinding

/**
 * A one-button message dialog: an icon, a title, a message and a button that closes it and tells
 * the callback.
 */
class CommonDialog(
    context: Context,
    private val drawableResID: Int,
    private val title: String,
    private val message: String,
    private val buttonText: String,
    private val callback: DialogCallback?,
    private val isCancelable: Boolean
) : Dialog(context) {

    /**
     * onButtonClick runs after dismiss has already been called.
     */
    interface DialogCallback {
        fun onButtonClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogCommonBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setCancelable(isCancelable)
        binding.ivIcon.setImageResource(drawableResID)
        binding.tvTitle.text = title
        binding.tvMessage.text = message
        binding.btnAction.text = buttonText
        binding.btnAction.setOnClickListener {
            dismiss()
            callback?.onButtonClick()
        }
    }
}
