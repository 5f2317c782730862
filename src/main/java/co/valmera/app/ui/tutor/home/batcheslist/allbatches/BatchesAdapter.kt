/*
 * Shows batches as RecyclerView rows: each row gets the batch name, an optional label, up to three
 * student avatars, a student count, and a footer that appears only on the last row. The adapter
 * holds the batches list. updateBatches either replaces or appends to that list and then redraws
 * every row. A tap on a row's container goes to the optional OnBatchClickListener with that row's
 * BatchNew.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batchV2.BatchesListingModel.BatchNew
import co.valmera.app.databinding.ItemBatchBinding
import jc.ViewUtils
import utils.ImageLoader

class BatchesAdapter : RecyclerView.Adapter<BatchesAdapter.BatchViewHolder> {

    inner class BatchViewHolder(val binding: ItemBatchBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * This list is changed in place by updateBatches through clear and addAll. A list passed to
     * the constructor is therefore the caller's own list and changes along with it.
     */
    var batches: ArrayList<BatchNew>
    /**
     * This can be null, and then row taps do nothing.
     */
    var listener: OnBatchClickListener? = null

    constructor(batches: ArrayList<BatchNew>, listener: OnBatchClickListener?) {
        this.batches = batches
        this.listener = listener
    }

    interface OnBatchClickListener {
        fun onBatchClick(batch: BatchNew)
    }

    override fun getItemCount(): Int {
        return batches.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        return BatchViewHolder(ItemBatchBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        val batch = batches!![position]
        // Row views are recycled, so every visibility below is set in both branches. Otherwise a
        // row would keep what it showed for an earlier batch.
        holder.binding.studentsLayout.visibility = View.VISIBLE

        holder.binding.tvBatchName.text = batch.name

        if (!TextUtils.isEmpty(batch.labelDesc)) {
            holder.binding.tvLabelDesc.visibility = View.VISIBLE
            holder.binding.tvLabelDesc.text = batch.labelDesc
        } else {
            holder.binding.tvLabelDesc.visibility = View.GONE
        }

        val studentList: ArrayList<StudentBaseModel>? = batch.students

        bindStudentAvatars(studentList, holder)

        // The text uses batch.currentStudentsCount rather than the list size, but appears only
        // when the students list is non-empty. For example, a batch with 40 students and 3 in the
        // list shows the x_students string formatted with 40.
        if (studentList != null && studentList.size > 0) {
            holder.binding.tvStudentsCount.text = holder.itemView.context.getString(R.string.x_students, batch.currentStudentsCount)
            holder.binding.tvStudentsCount.visibility = View.VISIBLE
        } else {
            holder.binding.tvStudentsCount.visibility = View.GONE
        }

        // The menu and status label are hidden on every row this adapter binds.
        holder.binding.menuButton.visibility = View.GONE
        holder.binding.statusLabel.visibility = View.GONE

        // if last item
        holder.binding.footerLayout.root.visibility = ViewUtils.visibilityOf(position == batches!!.size - 1)

        // The listener field is read at tap time, so setting a new listener also affects rows that
        // are already bound.
        holder.binding.batchContainer.setOnClickListener {
            listener?.onBatchClick(batch)
        }
    }

    /**
     * Fills the three avatar slots from the first three students in order and hides the unused
     * slots. A later slot is filled only when the earlier ones were. For example, two students
     * show ivStudentOne and ivStudentTwo and hide ivStudentThree. A null or empty list hides all
     * three, and a null at index 1 stops after the first avatar.
     */
    fun bindStudentAvatars(studentList: ArrayList<StudentBaseModel>?, holder: BatchViewHolder) {
        if (studentList != null && studentList.size > 0) {
            var studentImage: StudentBaseModel

            studentImage = studentList!![0]
            ImageLoader.loadAvatar(holder.binding.ivStudentOne, studentImage.imageUrl, studentImage.name)
            holder.binding.ivStudentOne.visibility = View.VISIBLE

            if (studentList!!.size >= 2 && studentList!![1] != null) {
                studentImage = studentList!![1]!!
                ImageLoader.loadAvatar(holder.binding.ivStudentTwo, studentImage.imageUrl, studentImage.name)
                holder.binding.ivStudentTwo.visibility = View.VISIBLE

                if (studentList!!.size >= 3 && studentList!![2] != null) {
                    studentImage = studentList!![2]!!
                    ImageLoader.loadAvatar(holder.binding.ivStudentThree, studentImage.imageUrl, studentImage.name)
                    holder.binding.ivStudentThree.visibility = View.VISIBLE
                } else {
                    holder.binding.ivStudentThree.visibility = View.GONE
                }
            } else {
                holder.binding.ivStudentTwo.visibility = View.GONE
                holder.binding.ivStudentThree.visibility = View.GONE
            }
        } else {
            holder.binding.ivStudentOne.visibility = View.GONE
            holder.binding.ivStudentTwo.visibility = View.GONE
            holder.binding.ivStudentThree.visibility = View.GONE
        }
    }

    /**
     * If isClear is true, the list is emptied and refilled from batches, and a null batches leaves
     * it empty. If isClear is false, batches is appended, so 10 rows plus a page of 10 gives 20.
     * Every call redraws all rows, which also moves the footer to the new last row.
     */
    fun updateBatches(batches: ArrayList<BatchNew>?, isClear: Boolean) {
        if (isClear) {
            this.batches.clear()
            if (batches != null) {
                this.batches.addAll(batches)
            }
        } else {
            if (this.batches == null) {
                this.batches = ArrayList()
            }
            if (batches != null) {
                this.batches.addAll(batches)
            }
        }
        notifyDataSetChanged()
    }
}
