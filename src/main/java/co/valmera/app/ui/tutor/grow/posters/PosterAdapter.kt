/*
 * A RecyclerView adapter that shows each poster's template image and opens EditPosterActivity for
 * the tapped poster. setItems either replaces or extends the list, then redraws every row.
 */
package co.valmera.app.ui.tutor.grow.posters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.databinding.PosterItemBinding
import utils.ImageLoader

class PosterAdapter : RecyclerView.Adapter<PosterAdapter.PosterViewHolder>() {

    /**
     * Only setItems changes this list; the adapter reads it by position.
     */
    private val items = ArrayList<PosterItemModel>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterViewHolder {
        val binding = PosterItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PosterViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
        val item = items[position]
        val imageUri = item.templateImage
        // ImageLoader puts the template image into the row's ImageView.
        ImageLoader.loadImage(holder.imageView, imageUri)

        // The click listener is set again on every bind, so a recycled holder opens the poster it
        // now shows.
        holder.imageView.setOnClickListener { view ->
            onItemClick(position, holder, view)
        }


    }

    private fun onItemClick(position: Int, holder: PosterViewHolder, view: View) {

        val map = HashMap<String, Any?>()
        map["imageId"] = items[position].id
        // The holder's own context starts the activity; createIntent receives the PosterItemModel
        // at this position.
        holder.itemView.context.startActivity(
            EditPosterActivity.createIntent(
                holder.itemView.context,
                items[position]
            )
        )
    }

    override fun getItemCount(): Int = items.size

    fun setItems(newItems: ArrayList<PosterItemModel>, clearExisting: Boolean) {
        // With clearExisting false, new items are appended, so 10 existing plus 10 new gives 20
        // rows.
        if (clearExisting) items.clear()
        items.addAll(newItems)
        // This redraws all rows rather than just the added range.
        notifyDataSetChanged()
    }

    inner class PosterViewHolder(val binding: PosterItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val imageView: ImageView = binding.ivPoster
    }

}
