/*
 * Observes the room activity's view model for the current poll and redraws its question and option
 * rows on each emission, sending taps back to the activity. The leaderboard is read once when the
 * view is created and is not refreshed afterwards.
 */
package t8

import actions.ActionHandler
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.databinding.FragmentLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity

/**
 * The live room's polls panel: the open poll's options as the room labels them (A, B, ...), a tap
 * answering through the room, the results the room merges into the poll, and the leaderboard the
 * room stored before showing the panel.
 */
class LiveSessionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveSessionBinding.inflate(inflater, container, false)
        // The fragment must be hosted by LiveSessionActivity, which must also implement
        // ActionHandler.ActionListener for option taps.
        val viewModel = (activity as LiveSessionActivity).mLiveSessionViewModel
        viewModel.getOptionData().observe(viewLifecycleOwner) { showPoll(binding, it) }
        val leaderboard = viewModel.getLeaderboardList()
        // An empty leaderboard hides its header; rows are appended in list order.
        binding.tvLiveSessionLeaderboard.visibility = if (leaderboard.isEmpty()) View.GONE else View.VISIBLE
        leaderboard.forEach { line ->
            val row = TextView(requireContext())
            row.text = getString(R.string.session_store_row, line.rank, line.name.orEmpty(), line.score)
            binding.llLiveSessionLeaderboard.addView(row)
        }
        return binding.root
    }

    private fun showPoll(binding: FragmentLiveSessionBinding, poll: CreatedPollData) {
        binding.tvLiveSessionQuestion.text = poll.question
        // Old rows are removed first, so each emission shows exactly the latest option list.
        binding.llLiveSessionOptions.removeAllViews()
        // A null option list shows no options; results are cut to a whole percent, so 66.7 shows
        // as 66.
        poll.optionList?.forEach { option ->
            val row = TextView(requireContext())
            // The room names each option ("A.") as it merges the results in.
            row.text = if (option.name == null) option.text
            else getString(R.string.live_poll_result, option.text, option.percent.toInt())
            row.setOnClickListener { (activity as ActionHandler.ActionListener).submitPollOption(option) }
            binding.llLiveSessionOptions.addView(row)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = LiveSessionFragment()
    }
}
