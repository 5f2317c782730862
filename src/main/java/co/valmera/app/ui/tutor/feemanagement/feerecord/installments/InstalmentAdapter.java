/*
 * Shows a list of fee-record instalments as RecyclerView rows, with each row's title, date, base
 * amount, tax and total worked out from one tax type and rate that the caller sets for the whole
 * list. Inactive rows are greyed and labelled. Paid rows show the receipt date and a view button,
 * while unpaid rows show the due date with edit and delete buttons. Taps in a row call the owner's
 * OnInstalmentActionListener with the row's current position and the instalment from the shared
 * list. The list is kept by reference, so the owner must call the adapter's notify methods after
 * changing it.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;

import common.BaseViewHolder;

import java.util.ArrayList;

import co.valmera.app.databinding.ItemInstalmentBinding;

import utils.AppConstants;
import utils.DateUtils;
import utils.ShareHelper;

public class InstalmentAdapter extends RecyclerView.Adapter<InstalmentAdapter.InstalmentViewHolder> {

    public Context context;
    public ArrayList<FeeRecordInstalment> instalments;
    /**
     * Converted once from the int given to the constructor, so every row uses the same tax type.
     */
    public AppConstants.TaxType taxType;
    /**
     * Tax rate as a percentage: FEES_EXCLUDING_TAX rows compute tax as rate * amount / 100.
     */
    public float taxAmount;
    public boolean ezEmiAvailable;

    /**
     * May be null: every click handler checks it before calling, so taps do nothing until
     * setListener is called.
     */
    public OnInstalmentActionListener listener;

    /**
     * Callbacks get the adapter position read at click time, which is an index into the same list
     * the adapter binds from.
     */
    public interface OnInstalmentActionListener {
        void onEdit(int pos, FeeRecordInstalment instalment);

        void onDelete(int pos, FeeRecordInstalment instalment);

        void onRemarks(String remark);

        void onView(int pos, FeeRecordInstalment instalment);
    }

    public void setListener(OnInstalmentActionListener listener) {
        this.listener = listener;
    }

    public InstalmentAdapter(Context context, ArrayList<FeeRecordInstalment> instalments, int taxType, float taxValue, boolean ezEmiAvailable) {
        this.context = context;
        this.instalments = instalments;
        this.taxType = AppConstants.TaxType.valueOfTax(taxType);
        this.ezEmiAvailable = ezEmiAvailable;
        this.taxAmount = taxValue;
    }

    @Override
    public int getItemCount() {
        return instalments.size();
    }

    @Override
    public void onBindViewHolder(InstalmentViewHolder holder, int position) {
        FeeRecordInstalment instalment = instalments.get(position);
        // Titles are numbered from one, so the row at position 0 shows as instalment 1.
        int instalmentPos = position + 1;

        // Only the YES flag counts as active; any other value takes the grey, labelled branch.
        if (instalment.getIsActive() == AppConstants.FlagValue.YES.getValue()) {
            holder.getBinding().tvInstalmentTitle.setText(context.getString(R.string.instalment).concat(String.valueOf(instalmentPos)));
            holder.getBinding().tvDate.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.getBinding().tvTotalAmount.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.getBinding().tvTaxAmount.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.getBinding().tvAmount.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            // For example, an inactive third row reads as the instalment string, then 3, then the
            // INACTIVE status name in brackets.
            String instalmentText = context.getString(R.string.instalment).concat(String.valueOf(instalmentPos))
                    .concat(" (").concat(AppConstants.InstalmentStatus.INACTIVE.getName()).concat(")");
            holder.getBinding().tvInstalmentTitle.setText(instalmentText);
            holder.getBinding().tvDate.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.getBinding().tvTotalAmount.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.getBinding().tvTaxAmount.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.getBinding().tvAmount.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        // Hiding edit and delete on paid rows keeps paid instalments from being changed from the
        // list; they can only be viewed.
        if (instalment.getIsPaid() == AppConstants.FlagValue.YES.getValue()) {
            holder.getBinding().tvDateLabel.setText(R.string.receipt_date);
            // Dates are stored as UTC ISO strings with milliseconds and converted to the short
            // display format; unpaid rows use the due date instead.
            holder.getBinding().tvDate.setText(DateUtils.Companion.convertDateFormat(instalment.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils.FORMAT_SHORT));

            holder.getBinding().viewPaid.setVisibility(View.VISIBLE);
            holder.getBinding().btnDelete.setVisibility(View.GONE);
            holder.getBinding().btnEdit.setVisibility(View.GONE);

            holder.getBinding().viewUnpaid.setVisibility(View.GONE);
            holder.getBinding().btnView.setVisibility(View.VISIBLE);
        } else {
            holder.getBinding().tvDateLabel.setText(R.string.due_date);
            holder.getBinding().tvDate.setText(DateUtils.Companion.convertDateFormat(instalment.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils.FORMAT_SHORT));
            holder.getBinding().viewPaid.setVisibility(View.GONE);
            holder.getBinding().btnDelete.setVisibility(View.VISIBLE);
            holder.getBinding().btnEdit.setVisibility(View.VISIBLE);

            holder.getBinding().viewUnpaid.setVisibility(View.VISIBLE);
            holder.getBinding().btnView.setVisibility(View.GONE);
        }

        if (instalment.isExcludeDiscount()) {
            instalment.setDueDate(instalment.getDueDate());
        } else {
            if (instalment.getDueDate() != null) {
                instalment.setDueDate(instalment.getDueDate());
            }
        }

        // The remarks button shows only when there is remark text, so onRemarks is reached only
        // for a non-empty remark.
        if (TextUtils.isEmpty(instalment.getRemarks())) {
            holder.getBinding().btnRemarks.setVisibility(View.GONE);
        } else {
            holder.getBinding().btnRemarks.setVisibility(View.VISIBLE);
        }

        // All three amount fields are rewritten on every bind, so recycled rows never keep another
        // instalment's values.
        if (taxType == AppConstants.TaxType.NO_TAX) {
            holder.getBinding().tvTaxType.setText(AppConstants.TaxType.NO_TAX.getName());
            // Without tax, the tax field shows a formatted zero, and both the amount and the total
            // are the discounted amount.
            holder.getBinding().tvTaxAmount.setText(ShareHelper.Companion.getInstance().formatAmount("0", 0));
            holder.getBinding().tvAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));

            holder.getBinding().tvTotalAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
        } else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            holder.getBinding().tvTaxType.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            holder.getBinding().tvTaxAmount.setText(R.string.taxes_included);
            holder.getBinding().tvAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
            holder.getBinding().tvTotalAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
        } else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            holder.getBinding().tvTaxType.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            // paid instalments keep the tax rate stored on them, unpaid ones use the current rate
            double taxFees = (instalment.getIsPaid() == AppConstants.FlagValue.YES.getValue() ? instalment.getTaxValue() : taxAmount) * instalment.getDiscountedAmount() / 100.0;


            holder.getBinding().tvTaxAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(taxFees)));

            // For example, a rate of 18 and a discounted amount of 1000 give 180 tax and a total
            // of 1180.
            double feeTotal = instalment.getDiscountedAmount() + taxFees;

            holder.getBinding().tvAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
            holder.getBinding().tvTotalAmount.setText(ShareHelper.Companion.getInstance().formatAmount(String.valueOf(feeTotal)));
        }

        // The EZ EMI badge follows each instalment's own flag, not the adapter-wide availability.
        if(instalment.getEzEMIActive() == AppConstants.FlagValue.YES.getValue()){
            holder.getBinding().viewEzEmi.setVisibility(View.VISIBLE);
        }else {
            holder.getBinding().viewEzEmi.setVisibility(View.GONE);
        }
    }

    @Override
    public InstalmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because the RecyclerView attaches the row view itself.
        ItemInstalmentBinding binding = ItemInstalmentBinding.inflate(LayoutInflater.from(context), parent, false);
        return new InstalmentViewHolder(context, binding);
    }

    public class InstalmentViewHolder extends BaseViewHolder {

        public ItemInstalmentBinding binding;

        /**
         * Click listeners are set once per holder, not on each bind. The handlers look up the
         * position when tapped, so a recycled holder acts on the row it currently shows.
         */
        public InstalmentViewHolder(Context context, ItemInstalmentBinding binding) {
            super(context, binding.getRoot());
            this.binding = binding;

            binding.btnRemarks.setOnClickListener(this::onRemarksClicked);
            binding.btnDelete.setOnClickListener(this::onDeleteClicked);
            binding.btnEdit.setOnClickListener(this::onEditClicked);
            binding.btnView.setOnClickListener(this::onViewClicked);
        }

        public ItemInstalmentBinding getBinding() {
            return binding;
        }

        private void onRemarksClicked(View v) {
            showRemarks();
        }

        private void onDeleteClicked(View v) {
            deleteInstalment();
        }

        private void onEditClicked(View v) {
            editInstalment();
        }

        private void onViewClicked(View v) {
            viewInstalment();
        }

        public void editInstalment() {
            // NO_POSITION comes back when the row has been removed or a layout is pending;
            // skipping it avoids indexing the list with -1.
            int pos = getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                FeeRecordInstalment instalment = instalments.get(pos);
                // Inactive instalments cannot be edited; the user is asked with a snackbar to make
                // the instalment active first.
                if (instalment.getIsActive() == AppConstants.FlagValue.YES.getValue()) {
                    if (listener != null) {
                        listener.onEdit(pos, instalments.get(pos));
                    }
                } else {
                    showSnackbarRes(R.string.make_instalment_active);
                }
            }
        }

        public void viewInstalment() {
            int pos = getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                if (listener != null) {
                    listener.onView(pos, instalments.get(pos));
                }
            }
        }

        public void deleteInstalment() {
            int pos = getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                if (listener != null) {
                    // Any exception thrown by the listener's delete handling is printed rather
                    // than allowed to escape the click.
                    try {
                        listener.onDelete(pos, instalments.get(pos));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void showRemarks() {
            int pos = getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                if (listener != null) {
                    // Only the remark text is passed on, not the position or the instalment.
                    listener.onRemarks(instalments.get(pos).getRemarks());
                }
            }
        }
    }
}
