/*
 * Shows a full-screen dialog built from a SessionDataModel passed in the fragment arguments: an
 * image, heading texts, two button labels and an optional session list. Create it through
 * newInstance so the model is in the arguments before onCreate reads it. Cancel only dismisses.
 * Confirm dismisses and then calls the SessionDialogListener set through setCallback, if one was
 * set.
 */
package co.valmera.app.ui.common.liveClasses

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.SessionDataModel
import co.valmera.app.databinding.DialogSessionInfoBinding
import utils.ImageLoader
import helpers.ResourceHelper
import adapters.SessionListAdapter

class SessionInfoDialog : DialogFragment() {

    private var binding: DialogSessionInfoBinding? = null
    private var sessionData: SessionDataModel? = null
    /**
     * Kept only in this instance, not in the arguments.
     */
    private var listener: SessionDialogListener? = null

    /**
     * Throws if called before onCreateView has inflated the binding.
     */
    private fun getBinding() = binding!!

    fun setCallback(callback: SessionDialogListener) {
        listener = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // API 33 and newer use the typed getParcelable. Older versions read the value untyped
            // and cast it; as? gives null for any other type, which leaves the texts empty.
            sessionData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(SESSION_DATA_MODEL, SessionDataModel::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelable<Parcelable>(SESSION_DATA_MODEL) as? SessionDataModel
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The transparent window background lets the layout's own background show, centred on
        // screen.
        dialog?.window?.run {
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        }
        // Get the current window attributes
        val layoutParams: WindowManager.LayoutParams? = dialog?.window?.attributes
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT

        layoutParams?.run {
            // Asks for the soft keyboard to be shown when this window gains focus.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        }
        // Apply the updated attributes back to the window
        dialog?.window?.attributes = layoutParams
        binding = DialogSessionInfoBinding.inflate(inflater, container, false)
        initView()
        return getBinding().root
    }

    private fun initView() {
        getBinding().rvSessionList.setHasFixedSize(true)
        getBinding().rvSessionList.layoutManager = LinearLayoutManager(requireContext())
        // The orange warning drawable is passed to the loader alongside sessionData?.imageUrl,
        // which may be null.
        ImageLoader.load(binding!!.ivImage, sessionData?.imageUrl, ResourceHelper.getDrawable(R.drawable.ic_warning_orange, requireContext()))
        getBinding().tvHeading.text = sessionData?.headingText
        getBinding().tvSubheading.text = sessionData?.subHeadingText
        getBinding().btnCancel.text = sessionData?.leftButtonText
        getBinding().btnConfirm.text = sessionData?.rightButtonText
        // Without a session list no adapter is attached and the list stays empty.
        sessionData?.sessionList?.let {
            getBinding().rvSessionList.adapter = SessionListAdapter(it)
        }


        getBinding().btnCancel.setOnClickListener {
            this.dismiss()
        }
        getBinding().btnConfirm.setOnClickListener {
            // Dismisses before calling onConfirm, so the callback runs after the dismissal has
            // been requested.
            this.dismiss()
            listener?.onConfirm()
        }

    }

    companion object {
        /**
         * The tag is the simple name of the binding class, not of this dialog class.
         */
        val TAG: String = DialogSessionInfoBinding::class.java.simpleName
        const val SESSION_DATA_MODEL = "SESSION_DATA_MODEL"

        fun newInstance(sessionDataModel: SessionDataModel): SessionInfoDialog {

            val sessionInfoDialog = SessionInfoDialog()
            val arg = Bundle().apply {
                putParcelable(SESSION_DATA_MODEL, sessionDataModel)
            }
            sessionInfoDialog.arguments = arg
            return sessionInfoDialog
        }
    }

    interface SessionDialogListener {
        fun onConfirm()
    }
}
