/*
 * Keeps two lists. recipients is the full set, whose isSelected flags are the selection; shown is
 * the subset that filter leaves visible. Selection changes always act on recipients, so filtering
 * never loses a choice. Every change goes through setSelected, which updates the model and reports
 * it to the listener. After each change the whole list is redrawn, because a radio choice or
 * select-all can alter rows other than the tapped one.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.databinding.ItemRecipientBinding

/**
 * Rows of audiences to tick. Rows of type "radio" allow one choice; the others any number. Every
 * change of a row's selection is reported, with whether select-all caused it.
 */
class RecipientsAdapter(
    private val context: Context,
    private var recipients: ArrayList<RecipientModel>,
    private val listener: RecipientSelectListener
) : RecyclerView.Adapter<RecipientsAdapter.ViewHolder>() {

    interface RecipientSelectListener {
        fun onRecipientSelected(recipient: RecipientModel, value: Boolean)
    }

    /**
     * Starts as the same list object as recipients; filter swaps it for a new list, and updateList
     * resets both.
     */
    private var shown: List<RecipientModel> = recipients
    private var checkboxesVisible = true

    class ViewHolder(val binding: ItemRecipientBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemRecipientBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recipient = shown[position]
        holder.binding.tvName.text = recipient.name
        holder.binding.cbSelect.visibility = if (checkboxesVisible) View.VISIBLE else View.GONE
        holder.binding.cbSelect.isChecked = recipient.isSelected
        holder.binding.root.setBackgroundColor(
            if (recipient.isSelected) ContextCompat.getColor(context, R.color.lightgreen) else Color.TRANSPARENT
        )
        // A tap anywhere on the row changes the model; the checkbox and the background follow on
        // the next bind.
        holder.binding.root.setOnClickListener { toggle(recipient) }
    }

    private fun toggle(recipient: RecipientModel) {
        // Tapping an already selected radio row only redraws. Otherwise every selected row in the
        // full list, radio or not, is cleared and reported before the tapped row is selected. For
        // example, with A and B ticked, tapping radio row C reports A, then B, then C.
        if (recipient.type == "radio") {
            if (recipient.isSelected) return notifyDataSetChanged()
            recipients.filter { it.isSelected }.forEach { setSelected(it, false, false) }
        }
        // For rows that are not radio, this is a plain toggle of the tapped row alone.
        setSelected(recipient, !recipient.isSelected, false)
        notifyDataSetChanged()
    }

    private fun setSelected(recipient: RecipientModel, selected: Boolean, bySelectAll: Boolean) {
        recipient.isSelected = selected
        // The listener receives the model itself, whose isSelected already holds the new state;
        // the boolean only says whether select-all caused the change.
        listener.onRecipientSelected(recipient, bySelectAll)
    }

    fun updateList(list: ArrayList<RecipientModel>) {
        recipients = list
        shown = list
        notifyDataSetChanged()
    }

    /**
     * Rows hidden by the filter count too, and an empty list counts as all selected.
     */
    fun isAllSelected() = recipients.all { it.isSelected }

    fun setCheckboxesVisible(visible: Boolean) {
        checkboxesVisible = visible
        notifyDataSetChanged()
    }

    /** 1 selects every row, 0 clears them all. */
    fun setAllSelected(allSelected: Int) {
        // Only rows whose state differs are changed and reported, so a second identical call
        // reports nothing. Any value other than 1 clears, so 2 acts like 0.
        recipients.filter { it.isSelected != (allSelected == 1) }.forEach { setSelected(it, allSelected == 1, true) }
        notifyDataSetChanged()
    }

    /** Shows the rows whose name contains the text; null shows all. */
    fun filter(text: String?) {
        // Matching ignores case, and rows with a null name never match. An empty string matches
        // every row that has a name.
        shown = if (text == null) recipients else recipients.filter { it.name?.contains(text, true) == true }
        notifyDataSetChanged()
    }

    /**
     * Taken from the full list, so rows hidden by the filter are included.
     */
    fun getSelectedList() = recipients.filter { it.isSelected }
}
