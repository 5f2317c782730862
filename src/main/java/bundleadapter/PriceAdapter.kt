/*
 * Shows checkout price rows from a list that the caller replaces whole. setPriceDetails copies the
 * rows, so later changes to the caller's list do not reach the screen until the list is passed
 * again.
 */
package bundleadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel

/** The price breakdown of a checkout: one row per line, its text and its amount. */
class PriceAdapter : RecyclerView.Adapter<PriceAdapter.PriceViewHolder>() {

    private val rows = ArrayList<CourseCouponsModel.PriceRow>()

    fun setPriceDetails(priceDetails: ArrayList<CourseCouponsModel.PriceRow>) {
        rows.clear()
        rows.addAll(priceDetails)
        notifyDataSetChanged()
    }

    /**
     * Each row is the item_price_row layout; its two text views are found once per holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PriceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_price_row, parent, false))

    override fun onBindViewHolder(holder: PriceViewHolder, position: Int) {
        // Text and value are shown as given, with no formatting here.
        holder.textView.text = rows[position].text
        holder.valueView.text = rows[position].value
    }

    override fun getItemCount() = rows.size

    class PriceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.tv_price_text)
        val valueView: TextView = view.findViewById(R.id.tv_price_value)
    }
}
