/*
 * Shows a mutable list of store courses, one row each, and hands a tapped course to the listener.
 * Guest mode hides every price and forces a rebind. The class is open so the grid adapter can
 * reuse the same rows.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import utils.ShareHelper

/** Store courses as rows: name, description and the price to pay (prices are hidden from guests). */
open class CourseListAdapter(
    private val context: Context,
    private val courses: ArrayList<CourseBaseModel>,
    private val listener: CourseItemListener
) : RecyclerView.Adapter<CourseListAdapter.CourseViewHolder>() {

    private var isGuest = false

    fun setGuest(isGuest: Boolean) {
        this.isGuest = isGuest
        notifyDataSetChanged()
    }

    /**
     * The held list itself, not a copy.
     */
    fun getCourses() = courses

    fun clearCourses() {
        courses.clear()
        notifyDataSetChanged()
    }

    fun addCourses(list: ArrayList<CourseBaseModel>?) {
        // A null page adds nothing but still refreshes the whole list.
        list?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CourseViewHolder(LayoutInflater.from(context).inflate(R.layout.item_store_course, parent, false))

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        val course = courses[position]
        holder.nameView.text = course.name
        holder.descriptionView.text = course.courseDescription
        holder.priceView.visibility = if (isGuest) View.GONE else View.VISIBLE
        // The shown amount is price minus discount: a price of 1000 with a discount of 200 is
        // formatted as 800.
        holder.priceView.text = ShareHelper.getInstance().formatCurrency((course.price - course.discount).toString())
        holder.itemView.setOnClickListener { listener.onCourseClick(course) }
    }

    override fun getItemCount() = courses.size

    /**
     * Looks up the three text views once per holder.
     */
    class CourseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tv_course_name)
        val descriptionView: TextView = view.findViewById(R.id.tv_course_description)
        val priceView: TextView = view.findViewById(R.id.tv_course_price)
    }
}
