/*
 * Shows recommended faculties as tappable rows with a name and an image, and reports the tapped
 * item to a RecommendedFacultyListener. The adapter keeps its own list, which replaceFaculties
 * swaps out wholesale before a full redraw. Each holder looks up its item in that list by adapter
 * position at click time.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.RecommendedFacultyModel
import util.ColorUtils

class RecommendedFacultiesAdapter(
    private var recommendedFacultyModelList: ArrayList<RecommendedFacultyModel>,
    private var recommendedFacultiesAdapterListener: RecommendedFacultyListener
) : RecyclerView.Adapter<RecommendedFacultiesAdapter.RecommendedFacultyViewHolder>() {

    override fun getItemCount() = recommendedFacultyModelList.size

    override fun onBindViewHolder(holder: RecommendedFacultyViewHolder, position: Int) {
        val recommendedFacultyModel = recommendedFacultyModelList[position]
        holder.bind(recommendedFacultyModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendedFacultyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_overview_faculties, parent, false)
        return RecommendedFacultyViewHolder(view)
    }

    inner class RecommendedFacultyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val facultyImage: ImageView = itemView.findViewById(R.id.iv_faculty_course)
        private val facultyName: TextView = itemView.findViewById(R.id.tv_faculty_course)
        private val container: View = itemView.findViewById(R.id.ll_faculty_course)

        init {
            // Looking up adapterPosition at click time keeps the reported item in step with the
            // list after replaceFaculties. A click on a row at NO_POSITION is ignored.
            container.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                recommendedFacultiesAdapterListener.onFacultyClicked(recommendedFacultyModelList[adapterPosition])
            }
        }

        fun bind(recommendedFacultyModel: RecommendedFacultyModel) {
            with(recommendedFacultyModel) {
                facultyName.text = name
                ColorUtils.loadImage(facultyImage, image, ColorUtils.getPlaceholderColor(name))
            }
        }
    }

    /**
     * Refills the list the adapter already holds instead of swapping the reference, so click
     * handlers that index into recommendedFacultyModelList see the new items. The argument must be
     * a different list object from the adapter's own, because clear runs before addAll.
     */
    fun replaceFaculties(recommendedFacultyModelList: ArrayList<RecommendedFacultyModel>) {
        this.recommendedFacultyModelList.clear()
        this.recommendedFacultyModelList.addAll(recommendedFacultyModelList)
        notifyDataSetChanged()
    }

    interface RecommendedFacultyListener {
        fun onFacultyClicked(faculty: RecommendedFacultyModel)
    }
}
