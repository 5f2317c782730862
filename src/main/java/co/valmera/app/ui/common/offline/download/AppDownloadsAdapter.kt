/*
 * Keeps two lists: items, every content the adapter was given, and shown, the rows on screen after
 * search and sort. Both hold the same content objects, so a state written through items shows in
 * the matching row. setItems and each search result report the row count to the listener, so the
 * screen can switch its empty state.
 */
package co.valmera.app.ui.common.offline.download

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.databinding.ItemOfflineContentBinding
import models.ContentItem
import utils.AppConstants
import java.io.File

/**
 * A course's items on the device: a tap opens a downloaded document or video (on one not yet
 * downloaded it acts as the status button), the status button downloads or removes it. Search
 * filters by name, sort orders by name or download time.
 */
class AppDownloadsAdapter(
    private var items: ArrayList<ContentItem>,
    private var shown: ArrayList<ContentItem>,
    private val listener: AppDownloadsListener
) : RecyclerView.Adapter<AppDownloadsAdapter.ViewHolder>(), Filterable {

    interface AppDownloadsListener {
        fun onDocumentClicked(content: ContentItem)
        fun onVideoClicked(content: ContentItem)
        fun onItemAction(content: ContentItem)
        fun onEmptyStateChanged(count: Int)
        fun onMissingVideo(content: ContentItem)
    }

    class ViewHolder(val binding: ItemOfflineContentBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Content ids whose row shows Sync All instead of its download state.
     */
    private val syncRequired = HashMap<String, String>()

    fun setItems(contentMap: HashMap<String, ContentItem>) {
        /**
         * The order is whatever the map's values give until sort is called; this also drops any
         * search or sort.
         */
        items = ArrayList(contentMap.values)
        shown = ArrayList(items)
        notifyDataSetChanged()
        listener.onEmptyStateChanged(shown.size)
    }

    /** A download's new state, for the row of that content id. */
    fun updateStatus(id: String, status: Int) {
        // A content filtered out of shown still gets the new state, but no row is redrawn.
        val index = shown.indexOfFirst { it.id == id }
        items.filter { it.id == id }.forEach { it.downloadState = status }
        if (index >= 0) notifyItemChanged(index)
    }

    /** The DRM videos (id to download uri) whose licence needs a sync. */
    fun setSyncRequired(paths: HashMap<String, String>) {
        syncRequired.clear()
        syncRequired.putAll(paths)
        notifyDataSetChanged()
    }

    /** 1 by name, 2 newest download first, 3 oldest first; 0 leaves the order. */
    fun sort(sortType: Int) {
        // Sorting reorders only shown, so a new search or setItems drops the order; any other type
        // only redraws.
        when (sortType) {
            1 -> shown.sortBy { it.name.orEmpty().lowercase() }
            2 -> shown.sortByDescending { it.downloadedAt }
            3 -> shown.sortBy { it.downloadedAt }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemOfflineContentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val content = shown[position]
        // States 3 and 4 both count as downloaded; 0 and 2 show Downloading, and any other state
        // shows Download. A needed sync wins over all of these.
        val downloaded = content.downloadState == 3 || content.downloadState == 4
        holder.binding.tvName.text = content.name
        holder.binding.tvStatus.setText(when {
            syncRequired.containsKey(content.id) -> R.string.sync_all
            downloaded -> R.string.downloaded
            content.downloadState == 0 || content.downloadState == 2 -> R.string.downloading
            else -> R.string.download
        })
        holder.binding.tvStatus.setOnClickListener { listener.onItemAction(content) }
        holder.binding.root.setOnClickListener {
            // A row that is not downloaded acts like its status button; a downloaded video whose
            // file is gone goes to onMissingVideo instead of the player.
            when {
                !downloaded -> listener.onItemAction(content)
                content.contentType == AppConstants.ContentType.DOCUMENT.value.toString() -> listener.onDocumentClicked(content)
                File(content.filePath.orEmpty()).exists() -> listener.onVideoClicked(content)
                else -> listener.onMissingVideo(content)
            }
        }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null query matches every item, since every name contains the empty string; results
            // keep the order of items, not of the last sort.
            values = ArrayList(items.filter { it.name.orEmpty().contains(query ?: "", ignoreCase = true) })
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults?) {
            // With no results list, shown falls back to every item.
            shown = results?.values as? ArrayList<ContentItem> ?: ArrayList(items)
            notifyDataSetChanged()
            listener.onEmptyStateChanged(shown.size)
        }
    }
}
