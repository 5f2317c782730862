/*
 * Shows one level of folders as rows with a single-choice radio button, a name and an open icon,
 * and reports each choice to a listener. Tapping a radio or a name moves the one selected
 * position, rebinds every row so only that row stays checked, and calls onFolderSelected. Tapping
 * the open icon on a row with subfolders calls onSubFolderOpen. The owner fills the list with
 * addFolders after clearFolders, and reads the choice through getSelectedPosition and
 * getSelectedFolder.
 */
package co.valmera.app.ui.common.liveClasses

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import extensions.orFalse
import jc.toVisibility
import co.valmera.app.databinding.GlobalFolderBinding
import java.util.ArrayList

class FolderStructureAdapter (
    private var folderDetailsResultList: ArrayList<FolderDetailsResult>,
    private var folderStructureAdapterListener: FolderStructureAdapterListener,
    private var selectedFolderId:Int?
) :
    RecyclerView.Adapter<FolderStructureAdapter.FolderViewHolder>() {
    /**
     * Index of the chosen row, or -1 when nothing is chosen; -1 equals RecyclerView.NO_POSITION,
     * which callers compare against.
     */
    private var selectedPosition = -1

    interface FolderStructureAdapterListener {
        fun onSubFolderOpen(folderDetailsResult: FolderDetailsResult)
        fun onFolderSelected(folderDetailsResult: FolderDetailsResult)
    }

    inner class FolderViewHolder(val globalFolderBinding: GlobalFolderBinding) :
        RecyclerView.ViewHolder(globalFolderBinding.root) {
        fun bind(folderDetailsResult: FolderDetailsResult) {
            globalFolderBinding.tvFolderName.text = folderDetailsResult?.folderName
            // The checked state is recomputed from selectedPosition on every bind, so a recycled
            // view never keeps an old check.
            globalFolderBinding.rbFolder.isChecked = absoluteAdapterPosition == selectedPosition
            globalFolderBinding.ivOpenFolder.run {
                visibility = folderDetailsResult.hasSubFolders.orFalse().toVisibility()
            }

            globalFolderBinding.rbFolder.setOnClickListener {
                // Tapping the row that is already selected does nothing, so the listener is not
                // called twice for one choice.
                if (selectedPosition == absoluteAdapterPosition) return@setOnClickListener
                selectedPosition = absoluteAdapterPosition
                // Every row is rebound so that bind unchecks the row that was checked before.
                notifyItemRangeChanged(0, folderDetailsResultList.size)
                folderStructureAdapterListener.onFolderSelected(folderDetailsResult)
            }

            globalFolderBinding.tvFolderName.setOnClickListener {
                if (selectedPosition == absoluteAdapterPosition) return@setOnClickListener
                selectedPosition = absoluteAdapterPosition
                notifyItemRangeChanged(0, folderDetailsResultList.size)
                folderStructureAdapterListener.onFolderSelected(folderDetailsResult)
            }

            globalFolderBinding.ivOpenFolder.setOnClickListener {
                if (folderDetailsResult.hasSubFolders.orFalse()){
                    folderStructureAdapterListener.onSubFolderOpen(folderDetailsResult)
                }
            }
            // Checks the initially selected folder once; -1 stops further matching by id
            if(selectedFolderId == null || selectedFolderId != -1) {
                if(!globalFolderBinding.rbFolder.isChecked && selectedFolderId == folderDetailsResult.folderId){
                    globalFolderBinding.rbFolder.isChecked = true
                    selectedFolderId = -1
                }
            }
        }
    }

    /**
     * Precondition: selectedPosition must be a valid index; with -1 the list lookup throws, which
     * is why the fragment checks getSelectedPosition first.
     */
    fun getSelectedFolder(): FolderDetailsResult {
        return folderDetailsResultList[selectedPosition]
    }
    fun getSelectedPosition(): Int {
        return selectedPosition
    }
    fun clearFolders() {
        // The size is read before clearing so the removal notice covers every row that was shown;
        // the selection is reset because the old index no longer points at anything.
        val oldSize = folderDetailsResultList.size
        folderDetailsResultList.clear()
        selectedPosition = -1
        notifyItemRangeRemoved(0, oldSize)
    }
    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        holder.bind(folderDetailsResultList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val binding = GlobalFolderBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return FolderViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return folderDetailsResultList.size
    }

    /**
     * New folders are appended after the existing rows; the parameter shadows the field, so the
     * count notified on the next line is the size of the passed list.
     */
    fun addFolders(folderDetailsResultList: ArrayList<FolderDetailsResult>) {
        this.folderDetailsResultList.addAll(folderDetailsResultList)
        notifyItemRangeChanged(0, folderDetailsResultList.size)
    }
}
