/*
 * Shows faculty rows, each with a name and an image, in a RecyclerView backed by a mutable list
 * the adapter holds. updateFaculties fills that list and redraws it. Tapping a row's delete icon
 * hands the item and its position to the StoreFacultyListener, which is left to do the removal.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import util.ColorUtils

class FacultiesAdapter(
    private var facultyList: ArrayList<FacultiesInfoModel>,
    private var listener: StoreFacultyListener
) : RecyclerView.Adapter<FacultiesAdapter.StoreFacultyViewHolder>() {

    override fun getItemCount() = facultyList.size

    override fun onBindViewHolder(holder: StoreFacultyViewHolder, position: Int) {
        val faculty = facultyList[position]
        holder.bind(faculty)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreFacultyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_store_faculty, parent, false)
        return StoreFacultyViewHolder(view)
    }

    interface StoreFacultyListener {
        fun onFacultyDeleteClicked(facultiesInfoModel: FacultiesInfoModel, position: Int)
    }

    inner class StoreFacultyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val facultyImage: ImageView = itemView.findViewById(R.id.iv_store_faculty)
        private val deleteIcon: ImageView = itemView.findViewById(R.id.iv_faculty_delete)
        private val facultyName: TextView = itemView.findViewById(R.id.tv_store_faculty)
        private val container: View = itemView.findViewById(R.id.ll_store_faculty)

        /**
         * The handler is set once per holder, so it reads adapterPosition when the click happens
         * instead of keeping the item that was bound. NO_POSITION means the row is not currently
         * laid out, for example while it is being removed, and then the click is dropped.
         */
        init {
            deleteIcon.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                listener.onFacultyDeleteClicked(facultyList[adapterPosition], adapterPosition)
            }
        }

        fun bind(facultiesInfoModel: FacultiesInfoModel) {
            with(facultiesInfoModel) {
                facultyName.text = name
                ColorUtils.loadImage(facultyImage, image, ColorUtils.getPlaceholderColor(name))
            }
        }
    }

    /**
     * With clear true the list is replaced; otherwise the new items are appended after the old
     * ones. For example, 3 shown plus 2 passed with clear false gives 5 rows. Both cases end in a
     * full notifyDataSetChanged.
     */
    fun updateFaculties(clear: Boolean, facultiesInfoModelList: ArrayList<FacultiesInfoModel>) {
        if (clear) {
            facultyList.clear()
        }
        facultyList.addAll(facultiesInfoModelList)
        notifyDataSetChanged()
    }

}
