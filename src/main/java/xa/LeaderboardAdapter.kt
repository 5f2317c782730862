/*
 * Shows leaderboard rows in a RecyclerView, binding rank, name and score to views found once per
 * holder. The list passed in is the one it edits: setItems appends a page after the existing rows
 * and animates only the inserted range, while clearItems empties it for a fresh start.
 */
package xa

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.leaderboard.Leaderboard

/** The ranked rows of a leaderboard: rank, name and score. */
class LeaderboardAdapter(private val context: Context, private val items: ArrayList<Leaderboard>) :
    RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val rank: TextView = item.findViewById(R.id.tv_rank)
        val name: TextView = item.findViewById(R.id.tv_name)
        val score: TextView = item.findViewById(R.id.tv_score)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_leaderboard, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.rank.text = item.rank.toString()
        holder.name.text = item.name
        // Always two decimals, e.g. 12.5 shows as "12.50"; the default locale applies, so the
        // decimal mark may be a comma.
        holder.score.text = String.format("%.2f", item.score)
    }

    override fun getItemCount() = items.size

    fun setItems(list: List<Leaderboard>) {
        // Position of the first new row, taken before adding; e.g. 20 rows plus 10 new ones are
        // inserted at 20 to 29.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }
}
