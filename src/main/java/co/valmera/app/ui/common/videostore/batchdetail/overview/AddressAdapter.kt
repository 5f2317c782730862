/*
 * Shows the caller's address list, one row per ShipmentAddressModel, and reports edit, delete and
 * default taps through Listener by row position.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import extensions.isTrue

/** The saved addresses: the radio marks the default one, with edit and delete on each row. */
class AddressAdapter(
    private val addresses: ArrayList<ShipmentAddressModel>,
    private val listener: Listener
) : RecyclerView.Adapter<AddressAdapter.AddressViewHolder>() {

    interface Listener {
        fun onEditAddress(data: ShipmentAddressModel)
        fun selectAddressAt(position: Int)
        fun showDeleteConfirmation(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AddressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shipment_address, parent, false))

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        val address = addresses[position]
        // Null parts are dropped and empty ones filtered out before joining, so parts A, null, ""
        // and C read "A, C". pinCode is a number and is turned into text first.
        holder.address.text = listOfNotNull(address.address1, address.address2, address.landmark, address.city,
            address.state, address.pinCode?.toString(), address.mobile).filter { it.isNotEmpty() }.joinToString(", ")
        // The radio reflects only isDefault; a tap just reports the row, and the checked state is
        // set again on the next bind.
        holder.default.isChecked = address.isDefault.isTrue()
        // adapterPosition is read at click time, so the row's current place is reported even after
        // rows above it have moved.
        holder.default.setOnClickListener { listener.selectAddressAt(holder.adapterPosition) }
        holder.edit.setOnClickListener { listener.onEditAddress(addresses[holder.adapterPosition]) }
        holder.delete.setOnClickListener { listener.showDeleteConfirmation(holder.adapterPosition) }
    }

    override fun getItemCount() = addresses.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(list: List<ShipmentAddressModel>) {
        // The constructor's list is the adapter's storage, so clearing and refilling it also
        // changes the caller's list object.
        addresses.clear()
        addresses.addAll(list)
        notifyDataSetChanged()
    }

    class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val address: TextView = itemView.findViewById(R.id.tv_address)
        val default: RadioButton = itemView.findViewById(R.id.rb_default)
        val edit: ImageView = itemView.findViewById(R.id.iv_edit_address)
        val delete: ImageView = itemView.findViewById(R.id.iv_delete_address)
    }
}
