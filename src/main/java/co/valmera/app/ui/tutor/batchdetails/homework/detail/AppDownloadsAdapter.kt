/*
 * RecyclerView adapter over the list it is given. Each row shows a student's photo or initials,
 * name and coloured status. A tap reports the row's id to the listener. setStudents and
 * addStudents change that same list.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.databinding.ItemHomeworkStudentBinding
import utils.ImageLoader

/** The students of a homework with the status of each; a tap opens that student's homework. */
class AppDownloadsAdapter(
    private val context: Context,
    private val homeworkId: Int,
    private val students: ArrayList<AssignmentStudentDetail>,
    private val listener: AppDownloadsListener
) : RecyclerView.Adapter<AppDownloadsAdapter.ViewHolder>() {

    interface AppDownloadsListener {
        fun openStudentHomework(studentHwId: Int)
    }

    /**
     * Clears and then appends, so the list given must be a different object from the adapter's
     * own. Passing the same one would leave it empty.
     */
    fun setStudents(list: ArrayList<AssignmentStudentDetail>) {
        students.clear()
        addStudents(list)
    }

    fun addStudents(list: ArrayList<AssignmentStudentDetail>) {
        students.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = students.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemHomeworkStudentBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val student = students[position]
        ImageLoader.loadImageWithInitials(holder.binding.ivStudent, student.imageUrl, student.studentName)
        holder.binding.tvStudentName.text = student.studentName
        holder.binding.tvStatus.text = student.statusValueToShow
        // statusColor must be a string Color.parseColor accepts, such as "#FF0000". A null one
        // leaves the text colour as the recycled row last had it.
        student.statusColor?.let { holder.binding.tvStatus.setTextColor(Color.parseColor(it)) }
        holder.binding.root.setOnClickListener { listener.openStudentHomework(student.id) }
    }

    class ViewHolder(val binding: ItemHomeworkStudentBinding) : RecyclerView.ViewHolder(binding.root)
}
