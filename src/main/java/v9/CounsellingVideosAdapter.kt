/*
 * A RecyclerView adapter over a list it shares with whoever created it. It binds each video's
 * title into a card, appends pages with addItems, and empties the list with clear.
 */
package v9

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.counselling.CounsellingModel
import co.valmera.app.databinding.ItemCounsellingVideoBinding

/** The counselling videos, one card each with the video's title. */
class CounsellingVideosAdapter(
    val videos: ArrayList<CounsellingModel.CounsellingVideo>,
    private val context: Context
) : RecyclerView.Adapter<CounsellingVideosAdapter.ViewHolder>() {

    fun clear() {
        videos.clear()
        notifyDataSetChanged()
    }

    fun addItems(items: List<CounsellingModel.CounsellingVideo>?) {
        // A null or empty page changes nothing and sends no notification.
        if (items.isNullOrEmpty()) return
        // Insertion is reported as a range at the old end. With 10 items, a page of 10 notifies
        // positions 10 to 19, so the cards already shown are not rebound.
        val start = videos.size
        videos.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCounsellingVideoBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvVideoTitle.text = videos[position].title
    }

    override fun getItemCount() = videos.size

    class ViewHolder(val binding: ItemCounsellingVideoBinding) : RecyclerView.ViewHolder(binding.root)
}
