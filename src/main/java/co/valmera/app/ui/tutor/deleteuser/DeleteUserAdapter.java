/*
 * A RecyclerView adapter over a mutable list of user models, used for the delete-users screen.
 * Each row shows the photo or initials, the name, the mobile number and the user type. In
 * selection mode a row shows a check box; otherwise it shows a delete icon. The view holder
 * forwards photo taps, delete taps and check changes to the listener, resolving the row by its
 * adapter position at the time of the event. The selected state is written onto each model and
 * also reported to the listener, so binds and the caller's own bookkeeping stay in step.
 */
package co.valmera.app.ui.tutor.deleteuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.user.DeleteUserModel;

import java.util.ArrayList;

import co.valmera.app.databinding.ItemDeleteUserBinding;

import utils.AppConstants;
import utils.ImageLoader;

public class DeleteUserAdapter extends RecyclerView.Adapter<DeleteUserAdapter.DeleteUserViewHolder> {

    public ArrayList<DeleteUserModel> users;
    public Context context;
    public DeleteUserAdapterListener listener;
    public LayoutInflater inflater;
    public boolean isSelectionMode;


    /**
     * The list passed in is stored itself, so clearUsers and addUsers change the caller's list.
     */
    public DeleteUserAdapter(Context context, ArrayList<DeleteUserModel> users, DeleteUserAdapterListener listener, boolean isSelectionMode) {
        this.users = users;
        this.context = context;
        this.isSelectionMode = isSelectionMode;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void clearUsers() {
        this.users.clear();
        // notifyDataSetChanged rebinds every visible row.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DeleteUserAdapter.DeleteUserViewHolder viewHolder, int position) {
        DeleteUserModel user = users.get(position);

        ImageLoader.loadImageWithInitials(viewHolder.getBinding().ivUser, user.getImageUrl(), user.getName());
        viewHolder.getBinding().tvName.setText(user.getName());
        if (isSelectionMode) {
            viewHolder.getBinding().llCheck.setVisibility(View.VISIBLE);
            viewHolder.getBinding().ivDelete.setVisibility(View.GONE);
        } else {
            viewHolder.getBinding().llCheck.setVisibility(View.GONE);
            viewHolder.getBinding().ivDelete.setVisibility(View.VISIBLE);
        }
        // The check box is set from the model on every bind, so a recycled row does not keep
        // another user's check mark.
        viewHolder.getBinding().cbSelect.setChecked(user.isSelected());
        try {
            // Drops the two-digit country code prefix
            viewHolder.getBinding().tvMobile.setText(user.getMobile().substring(2));
        } catch (Exception e) {
            // For example, a mobile of "1" makes substring(2) throw, and the row shows "1"
            // unchanged.
            viewHolder.getBinding().tvMobile.setText(user.getMobile());
            e.printStackTrace();
        }

        // Only the student and parent type values set a label here.
        if (user.getType() == AppConstants.UserType2.STUDENT.getValue()) {
            viewHolder.getBinding().tvType.setText(viewHolder.itemView.getContext().getString(R.string.text_student));
        } else if (user.getType() == AppConstants.UserType2.PARENT.getValue()) {
            viewHolder.getBinding().tvType.setText(viewHolder.itemView.getContext().getString(R.string.parent));
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @NonNull
    @Override
    public DeleteUserAdapter.DeleteUserViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ItemDeleteUserBinding binding = ItemDeleteUserBinding.inflate(inflater, viewGroup, false);
        return new DeleteUserViewHolder(binding);
    }

    public void setSelectionMode(boolean isSelectionMode) {
        this.isSelectionMode = isSelectionMode;
        // Rebinding all rows switches every row between the check box and the delete icon at once.
        notifyDataSetChanged();
    }

    public void addUsers(ArrayList<DeleteUserModel> users) {
        // Rows are appended; a refresh must call clearUsers first or old rows stay in place.
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Implemented by the activity that owns the selection map and the delete dialogs.
     */
    public interface DeleteUserAdapterListener {
        void onUserSelectionChanged(DeleteUserModel user, boolean isSelected);

        void onDeleteSingleUser(DeleteUserModel user);

        void onUserClicked(DeleteUserModel user);
    }

    public class DeleteUserViewHolder extends RecyclerView.ViewHolder {

        public ItemDeleteUserBinding binding;

        public DeleteUserViewHolder(ItemDeleteUserBinding itemBinding) {
            super(itemBinding.getRoot());
            this.binding = itemBinding;

            // Listeners are attached once per holder and look up the row when the event fires, so
            // a recycled holder acts on the user it currently shows.
            binding.ivUser.setOnClickListener(this::onUserClick);
            binding.ivDelete.setOnClickListener(this::onDeleteClick);
            binding.cbSelect.setOnCheckedChangeListener(this::onCheckedChange);
        }

        private void onUserClick(View view) {
            // NO_POSITION is returned for a row that is being removed or not yet laid out; such
            // taps are ignored.
            if (listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onUserClicked(users.get(getAbsoluteAdapterPosition()));
            }
        }

        private void onDeleteClick(View view) {
            if (listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onDeleteSingleUser(users.get(getAbsoluteAdapterPosition()));
            }
        }

        private void onCheckedChange(CompoundButton compoundButton, boolean isChecked) {
            if (listener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                // The model is updated before the listener is told, so later binds show the same
                // state the caller recorded.
                users.get(getAbsoluteAdapterPosition()).setSelected(isChecked);
                listener.onUserSelectionChanged(users.get(getAdapterPosition()), isChecked);
            }
        }

        public ItemDeleteUserBinding getBinding() {
            return binding;
        }
    }
}
