/*
 * Shows sectionList through shown, which search narrows and updateCourses resets, and tells the
 * listener the visible count after each reload or search. Each row shows the course name and a
 * plural-aware count of its downloaded items, and a tap hands the course to the listener.
 * Filtering always works from the full sectionList, so successive searches do not narrow one
 * another.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.databinding.ItemOfflineCourseBinding
import models.ContentItem
import models.ContentSection

/** The downloaded courses, each with its count of downloaded items; search filters them by name. */
class OfflineDownloadAdapter(
    private val context: Context,
    private var sectionList: ArrayList<ContentSection>,
    private val itemList: ArrayList<ContentItem>,
    private val listener: Listener
) : RecyclerView.Adapter<OfflineDownloadAdapter.ViewHolder>(), Filterable {

    interface Listener {
        fun onCountChanged(count: Int)
        fun onCourseClicked(courseData: ContentSection)
    }

    class ViewHolder(val binding: ItemOfflineCourseBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Starts as the same list as sectionList; onCountChanged fires only after updateCourses or a
     * search, not for this starting list.
     */
    private var shown: List<ContentSection> = sectionList

    fun updateCourses(groups: ArrayList<ContentSection>) {
        sectionList = groups
        shown = groups
        notifyDataSetChanged()
        listener.onCountChanged(shown.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemOfflineCourseBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val course = shown[position]
        holder.binding.tvCourseName.text = course.courseName
        // downloadCount both picks the plural form and fills in the number; for example, 1 gives
        // the singular string with 1.
        holder.binding.tvCount.text = context.resources.getQuantityString(R.plurals.downloaded_items, course.downloadCount, course.downloadCount)
        holder.binding.root.setOnClickListener { listener.onCourseClicked(course) }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null query matches every course, and a course with a null name matches only an
            // empty or null query.
            values = sectionList.filter { it.courseName.orEmpty().contains(query ?: "", ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults?) {
            // Falls back to the full sectionList when the results are missing or not a list.
            shown = results?.values as? List<ContentSection> ?: sectionList
            notifyDataSetChanged()
            listener.onCountChanged(shown.size)
        }
    }
}
