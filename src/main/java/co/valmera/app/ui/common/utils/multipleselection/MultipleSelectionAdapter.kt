/*
 * Shows a filtered view of a Selectable list and tracks checked rows in a map keyed by itemId. The
 * filter method never changes data; it rebuilds filteredData from it. selectedMap persists across
 * filters, so a row keeps its check state while it is hidden.
 */
package co.valmera.app.ui.common.utils.multipleselection

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.Selectable
import selection.SelectableViewHolder
import selection.SelectionListener

class MultipleSelectionAdapter(private val data: ArrayList<Selectable>) : RecyclerView.Adapter<SelectableViewHolder>() {

    private var selectionListener: SelectionCountListener? = null
    /**
     * Keyed by itemId, so the same id coming from data and from addSelectedItems is counted once.
     */
    private val selectedMap = HashMap<String,Selectable>()
    private val filteredData = ArrayList<Selectable>()

    init {
        for(item:Selectable in data){
            // containsKey keeps the first selected item for a repeated id, whereas
            // addSelectedItems overwrites.
            if(item.isSelected&&(!selectedMap.containsKey(item.itemId)))
                selectedMap[item.itemId] = item
        }
        // The listener is still null at this point, so this initial fill reports no count.
        filter("")
    }
    fun getSelectedMap():HashMap<String,Selectable>{
        return selectedMap
    }

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        // Checked state is read from selectedMap, not from item.isSelected, and the callback
        // writes each toggle back into the map.
        holder.bind(filteredData[position], selectedMap.containsKey(filteredData[position].itemId), object : SelectionListener {
            override fun onSelectionChanged(selectable: Selectable, isSelected: Boolean) {
                if (isSelected){
                    getSelectedMap()[selectable.itemId] = selectable
                }
                else{
                    getSelectedMap().remove(selectable.itemId)
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        return SelectableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_multiple_selectable_item_with_image, parent, false))
    }

    override fun getItemCount(): Int {
        return filteredData.size
    }

    fun setSelectionListener(listener: SelectionCountListener) {
        this.selectionListener = listener
    }

    interface SelectionCountListener {
        fun onSelectionCountChanged(count: Int)
    }

    fun addSelectedItems(selectedItems: ArrayList<Selectable>){
        for(selectable in selectedItems){
            selectedMap[selectable.itemId] = selectable
        }
    }

    fun filter(query: String){
        // A blank query, trimmed by the activity to "", restores all rows. Any other query is a
        // case-insensitive substring test; for example, "bat" keeps "Batch 2".
        if(TextUtils.isEmpty(query)){
            filteredData.clear()
            filteredData.addAll(data)
        }
        else{
            filteredData.clear()
            for(selectable in data){
                if(selectable.itemName.contains(query, ignoreCase = true))
                    filteredData.add(selectable)
            }
        }
        selectionListener?.onSelectionCountChanged(filteredData.size)
        notifyDataSetChanged()
    }
}
