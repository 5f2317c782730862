/*
 * A read-only list of a coupon's students. It keeps its own copy of the rows and rebinds the whole
 * list on every change. setStudents replaces the rows for a fresh load and addStudents appends the
 * next page, so a pager calls them in that order.
 */
package coupondetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.StudentItemBinding
import couponselection.BaseUserModel
import utils.ImageLoader

/** The students a coupon is for: photo, name and mobile, without selection. */
class StudentDetailsAdapter(context: Context) : RecyclerView.Adapter<StudentDetailsAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Owned by the adapter; the lists passed in are copied into it and not kept.
     */
    private val students = ArrayList<BaseUserModel>()

    class ViewHolder(val binding: StudentItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(StudentItemBinding.inflate(inflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val student = students[position].student
        holder.binding.tvName.text = student?.name
        holder.binding.tvNumber.text = student?.mobile
        ImageLoader.loadImageWithInitials(holder.binding.ivPhoto, student?.imageUrl, student?.name)
        // The shared row layout carries a selection box and an about link. Both are hidden here
        // because this list only displays students.
        holder.binding.chkSelected.visibility = View.GONE
        holder.binding.aboutStudent.visibility = View.GONE
    }

    override fun getItemCount() = students.size

    fun setStudents(list: List<BaseUserModel>?) {
        students.clear()
        if (list != null) students.addAll(list)
        notifyDataSetChanged()
    }

    fun addStudents(list: List<BaseUserModel>?) {
        if (list != null) students.addAll(list)
        notifyDataSetChanged()
    }
}
