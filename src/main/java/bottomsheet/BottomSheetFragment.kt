/*
 * Shows a web page inside a bottom sheet. The URL is paramOne of the DeeplinkModel stored in the
 * arguments, and it loads in a web view with JavaScript enabled. A host activity that implements
 * the listener hears every dismissal, whether from the close icon or any other way the sheet goes
 * away.
 */
package bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.FragmentBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A deeplink's page in a bottom sheet: the browser deeplink's URL (paramOne) opens in a web view.
 * Closing the sheet tells the host.
 */
class BottomSheetFragment : BottomSheetDialogFragment() {

    interface BottomSheetListener {
        fun onCloseSheet()
    }

    companion object {
        fun newInstance(deeplinkModel: DeeplinkModel) = BottomSheetFragment().apply {
            arguments = Bundle().apply { putParcelable("DEEPLINK_MODEL", deeplinkModel) }
        }
    }

    private var listener: BottomSheetListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? BottomSheetListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBottomSheetBinding.inflate(inflater, container, false)
        @Suppress("DEPRECATION")
        val deeplink = arguments?.getParcelable<DeeplinkModel>("DEEPLINK_MODEL")
        // Setting a WebViewClient keeps link navigation inside the web view instead of handing it
        // to a browser app.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.settings.javaScriptEnabled = true
        // With no deeplink or no paramOne nothing loads, and the sheet stays blank.
        deeplink?.paramOne?.let { binding.webView.loadUrl(it) }
        binding.ivClose.setOnClickListener { dismiss() }
        return binding.root
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        listener?.onCloseSheet()
    }
}
