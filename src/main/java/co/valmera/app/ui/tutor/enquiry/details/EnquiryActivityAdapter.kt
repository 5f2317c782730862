/*
 * Binds one row per activity: a localised type label, the end time reformatted for reading, and
 * the status. Rows report taps to an optional listener. updateActivities replaces the whole list
 * and hides the attached RecyclerView when the new list is empty.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.databinding.ItemEnquiryActivityBinding
import lh.EnquiryDetailsPresenter
import lh.EnquiryDetailsView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * An enquiry's calls, demos and counselling sessions with when they are due and how they went.
 * The list shows itself once it has activities.
 */
class EnquiryActivityAdapter(
    private val context: Context,
    private val activities: ArrayList<EnquiryActivity>,
    private val presenter: EnquiryDetailsPresenter<EnquiryDetailsView>
) : RecyclerView.Adapter<EnquiryActivityAdapter.ActivityViewHolder>() {

    private var clickListener: ((EnquiryActivity?) -> Unit)? = null
    /**
     * Kept from onAttachedToRecyclerView; before that it is null, and updateActivities changes no
     * visibility.
     */
    private var recyclerView: RecyclerView? = null

    fun setActivityClickListener(listener: (EnquiryActivity?) -> Unit) {
        clickListener = listener
    }

    /**
     * A null list empties the adapter. The list is cleared before the new items are added, so the
     * result holds only the new items.
     */
    fun updateActivities(list: ArrayList<EnquiryActivity>?) {
        activities.clear()
        list?.let { activities.addAll(it) }
        notifyDataSetChanged()
        recyclerView?.visibility = if (activities.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ActivityViewHolder(ItemEnquiryActivityBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activity = activities[position]
        // Types other than the three known ones show as the server sent them.
        holder.binding.tvActivityType.text = when (activity.type) {
            "call" -> context.getString(R.string.call)
            "demo" -> context.getString(R.string.demo)
            "counselling" -> context.getString(R.string.counselling)
            else -> activity.type
        }
        // Reads the end time as yyyy-MM-dd'T'HH:mm:ss and shows it as day, short month, year and
        // 12-hour time; a time part of 14:30:00 shows as 02:30 PM. Text after the seconds is
        // ignored by parse. A missing end time throws at !!, and it or an unparseable one falls to
        // the catch, which shows the raw value.
        holder.binding.tvActivityTime.text = try {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
                .format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(activity.endTime!!)!!)
        } catch (e: Exception) {
            activity.endTime
        }
        holder.binding.tvActivityStatus.text = activity.status
        holder.itemView.setOnClickListener { clickListener?.invoke(activity) }
    }

    override fun getItemCount() = activities.size

    class ActivityViewHolder(val binding: ItemEnquiryActivityBinding) : RecyclerView.ViewHolder(binding.root)
}
