/*
 * Edits the billing details, tax rate, address and GST number of a fee settings object received in
 * the launching intent. onCreate reads the settings under PARAM_FEE_SETTINGS, attaches the
 * injected presenter and fills in the fields. The Done menu item builds a new FeeSettings from the
 * fields and hands it to the presenter, and onSettingsUpdated copies the saved values onto the
 * held settings. Any way of leaving that goes through onBackPressed returns the held settings to
 * the caller with RESULT_OK.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.taxdetails;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.ui.base.BaseActivity;

import fi.TaxDetailsPresenter;
import fi.TaxDetailsView;

import javax.inject.Inject;

import co.valmera.app.databinding.TaxDetailsBinding;

public class TaxDetailsActivity extends BaseActivity implements TaxDetailsView {

    @Inject
    public TaxDetailsPresenter<TaxDetailsView> presenter;

    /**
     * This is null if the intent had no extra or held null, and in that case populateFields skips
     * filling in the fields.
     */
    public FeeSettings settings;
    public TaxDetailsBinding binding;

    public final void setupPresenter() {
        getAppComponent().injectTaxDetailsActivity(this);
        presenter.onAttach(this);
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.tax_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void populateFields() {
        setupToolbar();

        if(settings != null){
            binding.etBillingDetails.setText(settings.getBillingDetails());
            binding.etTax.setText(String.valueOf(settings.getTax()));
            binding.etAddress.setText(settings.getAddress());
            binding.etGstNumber.setText(settings.getGstNumber());
        }
    }

    public final void saveSettings() {
        FeeSettings updatedFee = new FeeSettings();
        // Only the id is copied from the held settings; the other values set here come from the
        // inputs.
        updatedFee.setId(settings.getId());

        updatedFee.setBillingDetails(binding.etBillingDetails.getText().toString());
        // An empty tax field is sent as 0; text that is not a number keeps focus on the field and
        // nothing is saved.
        if(!TextUtils.isEmpty(binding.etTax.getText().toString())){
            try {
                // Float.valueOf also accepts forms such as 1e2 or a trailing f, so those are saved
                // as numbers too.
                updatedFee.setTax(Float.valueOf(binding.etTax.getText().toString()));
            } catch (NumberFormatException e) {
                binding.etTax.requestFocus();
                return;
            }
        }
        else{
            updatedFee.setTax(0f);
        }
        updatedFee.setGstNumber(binding.etGstNumber.getText().toString());
        updatedFee.setAddress(binding.etAddress.getText().toString());

        presenter.updateFeeSettings(updatedFee, presenter.getRequestParam());
    }

    @Override
    public void onSettingsUpdated(FeeSettings updatedFee) {
        // Copies the four edited values onto the held object and keeps its id and any other
        // fields, so the result returned to the caller carries the saved values.
        settings.setBillingDetails(updatedFee.getBillingDetails());
        settings.setTax(updatedFee.getTax());
        settings.setGstNumber(updatedFee.getGstNumber());
        settings.setAddress(updatedFee.getAddress());

        showToastRes(R.string.settings_updated);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK with the held settings, whether or not anything was
        // saved, so a user who just leaves hands back the values unchanged.
        setResult(RESULT_OK, new Intent().putExtra("PARAM_FEE_SETTINGS", settings));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TaxDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if(!getIntent().hasExtra("PARAM_FEE_SETTINGS")){
            showToastRes(R.string.loading_error);
            // finish does not end this method, so the presenter is still set up and populateFields
            // runs with settings left null.
            finish();
        }
        else{
            settings = getIntent().getParcelableExtra("PARAM_FEE_SETTINGS");
        }
        setupPresenter();
        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem doneButton = menu.findItem(R.id.option_1);
        // option_1 is the Done item, and selecting it calls saveSettings.
        doneButton.setTitle(R.string.done);
        return true;
    }

    @Override
    public void onDestroy() {
        if(presenter != null){
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if(item.getItemId() == R.id.option_1){
            saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
