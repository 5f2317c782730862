/*
 * Builds one check box per reason the model carries, each tagged with its reason id. On submit it
 * gathers the ids of the ticked boxes and hands them to the listener with the trimmed description.
 */
package report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.databinding.DialogReportChatBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Reports a conversation: the user ticks the reasons the server offers, may describe it, and submits. */
class ReportChatDialog(
    private val reportChatModel: ReportChatModel = ReportChatModel(),
    private val listener: ReportListener? = null
) : BottomSheetDialogFragment() {

    interface ReportListener {
        fun onReportSubmitted(list: ArrayList<Int>, desc: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the system restores (after a rotation) has no reasons or listener, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    private lateinit var binding: DialogReportChatBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogReportChatBinding.inflate(inflater, container, false)
        // With no title from the server, the default report title shows.
        binding.tvTitle.text = reportChatModel.title ?: getString(R.string.label_report_conversation)
        reportChatModel.reasons?.forEach { reason ->
            binding.llReasons.addView(CheckBox(requireContext()).apply {
                text = reason.name
                tag = reason.id
            })
        }
        binding.btnSubmit.setOnClickListener {
            val ids = ArrayList<Int>()
            // Every child of the reasons layout is read as a check box, so the layout must hold
            // nothing else.
            for (i in 0 until binding.llReasons.childCount) {
                val box = binding.llReasons.getChildAt(i) as CheckBox
                if (box.isChecked) ids.add(box.tag as Int)
            }
            // With nothing ticked, the error shows and the sheet stays open.
            if (ids.isEmpty()) {
                binding.tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The description may be empty; the listener hears before the sheet closes.
            listener?.onReportSubmitted(ids, binding.etDescription.text.toString().trim())
            dismiss()
        }
        return binding.root
    }
}
