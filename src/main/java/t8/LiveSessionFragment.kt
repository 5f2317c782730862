package t8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity

/** The live room's session panel: whether the user is in the class as its tutor or as a student. */
class LiveSessionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveSessionBinding.inflate(inflater, container, false)
        val isTutor = (activity as? LiveSessionActivity)?.isTutor == true
        binding.tvLiveSessionState.text = getString(
            if (isTutor) R.string.live_session_hosting else R.string.live_session_attending
        )
        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance() = LiveSessionFragment()
    }
}
