/*
 * Lists the other courses of a bundle as check boxes and keeps the chosen ids. Each bind fills a
 * check box from selectedIds. Each tick changes that set and sends the listener a copy, and
 * getSelectedCourseIds also returns a copy, so callers cannot change the adapter's set.
 */
package bundleadapter

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewCourseModel
import utils.ShareHelper

/**
 * The courses offered with the course being bought, each with a check box; every change of the
 * choice is told to the listener. Once payment starts the choice is fixed.
 */
class BundleCourseAdapter(private val listener: BundleCourseListener, private val courseOverview: OverViewCourseModel?) :
    RecyclerView.Adapter<BundleCourseAdapter.BundleViewHolder>() {

    interface BundleCourseListener {
        fun onBuyNowClicked()
        fun onSelectedCoursesChanged(selectedCourses: HashSet<Int>)
    }

    private val courses = ArrayList<BaseBundleModel.BundleCourse>()
    private val selectedIds = HashSet<Int>()
    private var locked = false

    fun setBundleData(bundle: BaseBundleModel?) {
        courses.clear()
        // The course being bought is left out; when the overview has no id, every course stays.
        bundle?.courses?.let { list -> courses.addAll(list.filter { it.id != courseOverview?.details?.id }) }
        notifyDataSetChanged()
    }

    fun getSelectedCourseIds() = HashSet(selectedIds)

    fun prepareForPayment() {
        locked = true
        // Rebinds every row so all check boxes turn disabled.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BundleViewHolder(CheckBox(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: BundleViewHolder, position: Int) {
        val course = courses[position]
        // Cleared first so that setting isChecked on a reused box does not fire the previous
        // course's listener and change the set.
        holder.checkBox.setOnCheckedChangeListener(null)
        // Name, two spaces, then the price as the currency helper formats it.
        holder.checkBox.text = course.name + "  " + ShareHelper.getInstance().formatCurrency(course.price.toString())
        holder.checkBox.isChecked = selectedIds.contains(course.id)
        holder.checkBox.isEnabled = !locked
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            if (checked) selectedIds.add(course.id) else selectedIds.remove(course.id)
            listener.onSelectedCoursesChanged(HashSet(selectedIds))
        }
    }

    override fun getItemCount() = courses.size

    class BundleViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)
}
