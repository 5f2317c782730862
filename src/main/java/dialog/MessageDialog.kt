/*
 * Inflates its view in onCreate, applies the cancelable flag, sets the message and starts the
 * animation from the given raw resource.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import co.valmera.app.databinding.DialogMessageBinding

/** A short message under an animation (a raw Lottie file), closed by a tap outside when cancelable. */
class MessageDialog(
    context: Context,
    type: Int,
    private val message: String,
    private val cancelable: Boolean,
    private val animationRes: Int
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // With cancelable false, a back press does not close the dialog.
        setCancelable(cancelable)
        binding.tvMessage.text = message
        binding.lavAnimation.setAnimation(animationRes)
        binding.lavAnimation.playAnimation()
    }
}
