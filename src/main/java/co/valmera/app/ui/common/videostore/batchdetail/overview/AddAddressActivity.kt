/*
 * Collects a shipping address in a form and saves it through BatchDetailsViewModel, either as a
 * new address or as an update. onCreate wires the toolbar and text watchers first. It then reads
 * an optional JSON list of states and an optional parcelled address from the intent, fills the
 * form when editing, builds the state picker sheet, and starts observing the save result. A
 * non-null shipmentAddressModel marks edit mode and chooses updateAddress over addAddress.
 * updateSubmitButton enables or disables submit as fields change, and a successful save with a
 * valid id returns that id to the caller and closes the screen.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import d9.ResourceStatus

import jc.ViewUtils

import co.valmera.app.databinding.AddAddressBinding

import utils.AppConstants

import yc.BatchDetailsViewModel

/**
 * Implements AddressTextWatcher.Listener so the watchers created in addTextWatchers are handed
 * this activity and can reach its updateSubmitButton.
 */
class AddAddressActivity : BaseActivity(), AddressTextWatcher.Listener {

    private lateinit var binding: AddAddressBinding
    private lateinit var viewModel: BatchDetailsViewModel

    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Set only from the EDIT_ADDRESS extra. When non-null, the screen is in edit mode: the title
     * changes, a state pick or default toggle enables submit directly, and submit calls
     * updateAddress with this model's id.
     */
    private var shipmentAddressModel: ShipmentAddressModel? = null

    private var selectedState: GetOverviewModel.States = GetOverviewModel.States()

    /**
     * Only its states list is used here, filled from the STATE_ADDRESS extra; setupStatePicker
     * builds the picker only when that list is non-null.
     */
    private var courseModel: GetOverviewModel.OverViewCourseModel = GetOverviewModel.OverViewCourseModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[BatchDetailsViewModel::class.java]

        setupToolbar()
        setupListeners()

        if (intent.hasExtra("STATE_ADDRESS")) {
            // Gson needs the full generic type to build a list of States, which a plain class
            // literal cannot carry.
            val type = object : TypeToken<List<GetOverviewModel.States?>?>() {}.type
            courseModel.states = Gson().fromJson(
                intent.getStringExtra("STATE_ADDRESS"),
                type
            )
        }

        if (intent.hasExtra("EDIT_ADDRESS")) {
            shipmentAddressModel =
                intent.getParcelableExtra("EDIT_ADDRESS")
            populateEditAddress()
        }

        // Must run after the states are parsed because it reads courseModel.states; earlier,
        // bottomSheetDialog would stay null and tapping the state field would open nothing.
        setupStatePicker()
        observeAddress()

        binding.btnSubmit.setOnClickListener { view -> onSubmitClick(view) }
    }

    /**
     * Each field gets its own watcher instance. Landmark and pin code are watched too even though
     * the check does not require them, so editing them still re-runs it.
     */
    fun addTextWatchers() {
        binding.etAddress1.addTextChangedListener(AddressTextWatcher(this))
        binding.etAddress2.addTextChangedListener(AddressTextWatcher(this))
        binding.etLandmark.addTextChangedListener(AddressTextWatcher(this))
        binding.etPinCode.addTextChangedListener(AddressTextWatcher(this))
        binding.etCity.addTextChangedListener(AddressTextWatcher(this))
        binding.etCountryId.addTextChangedListener(AddressTextWatcher(this))
        binding.etMobile.addTextChangedListener(AddressTextWatcher(this))
    }

    fun observeAddress() {
        viewModel.addressLiveData().observe(this) { response ->
            when(response.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                // An error only hides the progress dialog; the form stays as it is and no message
                // is shown here.
                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    response.data?.message?.let { showToast(it) }
                    response.data?.address?.let { addressModel ->
                        if (ViewUtils.isValid(addressModel.id)) {
                            val intent = Intent().apply {
                                putExtra("ADDRESS_ID", addressModel.id)
                            }
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }
                else -> {}
            }
        }
    }

    fun setupStatePicker() {
        // When no states were passed nothing is built, leaving bottomSheetDialog null, so
        // showBottomSheet and onCloseClick do nothing.
        courseModel.states?.let { statesList ->
            val bottomSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            bottomSheetDialog = BottomSheetDialog(this)
            val rvState: RecyclerView = bottomSheetView.findViewById(R.id.rv_country)
            val ivClose: ImageView = bottomSheetView.findViewById(R.id.iv_close)
            val btnBottom: Button = bottomSheetView.findViewById(R.id.btn_bottom)
            // Rows pick a state directly, so the sheet's default checkbox and bottom button are
            // hidden.
            bottomSheetView.findViewById<CheckBox>(R.id.cb_set_def).visibility = View.GONE
            btnBottom.visibility = View.GONE

            val adapter = StatePickerAdapter(statesList, statesList,
                null, object : StatePickerAdapter.OnStateSelectedListener {
                    override fun onStateSelected(countryResponse: GetOverviewModel.States) {
                        selectedState = countryResponse
                        binding.tvState.setText(countryResponse.name)
                        updateSubmitButton()
                        // In edit mode a state pick enables submit directly, even if other fields
                        // are blank; when adding, the button follows the full form check above.
                        shipmentAddressModel?.let {
                            binding.btnSubmit.apply {
                                isClickable = true
                                isEnabled = true
                                setBackgroundResource(R.drawable.rounded_blue_corner_bg)
                            }
                        }
                        bottomSheetDialog?.dismiss()
                    }
                })

            rvState.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            rvState.adapter = adapter

            ivClose.setOnClickListener { view -> onCloseClick(view) }
            bottomSheetDialog?.setContentView(bottomSheetView)
        }
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.add_your_address))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { view -> onBackClick(view) }
    }

    fun setupListeners() {
        binding.llState.setOnClickListener { view -> onStateFieldClick(view) }
        addTextWatchers()
    }

    fun showBottomSheet() {
        // The listener is set again on each show, replacing the previous one, so the sheet opens
        // fully expanded every time.
        bottomSheetDialog?.setOnShowListener { dialog -> expandBottomSheet(dialog) }
        bottomSheetDialog?.show()
    }

    fun populateEditAddress() {
        shipmentAddressModel?.let { address ->
            supportActionBar?.setTitle(getString(R.string.edit_your_address))

            binding.etAddress1.setText(address.address1)
            binding.etAddress2.setText(address.address2)
            binding.etLandmark.setText(address.landmark)
            // Pin code and country id may be null; ?.toString() then passes null and the field is
            // shown empty.
            binding.etPinCode.setText(address.pinCode?.toString())
            binding.etCity.setText(address.city)
            binding.etCountryId.setText(address.countryId?.toString())
            binding.etMobile.setText(address.mobile)
            // Setting these texts fires the text watchers added earlier in setupListeners, so the
            // submit button state is recalculated as fields fill in. The state field has no
            // watcher, so the button is recalculated once more after it is set.
            binding.tvState.setText(address.state)
            updateSubmitButton()
            // The checkbox is set before its listener is attached, so loading the saved flag does
            // not itself enable submit; only a later toggle by the user does.
            binding.cbDefault.isChecked = ViewUtils.isFlagSet(address.isDefault)
            binding.cbDefault.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                onDefaultCheckedChange(button, isChecked)
            })
        }
    }

    /**
     * Called by the watchers and after state changes. For example, address 1, address 2, city,
     * state, country id "91" and mobile filled with landmark and pin code blank enables the
     * button, and clearing the mobile disables it again; isValidString decides what counts as
     * filled.
     */
    override fun updateSubmitButton() {
        // Landmark and pin code are optional; every other field must be filled
        if (ViewUtils.isValidString(binding.etAddress1.text.toString())
            && ViewUtils.isValidString(binding.etAddress2.text.toString())
            && ViewUtils.isValidString(binding.etCity.text.toString())
            && ViewUtils.isValidString(binding.tvState.text.toString())
            && ViewUtils.isValidString(binding.etCountryId.text.toString())
            && ViewUtils.isValidString(binding.etMobile.text.toString())
        ) {
            binding.btnSubmit.isEnabled = true
            binding.btnSubmit.isClickable = true
            binding.btnSubmit.setBackgroundResource(R.drawable.rounded_blue_corner_bg)
        } else {
            binding.btnSubmit.isEnabled = false
            binding.btnSubmit.isClickable = false
            binding.btnSubmit.setBackgroundResource(R.drawable.rounded_corner_blue_bg)
        }
    }

    /**
     * Any toggle, on or off, enables submit regardless of the other fields; this listener is
     * attached only in edit mode.
     */
    fun onDefaultCheckedChange(button: CompoundButton, isChecked: Boolean) {
        binding.btnSubmit.isClickable = true
        binding.btnSubmit.isEnabled = true
        binding.btnSubmit.setBackgroundResource(R.drawable.rounded_blue_corner_bg)
    }
    fun onStateFieldClick(view: View) {
        showBottomSheet()
    }

    fun onSubmitClick(view: View) {
        // The checkbox becomes the YES or NO flag value from AppConstants.
        val isDefault = if (binding.cbDefault.isChecked) AppConstants.FlagValue.YES.value else AppConstants.FlagValue.NO.value

        val cityId = binding.etCountryId.text.toString()

        // Pin code uses toIntOrNull, so "560001" becomes 560001 and blank text becomes null.
        // Country id is set to -1 when the field is not a valid string, otherwise to its parsed
        // number, so "91" gives 91.
        val shipmentAddressModel = AddShipmentAddressModel(address1 = binding.etAddress1.text.toString()
            , address2 = binding.etAddress2.text.toString(),
            landmark = binding.etLandmark.text.toString(),
            pinCode = binding.etPinCode.text.toString().toIntOrNull(),
            city = binding.etCity.text.toString(),
            state = binding.tvState.text.toString(),
            mobile = binding.etMobile.text.toString(),
            isDefault = isDefault).apply { countryId = if (ViewUtils.isValidString(cityId)) cityId.toInt() else -1 }

        // An address opened for editing is updated, otherwise a new one is added
        shipmentAddressModel.let { address ->
            this.shipmentAddressModel?.let { viewModel.updateAddress(address, it.id) }
                ?: viewModel.addAddress(address)
        }
    }

    fun onCloseClick(view: View) {
        bottomSheetDialog?.dismiss()
    }

    fun onBackClick(view: View) {
        onBackPressed()
    }

    fun expandBottomSheet(dialog: DialogInterface) {
        // The cast is needed because the show listener receives a plain DialogInterface.
        // design_bottom_sheet is the Material container holding the content, and forcing
        // STATE_EXPANDED shows the whole list instead of the collapsed peek height.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        bottomSheet?.let {
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object
}
