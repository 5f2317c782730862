/*
 * Shows the tutor's events in a plain two-line list and loads them once per view. onResume fetches
 * only while the page is not marked loaded, and loadData sets that mark before the request, so
 * repeated resumes do not fetch again. A failed fetch clears the mark so the next resume retries,
 * and a created event or refreshTimetable forces a reload. The events list is shared by the inline
 * adapter and the fetch callback, and both run on the main thread.
 */
package timetable

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.events.EventModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.FragmentHomeListBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import d9.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The tutor home's timetable tab: the tutor's events, and the add button creates one. */
class TimetableFragment : BaseFragment() {
    /** A home that hosts the timetable tab. */
    interface TimetableListener

    private lateinit var binding: FragmentHomeListBinding
    private val disposables = CompositeDisposable()
    /**
     * Backs the adapter directly; it is cleared and refilled in place so the adapter keeps reading
     * the same list.
     */
    private val events = ArrayList<EventModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeListBinding.inflate(inflater, container, false)
        binding.emptyText.setText(R.string.no_events_yet)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder.itemView.findViewById<TextView>(android.R.id.text1).text = events[position].name
                holder.itemView.findViewById<TextView>(android.R.id.text2).text = events[position].eventTime
            }

            override fun getItemCount() = events.size
        }
        return binding.root
    }

    /** The pager resumes only the page it shows: the first time it does, the page loads. */
    override fun onResume() {
        super.onResume()
        if (!isDataLoaded()) loadData()
    }

    override fun loadData() {
        setDataLoaded(true)
        val dataManager = (requireActivity() as BaseActivity).dataManager
        disposables.add(
            dataManager.fetchEvents(dataManager.getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    events.clear()
                    // A response with no data leaves the list empty, which shows the empty text.
                    response.data?.let { events.addAll(it) }
                    binding.recyclerView.adapter?.notifyDataSetChanged()
                    binding.emptyText.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
                }, {
                    // Clears the loaded mark so the next onResume tries the fetch again.
                    setDataLoaded(false)
                    onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun refreshTimetable() {
        // Skipped when the fragment is not attached, since loadData calls requireActivity, which
        // throws when there is no activity.
        if (isAdded) loadData()
    }

    /** Back to the first event, as a page change leaves the tab. */
    fun resetView() {
        // The binding exists only after onCreateView, so a reset before the view is made does
        // nothing.
        if (::binding.isInitialized) binding.recyclerView.scrollToPosition(0)
    }

    fun onAddTimetableClicked() {
        startActivityForResult(Intent(requireContext(), CreateEventActivity::class.java), REQUEST_CREATE_EVENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an event actually created (RESULT_OK) reloads the list; a cancelled create screen
        // does not.
        if (requestCode == REQUEST_CREATE_EVENT && resultCode == Activity.RESULT_OK) refreshTimetable()
    }

    override fun onDestroyView() {
        // Cancels a fetch still running so its callback cannot touch a destroyed binding. It also
        // clears the loaded mark so a new view loads again.
        disposables.clear()
        setDataLoaded(false)
        super.onDestroyView()
    }

    companion object {
        private const val REQUEST_CREATE_EVENT = 1235

        @JvmStatic
        fun newInstance() = TimetableFragment()
    }
}
