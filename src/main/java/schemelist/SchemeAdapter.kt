/*
 * Adapts a list of EzCredit schemes to rows showing each scheme's name and terms. updateSchemes
 * copies the given list into the adapter's own list and redraws every row. Later changes to the
 * caller's list do not show until updateSchemes is called again.
 */
package schemelist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.ezcredit.EzCreditScheme
import co.valmera.app.databinding.ItemSchemeBinding

/** One row per EMI scheme: its name and its months and interest. */
class SchemeAdapter : RecyclerView.Adapter<SchemeAdapter.SchemeViewHolder>() {
    private val schemes = ArrayList<EzCreditScheme>()

    class SchemeViewHolder(val binding: ItemSchemeBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateSchemes(list: List<EzCreditScheme>) {
        schemes.clear()
        schemes.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SchemeViewHolder(ItemSchemeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = schemes.size

    override fun onBindViewHolder(holder: SchemeViewHolder, position: Int) {
        val scheme = schemes[position]
        holder.binding.tvSchemeName.text = scheme.name
        // Tenure goes into the string as it is, and the rate as its text: for example, 12.5
        // becomes "12.5".
        holder.binding.tvSchemeTerms.text = holder.itemView.context.getString(
            R.string.scheme_months_interest, scheme.tenure, scheme.interestRate.toString())
    }
}
