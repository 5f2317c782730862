/*
 * Binds a fixed list of strings to rows, one string per row; the list is read as given and never
 * changed here.
 */
package cb

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemInfoListBinding

/** A list of points, each shown with a bullet. */
class InfoListAdapter(private val list: List<String>) : RecyclerView.Adapter<InfoListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemInfoListBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Inflated with attachToRoot false, since the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemInfoListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvInfo.text = list[position]
    }
}
