/*
 * Shows course batches as cards with batch, course, subject and tutor names plus resource counts,
 * and reports a tapped batch to the BatchClickListener given at construction. Each holder's click
 * handler looks up the batch by the holder's current position in the shared batches list. Because
 * addBatches and clearBatches edit that list and redraw all rows, they directly change which batch
 * a tap resolves to.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel

class CourseDetailAdapter(
    private val context: Context,
    private val batches: ArrayList<CourseDetailModel.CourseDetailBatchModel>,
    private val inflater: LayoutInflater = LayoutInflater.from(context),
    private val courseBatchListener: BatchClickListener
) : RecyclerView.Adapter<CourseDetailAdapter.BatchViewHolder>() {

    interface BatchClickListener {
        fun onBatchClicked(batchModel: CourseDetailModel.CourseDetailBatchModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        val view = inflater.inflate(R.layout.item_video_course_overview_batch, parent, false)
        return BatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        val batchModel = batches[position]

        holder.batchNameView.text = batchModel.name
        holder.courseNameView.text = batchModel.course
        holder.subjectNameView.text = batchModel.subject
        holder.tutorNameView.text = batchModel.tutor?.name
        // When resources is null the run block is skipped and the text becomes null. Otherwise
        // getQuantityString picks the plural form for the count and formats the count in, so
        // videos = 1 and videos = 3 can get different wording.
        holder.numVideosView.text = batchModel.resources?.run {
            context.resources.getQuantityString(R.plurals.x_videos_no, videos, videos)
        }
        holder.numFilesView.text = batchModel.resources?.run {
            context.resources.getQuantityString(R.plurals.x_files_no, files, files)
        }
        holder.numTestsView.text = batchModel.resources?.run {
            context.resources.getQuantityString(R.plurals.x_test_no, tests, tests)
        }
    }

    override fun getItemCount(): Int {
        return batches.size
    }

    fun addBatches(batchList: java.util.ArrayList<CourseDetailModel.CourseDetailBatchModel>) {
        // Appends to the same list object passed to the constructor, so the caller's list grows
        // too.
        batches.addAll(batchList)
        notifyDataSetChanged()
    }

    fun clearBatches() {
        batches.clear()
        notifyDataSetChanged()
    }

    inner class BatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val batchNameView: TextView = itemView.findViewById(R.id.tv_batch_name)
        val courseNameView: TextView = itemView.findViewById(R.id.tv_course_name)
        val subjectNameView: TextView = itemView.findViewById(R.id.tv_subject_name)
        val tutorImageView: ImageView = itemView.findViewById(R.id.iv_tutor_dp)
        val tutorNameView: TextView = itemView.findViewById(R.id.tv_tutor_name)
        val numVideosView: TextView = itemView.findViewById(R.id.tv_num_videos)
        val numFilesView: TextView = itemView.findViewById(R.id.tv_num_files)
        val numTestsView: TextView = itemView.findViewById(R.id.tv_num_tests)
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION when the holder has been removed or the data
                // changed before the next layout, and indexing batches with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                courseBatchListener.onBatchClicked(batches[adapterPosition])
            }
        }
    }

}
