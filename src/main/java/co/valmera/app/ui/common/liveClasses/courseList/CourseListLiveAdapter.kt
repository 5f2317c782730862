/*
 * Each row binds a course to a checkbox. A change writes isSelected back into the model, updates
 * selectedIds and notifies the listener with the row position. updateCourses reconciles every new
 * page with selectedIds, so a tick is kept by course id rather than by row and survives the list
 * being cleared.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.databinding.ItemLiveCourseBinding

/**
 * The courses to tick for a live class. The course the class is made from (entityId) stays ticked;
 * ticks survive a new search or page, as the ids ticked here are kept apart from the rows.
 */
class CourseListLiveAdapter(
    private val courses: ArrayList<LiveCourseModel>,
    private val listener: CourseSelectionListener,
    private val entityId: Int
) : RecyclerView.Adapter<CourseListLiveAdapter.CourseViewHolder>() {

    /**
     * Insertion-ordered and free of duplicates, so getSelectedIds returns ids in the order they
     * were first ticked.
     */
    private val selectedIds = LinkedHashSet<Int>()

    interface CourseSelectionListener {
        fun onCourseSelectionChanged(liveCourseModel: LiveCourseModel, i: Int, bool: Boolean)
        fun onCourseRemoved(i: Int)
        fun onCourseAdded(i: Int)
        fun getSelectedCount(): Int?
    }

    inner class CourseViewHolder(private val binding: ItemLiveCourseBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(course: LiveCourseModel) {
            // Removed before the state is set, so reusing a row for another course does not fire
            // the previous course's listener.
            binding.cbCourse.setOnCheckedChangeListener(null)
            binding.cbCourse.text = course.name
            binding.cbCourse.isChecked = course.isSelected == 1
            // The row of entityId's course is disabled, so it cannot be unticked here.
            binding.cbCourse.isEnabled = course.courseId != entityId
            binding.tvStudents.text = binding.root.context.getString(R.string.live_students_count, course.subscribers ?: 0)
            binding.cbCourse.setOnCheckedChangeListener { _, checked ->
                course.isSelected = if (checked) 1 else 0
                course.courseId?.let { if (checked) selectedIds.add(it) else selectedIds.remove(it) }
                // Added or removed is reported before the selection change, and both use the row's
                // current position.
                if (checked) listener.onCourseAdded(absoluteAdapterPosition) else listener.onCourseRemoved(absoluteAdapterPosition)
                listener.onCourseSelectionChanged(course, absoluteAdapterPosition, checked)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CourseViewHolder(ItemLiveCourseBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) = holder.bind(courses[position])

    /**
     * Returns the live list, so changes to it show on the next rebind.
     */
    fun getCourses(): ArrayList<LiveCourseModel> = courses

    /** The ids ticked in this list, whether or not their rows are still shown. */
    fun getSelectedIds(): ArrayList<Int> = ArrayList(selectedIds)

    /** A fresh list replaces the rows, otherwise the page is added to them; rows ticked before stay ticked. */
    fun updateCourses(isInitialFetch: Boolean, list: ArrayList<LiveCourseModel>) {
        if (isInitialFetch) courses.clear()
        // Example: course 7 is ticked, then a search returns it with isSelected 0, and it is shown
        // ticked. A row the server marks selected but the set lacks is added to the set. Ids
        // ticked in earlier lists stay in the set even when the new list lacks them.
        list.forEach { if (it.courseId in selectedIds) it.isSelected = 1 else if (it.isSelected == 1) it.courseId?.let { id -> selectedIds.add(id) } }
        courses.addAll(list)
        notifyDataSetChanged()
    }
}
