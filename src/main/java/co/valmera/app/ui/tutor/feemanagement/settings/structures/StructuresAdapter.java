/*
 * Shows fee structures as a list of rows and passes edit and delete taps to a listener. The
 * adapter keeps the list given to its constructor and changes it in place through clearItems,
 * addStructures and removeStructure. Each of these redraws the whole list with
 * notifyDataSetChanged. Each view holder wires its edit and delete views once, when it is created,
 * and looks up the tapped structure by its current adapter position. onBindViewHolder fills in the
 * name, the auto-structure label, the amount line and the EZ EMI marker.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.structure.FeeStructure;

import java.util.ArrayList;
import java.util.Locale;

import co.valmera.app.databinding.ItemFeeStructureBinding;

import utils.AppConstants;
import utils.ShareHelper;

import androidx.core.content.ContextCompat;

public class StructuresAdapter extends RecyclerView.Adapter<StructuresAdapter.StructureViewHolder> {

    /**
     * This is the same list object the caller passed in, not a copy, so every change made here is
     * seen by the caller and the other way round.
     */
    public ArrayList<FeeStructure> structures;
    public LayoutInflater inflater;
    public Context context;
    public StructureActionListener listener;

    public StructuresAdapter(Context context, ArrayList<FeeStructure> structures, StructureActionListener listener){
        this.context = context;
        this.structures = structures;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * The hosting screen implements this, and both callbacks receive the structure found at the
     * tapped row's position.
     */
    public interface StructureActionListener {
        void onEditStructure(FeeStructure structure);
        void onDeleteStructure(FeeStructure structure);
    }

    public void clearItems(){
        structures.clear();
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull StructureViewHolder holder, int position) {
        FeeStructure structure = structures.get(position);

        holder.binding.tvName.setText(structure.getName());

        // The flags are integers compared with the YES constant's value, so any other value, not
        // just a NO value, shows the off label in the secondary text color.
        if(structure.getAutoStructure() == AppConstants.FlagValue.YES.getValue()){
            holder.binding.tvAutoStructure.setText(R.string.auto_fee_structure_on);
            holder.binding.tvAutoStructure.setTextColor(ContextCompat.getColor(context, R.color.royalblue));
        }
        else{
            holder.binding.tvAutoStructure.setText(R.string.auto_fee_structure_off);
            holder.binding.tvAutoStructure.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        // Fills the format string with the formatted amount and the number of instalments, so a
        // structure with two instalments passes 2 as the second argument.
        holder.binding.tvAmount.setText(String.format(Locale.getDefault(), holder.itemView.getContext().getString(R.string.in_feeStructure_instalments_size), ShareHelper.getInstance().formatAmount(String.valueOf(structure.getAmount())), structure.getInstalments().size()));
        // Both branches are needed because a recycled row keeps the visibility set by its previous
        // binding.
        if(structure.getEzEMIAllowed() == AppConstants.FlagValue.YES.getValue()){
            holder.binding.ezEmiView.setVisibility(View.VISIBLE);
        }else{
            holder.binding.ezEmiView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public StructureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemFeeStructureBinding binding = ItemFeeStructureBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new StructureViewHolder(binding);
    }

    /**
     * Compares the argument with each structure's id and removes only the first match; if nothing
     * matches, the list and the views stay as they are.
     */
    public void removeStructure(int structureId) {
        for(FeeStructure structure : structures){
            if(structure.getId() == structureId){
                structures.remove(structure);
                notifyDataSetChanged();
                // Leaving the loop right after removal is required, because advancing the for-each
                // iterator over an ArrayList that has changed can throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return structures.size();
    }

    public void addStructures(ArrayList<FeeStructure> structures) {
        this.structures.addAll(structures);
        notifyDataSetChanged();
    }

    public class StructureViewHolder extends RecyclerView.ViewHolder {

        public ItemFeeStructureBinding binding;

        public StructureViewHolder(ItemFeeStructureBinding itemFeeStructureBinding) {
            super(itemFeeStructureBinding.getRoot());
            binding = itemFeeStructureBinding;

            // Shown at creation; onBindViewHolder sets the text and color.
            binding.tvAutoStructure.setVisibility(View.VISIBLE);

            binding.editView.setOnClickListener(this::onItemClicked);

            binding.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The NO_POSITION check skips taps on a row that is being removed or is not
                    // yet laid out, when there is no structure to look up.
                    if(listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION){
                        listener.onDeleteStructure(structures.get(getAdapterPosition()));
                    }
                }
            });
        }

        private void onItemClicked(View view) {
            if(listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION){
                listener.onEditStructure(structures.get(getAdapterPosition()));
            }
        }
    }
}
