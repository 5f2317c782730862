package co.valmera.app.ui.common.liveClasses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.data.model.liveClasses.SlotsLiveClassSuggestionDataModel
import co.valmera.app.databinding.BottomsheetSuggestedLiveClassTimeBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The free times the server suggests for the courses' class; taking the suggestion tells the listener. */
class SuggestedLiveClassTimeBottomSheet(
    private val suggestion: SlotsLiveClassSuggestionDataModel = SlotsLiveClassSuggestionDataModel(),
    private val listener: SuggestedTimeListener? = null
) : BottomSheetDialogFragment() {

    interface SuggestedTimeListener {
        fun onSuggestedTimeSelected()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has no suggestion or listener, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomsheetSuggestedLiveClassTimeBinding.inflate(inflater, container, false)
        binding.tvSuggestionTitle.text = suggestion.title
        binding.tvSuggestionDescription.text = suggestion.description
        suggestion.slots?.forEach { slot -> binding.layoutSlots.addView(TextView(requireContext()).apply { text = slot }) }
        binding.btnUseSuggestedTime.setOnClickListener {
            dismiss()
            listener?.onSuggestedTimeSelected()
        }
        return binding.root
    }
}
