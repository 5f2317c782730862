package bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.databinding.SheetLoginErrorBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A blocking login error from the server: its title and text, with Retry and Exit. */
class LoginErrorDynamicBottomSheet(
    private val title: String = "",
    private val description: String = "",
    private val onRetryLogin: () -> Unit = {},
    private val onExit: () -> Unit = {}
) : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has only the defaults above, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isCancelable = false
        val binding = SheetLoginErrorBinding.inflate(inflater, container, false)
        binding.tvTitle.text = title
        binding.tvDescription.text = description
        binding.btRetry.setOnClickListener { dismiss(); onRetryLogin() }
        binding.btExit.setOnClickListener { dismiss(); onExit() }
        return binding.root
    }
}
