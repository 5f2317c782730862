/*
 * Binds the state picker's rows. Item count, positions and row content all come from shownStates.
 * Each row shows the state's name, is highlighted when it matches selectedState, and reports a tap
 * to the OnStateSelectedListener with the state it was bound to.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The states of the state picker sheet; a tap picks one. */
class StatePickerAdapter(
    private val states: List<GetOverviewModel.States>,
    private val shownStates: List<GetOverviewModel.States>,
    private val selectedState: GetOverviewModel.States?,
    private val listener: OnStateSelectedListener
) : RecyclerView.Adapter<StatePickerAdapter.StateViewHolder>() {

    interface OnStateSelectedListener {
        fun onStateSelected(countryResponse: GetOverviewModel.States)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_state_picker, parent, false))

    override fun onBindViewHolder(holder: StateViewHolder, position: Int) {
        val state = shownStates[position]
        holder.name.text = state.name
        // Selection is matched by id rather than by object, so a separately fetched State with the
        // same id still shows as selected. When selectedState is null, its id is compared as null.
        holder.name.isSelected = state.id == selectedState?.id
        // The click listener is set again on every bind, replacing the one a recycled view
        // carried. A tap therefore always reports the state currently shown in that row.
        holder.itemView.setOnClickListener { listener.onStateSelected(state) }
    }

    override fun getItemCount() = shownStates.size

    class StateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_state_name)
    }
}
