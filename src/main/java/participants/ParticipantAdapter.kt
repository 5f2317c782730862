/*
 * Observes the participant count held by the view model of the host LiveSessionActivity and writes
 * it into the sheet; a null count shows as 0.
 */
package participants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.BottomsheetParticipantsBinding
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet with how many people are in the live room, kept current while it is open. */
class ParticipantAdapter : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Observing with viewLifecycleOwner stops the updates once the sheet's view is gone; a
        // host of any other type leaves the count as the layout has it.
        val binding = BottomsheetParticipantsBinding.inflate(inflater, container, false)
        (activity as? LiveSessionActivity)?.mLiveSessionViewModel?.getParticipantCount()?.observe(viewLifecycleOwner) { count ->
            binding.tvParticipantsCount.text = getString(R.string.participants_count, count ?: 0)
        }
        return binding.root
    }
}
