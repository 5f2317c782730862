/*
 * Shows a scrolling list of courses in which each row can be ticked to pick or drop that course,
 * and reports those choices to a CourseSelectionListener. Each row shows the course's picture,
 * text, price and any discount, its purchase or expiry state, and an optional coloured tag. Ticks
 * are kept in selectionMap, keyed by course id, so a recycled row gets its own state back when it
 * is bound again. An optional minimum price disables and dims rows whose final price is below it,
 * and hides their checkbox. setCheckboxVisible and setMinPrice only store a value, so rows change
 * only when they are next bound.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import utils.AppConstants
import utils.DateUtils2
import utils.ImageLoader
import utils.ShareHelper

class CourseSelectionAdapter(context: Context, courseList: ArrayList<CourseBaseModel>, fragmentInteraction: CourseSelectionListener) :
    RecyclerView.Adapter<CourseSelectionAdapter.CourseViewHolder>() {

    interface CourseSelectionListener {
        fun onCourseSelected(courseId: String)
        fun onCourseDeselected(courseId: String)
        fun onViewCourseDetails(course: CourseBaseModel)
    }

    private var courseList: ArrayList<CourseBaseModel>? = courseList
    private var inflater: LayoutInflater? = LayoutInflater.from(context)
    private var context: Context? = context
    /**
     * Read only at the end of onBindViewHolder, together with applicable, to decide whether the
     * row's checkbox is shown.
     */
    private var checkboxVisible: Boolean = false
    /**
     * Goes up or down by one on each checkbox click, and setSelectedCount replaces it outright.
     */
    private var selectedCount = 0
    /**
     * Shared by every row rather than stored per row. It is reassigned during a bind only when
     * minPrice is set, and that bind reads it at the end to decide checkbox visibility.
     */
    private var applicable: Boolean = true
    /**
     * Null turns off the applicability check, and rows then keep whatever enabled state their view
     * already had.
     */
    private var minPrice: Float? = null
    var interactionListener: CourseSelectionListener = fragmentInteraction
    /**
     * True after selectAll until clearSelection or updateCourseList runs, and it makes addCourses
     * pre-tick the courses it appends.
     */
    private var allSelected = false
    /**
     * Keyed by course id, not adapter position, so ticks stay with the same course when the list
     * is replaced or appended. A course that is missing from the map shows unticked.
     */
    var selectionMap: HashMap<Int, Boolean> = HashMap()

    inner class CourseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail = itemView.findViewById<ImageView>(R.id.iv_thumbnail)
        val newLabel = itemView.findViewById<TextView>(R.id.tv_new)
        val title = itemView.findViewById<TextView>(R.id.tv_title)
        val description = itemView.findViewById<TextView>(R.id.tv_description)
        val discountPrice = itemView.findViewById<TextView>(R.id.tv_disc_price)
        val price = itemView.findViewById<TextView>(R.id.tv_price)
        val priceFromWeb: TextView = itemView.findViewById(R.id.tv_price_from_web)
        val discount = itemView.findViewById<TextView>(R.id.tv_discount)
        val freeContentLayout = itemView.findViewById<View>(R.id.ll_free_content)
        val freeContentText = itemView.findViewById<TextView>(R.id.tv_free_content)
        val purchasedText = itemView.findViewById<TextView>(R.id.tv_purchased)
        val priceDetailsLayout = itemView.findViewById<View>(R.id.ll_price_details)
        val courseEndCautionLayout = itemView.findViewById<LinearLayout>(R.id.ll_course_end_caution)
        val courseEndCautionText = itemView.findViewById<TextView>(R.id.tv_course_end_caution)
        val leftLabelLayout = itemView.findViewById<LinearLayout>(R.id.ll_left_label)
        val leftLabelText = itemView.findViewById<TextView>(R.id.tv_left_label)
        val leftLabelTriangle = itemView.findViewById<ImageView>(R.id.iv_left_label_triangle)
        val mainLayout = itemView.findViewById<RelativeLayout>(R.id.rv_main)
        val labelLayout = itemView.findViewById<LinearLayout>(R.id.llLabel)
        val labelText = itemView.findViewById<TextView>(R.id.tvLabel)
        val selectionCheckbox  = itemView.findViewById<CheckBox>(R.id.course_selection_checkbox)
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row view itself. The layout params
     * still come from parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CourseViewHolder(inflater!!.inflate(R.layout.coupon_course_detail_selection_item, parent, false))


    override fun getItemCount(): Int {
        return courseList!!.size
    }

    @SuppressLint("SetTextI18n", "Range")
    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        val model = courseList!![position]
        ImageLoader.load(holder.thumbnail, model.thumbnail, ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_default_placeholder_course))
        // The checkbox is always set to a value, including false, because a recycled holder would
        // otherwise keep the tick from the course it showed before.
        if (selectionMap.containsKey(model.id)) {
            holder.selectionCheckbox.isChecked = selectionMap[model.id] ?: false
        }else {
            holder.selectionCheckbox.isChecked =  false
        }
        // The listener is set again on every bind so that it refers to the course now in this
        // holder and not to an earlier one.
        holder.selectionCheckbox.setOnClickListener {
            onCourseCheckClick(holder,model,it)
        }
        // Optional sections start hidden on every bind so that a recycled row does not keep
        // sections shown for an earlier course. The branches below turn them back on.
        holder.freeContentLayout.visibility = View.GONE
        holder.priceDetailsLayout.visibility = View.GONE
        holder.purchasedText.visibility = View.GONE
        holder.courseEndCautionLayout.visibility = View.GONE
        holder.priceFromWeb.visibility = View.GONE
        holder.leftLabelLayout.visibility = View.GONE

        if (model.faded == 1) {
            holder.itemView.alpha = 0.6F
        } else {
            holder.itemView.alpha = 1F
        }
        holder.title.text = model.name
        if (model.courseDescription != null && !TextUtils.isEmpty(model.courseDescription)) {
            holder.description.text = "${model.courseDescription}\n"
        }
        holder.newLabel.visibility = if (model.isNew == AppConstants.FlagValue.YES.value) View.VISIBLE else View.GONE
        holder.freeContentText.text = context?.getString(R.string.x_free_content_inisde, model.freeResources)
        holder.price.text = ShareHelper.getInstance().formatCurrency(model.price.toString())

        // Handling discount logic
        if (model.discount == 0f) {
            // For example, with minPrice 500 and an undiscounted price of 400, the row gets the
            // not-applicable label and is disabled.
            if (minPrice != null) {
                if (model.price < minPrice!!) {
                    holder.labelText.text = context?.getString(R.string.not_appplicable_on_this_course)
                    holder.mainLayout.isEnabled = false
                    applicable = false
                } else {
                    holder.labelText.text = null
                    holder.mainLayout.isEnabled = true
                    applicable = true
                }
            }
            holder.discountPrice.visibility = View.GONE
            holder.discount.visibility = View.GONE
            holder.price.textSize = 14f
            holder.price.setTextColor(ContextCompat.getColor(context!!, R.color.black))
            // The flag is added and then removed, so the undiscounted price never ends up struck
            // through, even on a row last used for a discounted course.
            holder.price.paintFlags = holder.price.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.price.paintFlags = holder.price.paintFlags and (Paint.STRIKE_THRU_TEXT_FLAG.inv())
        } else {
            holder.discountPrice.visibility = View.VISIBLE
            holder.discount.visibility = View.VISIBLE
            holder.price.textSize = 12f
            holder.price.setTextColor(ContextCompat.getColor(context!!, R.color.colorSecondaryText))
            holder.price.paintFlags = holder.price.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // For example, price 1000 with discount 200 gives a final price of 800. With minPrice
            // 900 the row is then marked not applicable.
            val finalPrice = model.price - model.discount
            if (minPrice != null) {
                if (finalPrice < minPrice!!) {
                    holder.labelText.text = context?.getString(R.string.not_appplicable_on_this_course)
                    holder.mainLayout.isEnabled = false
                    applicable = false
                } else {
                    holder.labelText.text = null
                    holder.mainLayout.isEnabled = true
                    applicable = true
                }
            }

        }
        // Both texts are filled in even when the discount is zero, but in that case the views were
        // hidden above.
        holder.discountPrice.text = ShareHelper.getInstance().formatCurrency((model.price - model.discount).toString())
        // For example, discount 200 on price 1000 gives "20.0%". String.format uses the default
        // locale, so the decimal separator can differ by device.
        holder.discount.text = "${String.format("%.1f", (model.discount / model.price) * 100)}% ${context?.getString(R.string.off_caps)}"

        // Not purchased: a reselling course with isGlobal 1 shows the price-details text, and
        // every other case shows the price block. Purchased: the row shows the start-learning
        // text, plus an end-date warning for a non-lifetime course that has an expiry.
        if (model.isPurchased != -1 && model.isPurchased == AppConstants.FlagValue.NO.value) {
            if (model.isReselling != -1) {
                if (model.isGlobal != null && model.isGlobal == 1) {
                    holder.purchasedText.text = context?.getString(R.string.view_price_details)
                    holder.purchasedText.visibility = View.VISIBLE
                } else {
                    holder.priceDetailsLayout.visibility = View.VISIBLE
                }
            } else {
                holder.priceDetailsLayout.visibility = View.VISIBLE
            }
        } else if (model.isPurchased != -1 && model.isPurchased == AppConstants.FlagValue.YES.value) {
            holder.purchasedText.visibility = View.VISIBLE
            holder.purchasedText.text = context?.getString(R.string.start_learning)
            if(model.isLifetime != null && model.isLifetime == AppConstants.FlagValue.NO.value && !TextUtils.isEmpty(model.expiresAt)) {
                // The 'Z' is matched as a literal, so the time is read in the device's default
                // time zone. If the text does not match the pattern, parse throws and the
                // exception is not caught here.
                val expiryDate: Date =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                        .parse(model.expiresAt)
                val outputDate = SimpleDateFormat(DateUtils2.OUTPUT_DATE_FORMAT, Locale.getDefault()).format(expiryDate)
                holder.courseEndCautionLayout.visibility = View.VISIBLE
                holder.courseEndCautionText.text = context?.getString(R.string.your_course_is_ending_on_date, outputDate)
            }
        }

        // isEnabled changes only in the minPrice checks, so this dims exactly the rows that were
        // marked not applicable.
        if (!holder.mainLayout.isEnabled) {
            holder.mainLayout.alpha = 0.5f
        } else {
            holder.mainLayout.alpha = 1f
        }

        // Handle left label
        if (model.tag != null) {
            val tag = model.tag
            if (tag != null) {
                if (!TextUtils.isEmpty(tag.text)) {
                    holder.leftLabelLayout.visibility = View.VISIBLE
                    holder.leftLabelText.text = tag.text
                    if (!TextUtils.isEmpty(tag.color)) {
                        // Color.parseColor throws IllegalArgumentException for a colour string it
                        // cannot parse, and that would stop the bind.
                        holder.leftLabelText.setTextColor(Color.parseColor(tag.color))
                    }
                    if (!TextUtils.isEmpty(tag.bgColor)) {
                        holder.leftLabelText.setBackgroundColor(Color.parseColor(tag.bgColor))
                    }
                    if (!TextUtils.isEmpty(tag.bgColor)) {
                        holder.leftLabelTriangle.setColorFilter(Color.parseColor(tag.bgColor))
                    }
                } else {
                    holder.leftLabelLayout.visibility = View.GONE
                }
            }
        } else {
            holder.leftLabelLayout.visibility = View.GONE
        }

        // A click on the row body opens details even when the row is not applicable. A disabled
        // view does not deliver clicks, though.
        holder.mainLayout.setOnClickListener {
            onCourseDetailsClick(model,it)
        }

        // The checkbox is shown only when checkboxes are turned on and this row passed the minimum
        // price check.
        if (checkboxVisible && applicable) {
            holder.selectionCheckbox.visibility = View.VISIBLE
        } else {
            holder.selectionCheckbox.visibility = View.GONE
        }
    }


    /**
     * By the time the click listener runs, the CheckBox has already changed its checked state, so
     * isChecked here is the new state. The course id is sent as a string.
     */
    private fun onCourseCheckClick(holder: CourseViewHolder, course: CourseBaseModel, view: View?) {
        if (holder.selectionCheckbox.isChecked) {
            selectionMap[course.id] = true
            selectedCount++
            interactionListener.onCourseSelected(course.id.toString())
        }else {
            selectionMap[course.id] = false
            selectedCount--
            interactionListener.onCourseDeselected(course.id.toString())
        }

    }


    private fun onCourseDetailsClick(course: CourseBaseModel, view: View?) {
        interactionListener.onViewCourseDetails(course)
    }

    // Method to update selection checkbox visibility
    fun setCheckboxVisible(visible: Boolean) {
        checkboxVisible = visible
    }

    /**
     * Passing null leaves the list unchanged but still clears allSelected. selectionMap is kept,
     * so ticks on courses that appear in the new list come back.
     */
    fun updateCourseList(courseList: ArrayList<CourseBaseModel>?) {
        this.allSelected = false
        if (courseList != null) {
            this.courseList = courseList
            notifyDataSetChanged()
        }
    }

    /**
     * Ticks every course currently in the list and redraws. It neither changes selectedCount nor
     * calls the listener.
     */
    fun selectAll() {
        allSelected = true
        courseList?.forEach {
            selectionMap[it.id] = true
        }
        notifyDataSetChanged()
    }

    /**
     * Unticks every course currently in the list and redraws. It neither changes selectedCount nor
     * calls the listener.
     */
    fun clearSelection() {
        allSelected = false
        courseList?.forEach {
            selectionMap[it.id] = false
        }
        notifyDataSetChanged()
    }

    /**
     * Lets the caller set the count directly, for example after selectAll or clearSelection, which
     * do not change it.
     */
    fun setSelectedCount(count: Int){
        selectedCount = count
    }

    /**
     * The new value is only stored. It affects rows when they are next bound, so the caller must
     * refresh the list to apply it to rows already shown.
     */
    fun setMinPrice(minPrice: Float?) {
        this.minPrice = minPrice
    }

    /**
     * Appends to the list the adapter already holds, which is the same ArrayList object passed to
     * the constructor or to updateCourseList. If select-all is on, the new courses are ticked
     * before the redraw.
     */
    fun addCourses(list: ArrayList<CourseBaseModel>?) {
        if (list != null) {
            this.courseList?.addAll(list)
            if (allSelected) {
                list.forEach {
                    selectionMap[it.id] = true
                }
            }
            notifyDataSetChanged()
        }
    }


}
