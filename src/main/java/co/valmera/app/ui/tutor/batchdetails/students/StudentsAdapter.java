/*
 * Binds a list of students into RecyclerView rows in one of two layouts, chosen once for the whole
 * adapter by the viewType given at construction. A value of 99 gives the simple row with two
 * action buttons; any other value gives the full row with a status label and a select icon. Row
 * taps are reported through three optional listener interfaces, each reading the student at the
 * holder's position at tap time. The list passed in is held, not copied, so clearStudents and
 * addStudents also change the caller's list.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;

import java.util.ArrayList;

import co.valmera.app.databinding.ItemSimpleStudentBinding;
import co.valmera.app.databinding.ItemStudentBinding;

import utils.AppConstants;
import utils.ImageLoader;

public class StudentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<StudentBaseModel> students;
    public StudentClickListener clickListener;
    public StudentSelectionListener selectionListener;
    public StudentActionListener actionListener;
    /**
     * In full rows, hideStatus hides both the status label and the select icon.
     */
    public boolean hideStatus = false;
    public boolean selectable = false;
    /**
     * Applies to every row; getItemViewType maps it to the layout.
     */
    public int viewType;

    public interface StudentClickListener {
        void onStudentClicked(StudentBaseModel student);
    }

    public interface StudentSelectionListener {
        void onStudentLongPressed(StudentBaseModel student);
        void onStudentSelected(StudentBaseModel student);
    }

    public interface StudentActionListener {
        void onPrimaryAction(StudentBaseModel student);
        void onSecondaryAction(StudentBaseModel student);
    }

    public StudentsAdapter(Context context, ArrayList<StudentBaseModel> students, int viewType) {
        this.context = context;
        this.students = students;
        this.viewType = viewType;
    }

    public void clearStudents() {
        this.students.clear();
        notifyDataSetChanged();
    }

    /**
     * Reached from the select icon, and does nothing unless selectable is on.
     */
    private void onItemSelected(StudentBaseModel studentModel, View view) {
        if (selectable) {
            selectionListener.onStudentSelected(studentModel);
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setClickListener(StudentClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Rebinds all rows so the change shows at once; setSelectable does not rebind, so its change
     * appears as rows are bound again.
     */
    public void setHideStatus(boolean hideStatus) {
        this.hideStatus = hideStatus;
        notifyDataSetChanged();
    }

    public void setActionListener(StudentActionListener listener) {
        this.actionListener = listener;
    }

    public void setSelectionListener(StudentSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Appends the new students and then redraws every row, not just the inserted range.
     */
    public void addStudents(ArrayList<StudentBaseModel> studentModels) {
        students.addAll(studentModels);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    // 99 selects the simple row layout, 98 the full one.
    @Override
    public int getItemViewType(int position) {
        return (viewType == 99) ?
                99 : 98;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Both layouts load the photo with a placeholder built from the student's name and a fixed
        // color.
        StudentBaseModel studentModel = students.get(position);
        if (holder.getItemViewType() == 99) {
            SimpleStudentViewHolder viewHolder = (SimpleStudentViewHolder) holder;
            ImageLoader.load(viewHolder.binding.ivStudent, studentModel.getImageUrl(),
                    ImageLoader.getPlaceholder(studentModel.getName(), "#1e88f5"));
            viewHolder.binding.tvStudentName.setText(studentModel.getName());
        } else {
            StudentViewHolder viewHolder = (StudentViewHolder) holder;
            ImageLoader.load(viewHolder.binding.ivStudent, studentModel.getImageUrl(),
                    ImageLoader.getPlaceholder(studentModel.getName(), "#1e88f5"));
            viewHolder.binding.tvStudentName.setText(studentModel.getName());

            // A student who has not signed up always shows the label. For example, signedUp 0 with
            // an active flag of YES shows the on-SMS text, and any other non-null flag shows the
            // on-SMS-inactive text.
            if (hideStatus) {
                viewHolder.binding.tvStatus.setVisibility(View.GONE);
            } else if (studentModel.getSignedUp() == 0) {
                viewHolder.binding.tvStatus.setVisibility(View.VISIBLE);
                if (studentModel.getIsStudentActive() != null) {
                    if (studentModel.getIsStudentActive() == AppConstants.FlagValue.YES.getValue()) {
                        viewHolder.binding.tvStatus.setText(R.string.on_sms);
                    } else {
                        viewHolder.binding.tvStatus.setText(R.string.on_sms_inactive);
                    }
                }
            } else {
                // A signed-up active student shows no label, and an inactive one shows the
                // inactive text. In both branches a null active flag leaves the label as the
                // recycled view last had it.
                if (studentModel.getIsStudentActive() != null) {
                    if (studentModel.getIsStudentActive() == AppConstants.FlagValue.YES.getValue()) {
                        viewHolder.binding.tvStatus.setVisibility(View.GONE);
                    } else {
                        viewHolder.binding.tvStatus.setVisibility(View.VISIBLE);
                        viewHolder.binding.tvStatus.setText(R.string.inactive);
                    }
                }
            }

            if (selectable && !hideStatus) {
                viewHolder.binding.ivSelect.setVisibility(View.VISIBLE);
            } else {
                viewHolder.binding.ivSelect.setVisibility(View.GONE);
            }

            // The listener is set again on each bind so it captures this row's student.
            viewHolder.binding.ivSelect.setOnClickListener(view -> onItemSelected(studentModel, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        // This viewType is the value getItemViewType returned, not the field.
        if (viewType == 99) {
            ItemSimpleStudentBinding binding = ItemSimpleStudentBinding.inflate(inflater, parent, false);
            return new SimpleStudentViewHolder(binding);
        } else {
            ItemStudentBinding binding = ItemStudentBinding.inflate(inflater, parent, false);
            return new StudentViewHolder(binding);
        }
    }

    public class StudentViewHolder extends RecyclerView.ViewHolder {

        public ItemStudentBinding binding;

        public StudentViewHolder(ItemStudentBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // Tapping the photo reports a click; tapping anywhere else on the row reports
            // onStudentLongPressed to the selection listener.
            binding.ivStudent.setOnClickListener(this::onPrimaryButtonClicked);
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onPrimaryButtonClicked(View v) {
            if (clickListener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                // NO_POSITION means the row is being removed or not yet laid out, so the tap is
                // dropped.
                clickListener.onStudentClicked(students.get(getAbsoluteAdapterPosition()));
            }
        }

        private void onItemClicked(View v) {
            if (selectionListener != null && getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                selectionListener.onStudentLongPressed(students.get(getAbsoluteAdapterPosition()));
            }
        }
    }

    public class SimpleStudentViewHolder extends RecyclerView.ViewHolder {

        public ItemSimpleStudentBinding binding;

        public SimpleStudentViewHolder(ItemSimpleStudentBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            binding.btnPrimary.setOnClickListener(this::onPrimaryButtonClicked);
            binding.btnSecondary.setOnClickListener(this::onSecondaryButtonClicked);
        }

        private void onPrimaryButtonClicked(View v) {
            notifyPrimaryAction();
        }

        private void onSecondaryButtonClicked(View v) {
            notifySecondaryAction();
        }

        public void notifyPrimaryAction() {
            // The position is read at tap time, so a row that has moved since binding still
            // reports the right student.
            if (actionListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
               actionListener.onPrimaryAction(students.get(getAdapterPosition()));
            }
        }

        public void notifySecondaryAction() {
            if (actionListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                actionListener.onSecondaryAction(students.get(getAdapterPosition()));
            }
        }
    }
}
