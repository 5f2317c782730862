/*
 * Screen for adding a new instalment or editing one passed in, which hands the result back to the
 * calling activity. onCreate needs the tax type, the tax rate and the fee record's joining date as
 * extras; without them it shows an error and closes. An instalment extra switches the screen to
 * edit mode. Typing an amount updates the tax and total previews live, and the due date picker
 * allows no day before the joining date. Saving checks the amount, the date and, for EZ EMI, a
 * minimum amount, then fills the instalment and returns it with result code 3631 for an edit or
 * 3630 for an add.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.Toolbar;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.ui.base.BaseActivity;

import java.util.Calendar;
import java.util.Locale;

import co.valmera.app.databinding.ActivityAddEditInstalmentBinding;

import mc.DatePickerFragment;

import utils.AppConstants;
import utils.DateUtils;
import utils.StringUtils;

public class AddEditInstallmentActivity extends BaseActivity {

    public ActivityAddEditInstalmentBinding binding;
    /**
     * Due date being chosen. It starts as today and is replaced by the stored due date in edit
     * mode.
     */
    public Calendar selectedDate;
    /**
     * Earliest date the picker allows.
     */
    public Calendar joiningDate;
    public String feeRecordDoj;
    public AppConstants.TaxType taxType;
    /**
     * Tax rate as a percentage, used only for FEES_EXCLUDING_TAX previews.
     */
    public float taxAmount;
    /**
     * Null in add mode until a save creates it; in edit mode it is the instance read from the
     * intent, and save changes it in place.
     */
    public FeeRecordInstalment instalment;
    public boolean isEditMode;

    /**
     * Only the exact value 1 turns on the minimum-amount check when saving.
     */
    public int ezEmiStatus = AppConstants.FlagValue.NO.getValue();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityAddEditInstalmentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A missing rate reads as the default -1 and is rejected. The check casts to int, so a
        // rate of 0 is accepted.
        if (getIntent() != null && getIntent().getSerializableExtra("param_tax_type") != null
                && (int) getIntent().getFloatExtra("param_tax_amount", -1) != -1
                && getIntent().getStringExtra("param_fee_record_doj") != null) {
            taxType = (AppConstants.TaxType) getIntent().getSerializableExtra("param_tax_type");
            taxAmount = getIntent().getFloatExtra("param_tax_amount", -1);
            feeRecordDoj = getIntent().getStringExtra("param_fee_record_doj");
            // The EZ EMI flag is optional and defaults to NO.
            ezEmiStatus = getIntent().getIntExtra("PARAM_IS_EZ_EMI_AVAILABLE", AppConstants.FlagValue.NO.getValue());
        } else {
            showToastRes(R.string.error);
            finish();
            return;
        }

        // Whether an instalment extra is present is the only thing that chooses between edit mode
        // and add mode.
        if (getIntent().getParcelableExtra("param_instalment") != null) {
            instalment = getIntent().getParcelableExtra("param_instalment");
            isEditMode = true;
        } else {
            instalment = null;
            isEditMode = false;
        }

        initState();
        initViews();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void initState() {

    }

    /**
     * Order matters here. The spinner needs its adapter before populateFields selects a status,
     * and the text watcher must be added before populateFields sets the amount, so the edit-mode
     * amount fills the tax preview.
     */
    public final void initViews() {
        setupToolbar();

        selectedDate = Calendar.getInstance();

        setupStatusSpinner();

        parseJoiningDate();

        binding.etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String amountStr = String.valueOf(s);

                // An empty amount resets both previews to zero without parsing.
                if (TextUtils.isEmpty(amountStr)) {
                    binding.tvTaxAmount.setText("0");
                    binding.tvTotalAmount.setText("0");
                } else {
                    try {
                        double amount = Double.parseDouble(amountStr);
                        updateTaxFields(amount);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        populateFields();

        setClickListeners();
    }

    public final void populateFields() {
        if (isEditMode) {
            binding.etAmount.setText(String.valueOf(instalment.getDiscountedAmount()));
            binding.etRemarks.setText(instalment.getRemarks());
            // The status's index must match its position in values(), because that is the order
            // the spinner adapter lists the statuses.
            binding.spinnerStatus.setSelection(AppConstants.InstalmentStatus.findStatusByValue(instalment.getIsActive()).getIndex());
            // Parsed with the same pattern that save uses to write the due date, so an edited date
            // round-trips.
            selectedDate = DateUtils.Companion.parseCalendar(instalment.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            updateDateText();
        }
    }

    public final void parseJoiningDate() {
        joiningDate = DateUtils.Companion.parseCalendar(feeRecordDoj, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public final void setupStatusSpinner() {
        // The adapter shows each enum constant through its toString.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, AppConstants.InstalmentStatus.values());
        binding.spinnerStatus.setAdapter(arrayAdapter);
        binding.spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideKeyboard();
            }
        });
    }


    /**
     * Previews use two decimals in the default locale, so the decimal separator may be a comma.
     * For example, a rate of 18 and an amount of 2500 show tax 450.00 and a total of 2950.00.
     */
    public final void updateTaxFields(double amount) {
        if (taxType == AppConstants.TaxType.NO_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.NO_TAX.getName());
            binding.tvTaxAmount.setText("0");
            binding.tvTotalAmount.setText(String.format(Locale.getDefault(), "%.2f", amount));
        } else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            binding.tvTaxAmount.setText(R.string.taxes_included);
            binding.tvTotalAmount.setText(String.format(Locale.getDefault(), "%.2f", amount));
        } else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            binding.tvTaxType.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            // Always the current rate here, unlike paid rows in the list, which keep their stored
            // rate.
            double taxFees = taxAmount * amount / 100.0;
            binding.tvTaxAmount.setText(String.format(Locale.getDefault(), "%.2f", taxFees));
            double feeTotal = amount + taxFees;
            binding.tvTotalAmount.setText(String.format(Locale.getDefault(), "%.2f", feeTotal));
        }
    }

    public final void updateDateText() {
        binding.tvDate.setText(StringUtils.formatDate(selectedDate.getTime(), DateUtils.FORMAT_SHORT));
    }

    public final void setClickListeners() {
        binding.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        binding.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    public void showDatePicker() {
        clearInputFocus();
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // Calendar months are zero-based and are passed through unchanged both ways, so no offset
        // is needed.
        datePickerFragment.setDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setMinDate(joiningDate.getTimeInMillis());
        // The listener is a Kotlin function type, so the lambda must return Unit.INSTANCE.
        datePickerFragment.setOnDateSetListener((year, month, day) -> { onDateSet(year, month, day); return kotlin.Unit.INSTANCE; });
        datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.TAG);
    }

    /**
     * Only year, month and day change; the time of day from when selectedDate was created or
     * parsed is kept.
     */
    private void onDateSet(int year, int month, int day) {
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        updateDateText();
    }

    public final void clearInputFocus() {
        binding.etRemarks.clearFocus();
        binding.etAmount.clearFocus();
        hideKeyboard();
    }

    /**
     * Checks run in order: non-empty amount, a shown date, a parseable amount, then the EZ EMI
     * minimum. Any failure shows a snackbar and returns without a result.
     */
    public void onSaveClicked() {
        if (!TextUtils.isEmpty(binding.etAmount.getText())) {
            if (!TextUtils.isEmpty(binding.tvDate.getText())) {

                if (!isEditMode) {
                    instalment = new FeeRecordInstalment();
                    // New instalments are marked to exclude discount; edited ones keep their
                    // existing flag.
                    instalment.setExcludeDiscount(true);
                }

                // Input that does not parse as a double is rejected with the same message as an
                // empty amount.
                double discountedAmount;
                try {
                    discountedAmount = Double.parseDouble(String.valueOf(binding.etAmount.getText()));
                } catch (NumberFormatException ex) {
                    showSnackbar(getString(R.string.enter_exclamation));
                    return;
                }
                instalment.setDiscountedAmount(discountedAmount);

                // The due date is stored as selectedDate's millis formatted with the UTC ISO
                // pattern used for parsing.
                instalment.setDueDate(DateUtils.Companion.formatMillis(selectedDate.getTime().getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

                // An empty remarks field leaves any existing remark in place rather than clearing
                // it.
                if (!TextUtils.isEmpty(binding.etRemarks.getText())) {
                    instalment.setRemarks(String.valueOf(binding.etRemarks.getText()));
                }

                AppConstants.InstalmentStatus statusType = (AppConstants.InstalmentStatus) binding.spinnerStatus.getSelectedItem();

                // ACTIVE maps to 1 and every other status maps to 0.
                if (statusType == AppConstants.InstalmentStatus.ACTIVE) {
                    instalment.setIsActive(1);
                } else {
                    instalment.setIsActive(0);
                }

                // When EZ EMI is on, amounts below 15000 are refused; for example, 14999.99 is
                // rejected and 15000 passes. The instalment fields set above stay changed even
                // when this check fails.
                if(ezEmiStatus == 1){
                    String feeAmount = binding.etAmount.getText().toString();
                    if(TextUtils.isEmpty(feeAmount) || Float.parseFloat(feeAmount) < 15000.0F){
                        showSnackbar(getString(R.string.ezcred_not_applicable_for_fees_than_15000));
                        return;
                    }
                }

                returnResult();
            } else {
                showSnackbar(getString(R.string.select_date_exclamation));
            }
        } else {
            showSnackbar(getString(R.string.enter_exclamation));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up or close button closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.instalments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("param_instalment", instalment);

        if (isEditMode) {
            // The list position from the request is sent back unchanged, defaulting to 0, so the
            // caller can replace the right row.
            intent.putExtra("param_list_pos", getIntent().getIntExtra("param_list_pos", 0));
            // The caller tells an edit from an add by this result code: 3631 for an edit and 3630
            // for a new instalment.
            setResult(3631, intent);
        } else {
            setResult(3630, intent);
        }

        finish();
    }
}
