/*
 * Renders the room's participant count, a name list and the stage status from the shared app
 * services, redrawing whenever a list-update event arrives on the event bus while the fragment is
 * resumed. Every redraw reads the current participants afresh and rebuilds the list adapter, so
 * nothing is cached between events. The stage flag is pushed in from outside and kept until the
 * next call.
 */
package stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentCallStatsBinding
import events.ListUpdateEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import services.AppServices

/**
 * The live room's side panel on who is in the call: how many, their names (the tutor marked), and
 * whether a student is on stage. It follows the participant list while it is shown.
 */
class CallStats : Fragment() {

    private var binding: FragmentCallStatsBinding? = null
    /**
     * Event-bus subscription, alive only between onResume and onPause.
     */
    private var updates: Disposable? = null
    private var studentOnStage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentCallStatsBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onResume() {
        super.onResume()
        showStats()
        // The immediate draw covers any change made while no subscription was live.
        updates = AppServices.getInstance().getEventBus().observe()
            .filter { it is ListUpdateEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showStats() }
    }

    override fun onPause() {
        updates?.dispose()
        updates = null
        super.onPause()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** Whether a student is speaking on stage now; shown at once when the panel is up. */
    fun setStudentOnStage(onStage: Boolean) {
        studentOnStage = onStage
        showStats()
    }

    private fun showStats() {
        // After onDestroyView the binding is null, so a call such as setStudentOnStage then only
        // stores the flag.
        val views = binding ?: return
        val people = AppServices.getInstance().getParticipants()
        views.tvCallStatsTitle.text = getString(R.string.people_in_the_room, people.size)
        views.tvStageStatus.setText(if (studentOnStage) R.string.a_student_is_on_stage else R.string.no_student_on_stage)
        val names = people.map { p ->
            val name = p.name.orEmpty()
            // Role 0 entries are formatted through participant_tutor, every other role shows the
            // bare name, and a null name becomes empty.
            if (p.role == 0) getString(R.string.participant_tutor, name) else name
        }
        views.lvCallStatsPeople.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
    }

    companion object {
        @JvmStatic
        fun newInstance() = CallStats()
    }
}
