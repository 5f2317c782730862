package sessionstore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentSessionStoreBinding
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity

/** The live room's poll leaderboard as the room last stored it: rank, name and score of each student. */
class SessionStoreFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSessionStoreBinding.inflate(inflater, container, false)
        val leaderboard = (activity as? LiveSessionActivity)?.mLiveSessionViewModel?.getLeaderboardList().orEmpty()
        binding.tvSessionStoreEmpty.visibility = if (leaderboard.isEmpty()) View.VISIBLE else View.GONE
        leaderboard.forEach { line ->
            val row = TextView(requireContext())
            row.text = getString(R.string.session_store_row, line.rank, line.name.orEmpty(), line.score)
            binding.llSessionStoreRows.addView(row)
        }
        return binding.root
    }

    /** Takes the leaderboard off the screen: the room's side menu lets this panel go. */
    fun dismissLeaderboard() {
        (activity as? LiveSessionActivity)?.removeSideMenuFragment()
    }

    companion object {
        @JvmStatic
        fun newInstance() = SessionStoreFragment()
    }
}
