/*
 * Lists tutors as rows with an image, a name and an optional check mark for the sheet that lets a
 * tutor login view payments as another tutor. The list is held by reference and returned as is by
 * getTutorList, so callers see and share the same list object. A row tap passes that row's tutor
 * to the listener, and selectedTutorId decides which row shows the check mark.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.TutorBaseModel;

import java.util.ArrayList;

import co.valmera.app.databinding.ItemTutorBinding;

import utils.ImageLoader;

public class TutorAdapter extends RecyclerView.Adapter<TutorAdapter.TutorViewHolder> {

    public ArrayList<TutorBaseModel> tutorList;
    public TutorSelectListener listener;
    public LayoutInflater inflater;
    /**
     * -1 means no tutor is marked. Any other value is compared with each row's tutor id when the
     * row is bound.
     */
    public int selectedTutorId;

    public TutorAdapter(Context context, ArrayList<TutorBaseModel> tutorList, int selectedTutorId, TutorSelectListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.tutorList = tutorList;
        this.selectedTutorId = selectedTutorId;
        this.listener = listener;
    }

    public void clear() {
        // Empties the shared list itself, so a list from getTutorList is emptied as well.
        tutorList.clear();
        notifyDataSetChanged();
    }

    public ArrayList<TutorBaseModel> getTutorList() {
        return tutorList;
    }

    @NonNull
    @Override
    public TutorAdapter.TutorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemTutorBinding binding = ItemTutorBinding.inflate(inflater, parent, false);
        return new TutorViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull TutorAdapter.TutorViewHolder holder, int position) {
        TutorBaseModel tutorBaseModel = tutorList.get(position);
        ImageLoader.loadImageWithInitials(holder.binding.ivTutor, tutorBaseModel.getImageUrl(), tutorBaseModel.getName());
        holder.binding.tvTutorName.setText(tutorBaseModel.getName());
        // -1 means no tutor is marked as selected
        if (selectedTutorId != -1) {
            // When selectedTutorId is -1, ivSelected keeps whatever visibility the layout or an
            // earlier binding gave it.
            if (tutorBaseModel.getTutorId() == selectedTutorId) {
                holder.binding.ivSelected.setVisibility(View.VISIBLE);
            } else {
                holder.binding.ivSelected.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tutorList.size();
    }

    public void addTutor(TutorBaseModel tutorBaseModel) {
        tutorList.add(tutorBaseModel);
        // The new tutor is always appended, so its index is the last one, size minus one.
        notifyItemInserted(tutorList.size() - 1);
    }

    public void setSelectedTutorId(int selectedTutorId) {
        // Only stores the id. Rows show the new check mark when they are next bound.
        this.selectedTutorId = selectedTutorId;
    }

    public class TutorViewHolder extends RecyclerView.ViewHolder {

        public ItemTutorBinding binding;

        public TutorViewHolder(@NonNull ItemTutorBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View v) {
            // A position of -1 means the row is no longer bound to an item, for example right
            // after a removal, so the tap is ignored rather than indexing the list.
            if (getAbsoluteAdapterPosition() == -1) return;
            listener.onTutorSelected(tutorList.get(getAbsoluteAdapterPosition()));
        }
    }

    public interface TutorSelectListener {

        void onTutorSelected(TutorBaseModel tutorBaseModel);
    }
}
