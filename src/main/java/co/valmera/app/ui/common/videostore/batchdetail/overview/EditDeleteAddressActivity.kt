/*
 * Shows the user's shipping addresses, lets them pick, edit, delete or add one, and returns the
 * chosen address id to the caller through setResult. The list arrives from
 * BatchesPresenter.fetchAddresses on the addressList LiveData. It is copied into
 * shipmentAddressList and handed to the adapter, so the positions in adapter callbacks index into
 * that list. Selection lives in the isDefault flags: selectAddressAt marks one entry, and the save
 * button finds it again with findDefaultPosition. In the buy flow the id is returned at once.
 * Otherwise the address is first updated on the server, and the saveResult observer returns the id
 * from the response.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import address.BatchesPresenter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import co.valmera.app.databinding.ActivityEditDeleteAddressBinding
import dialogs.AlertDialog2
import extensions.isTrue
import extensions.isValid
import d9.ResourceStatus

class EditDeleteAddressActivity : BaseActivity(), AddressAdapter.Listener {

    companion object

    private lateinit var binding: ActivityEditDeleteAddressBinding
    private lateinit var viewModel: BatchesPresenter
    private var adapter: AddressAdapter? = null

    /**
     * Read from the IS_BUY_PROCESS extra in onCreate; it decides whether save returns immediately
     * or updates the server first.
     */
    var isBuyProcess: Boolean = false
    /**
     * Only its states are filled in here, parsed from the STATE_ADDRESS extra.
     */
    var courseModel = GetOverviewModel.OverViewCourseModel()
    /**
     * Backing list for selection and save; it is replaced wholesale on each successful fetch.
     */
    private val shipmentAddressList: ArrayList<ShipmentAddressModel> = ArrayList()


    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. Any OK result from the add or edit screen is passed straight through,
     * so this screen also finishes. A missing extra gives -1, and a missing result intent gives
     * null.
     */
    private val addressLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val addressId = result.data?.getIntExtra("ADDRESS_ID", -1)

                Intent().apply {
                    putExtra("ADDRESS_ID", addressId)
                }.let { intent ->
                    this.setResult(RESULT_OK, intent)
                    this.finish()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEditDeleteAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(
            this,
            vmFactory
        )[BatchesPresenter::class.java]

        // The adapter is created here, before observers are attached, so the first list delivery
        // has somewhere to go.
        setupToolbar()
        setupRecyclerView()

        intent.takeIf { it.hasExtra("STATE_ADDRESS") }?.let {
            // A TypeToken keeps the generic element type that Gson needs to build States objects
            // from the JSON array string.
            val listType = object : TypeToken<List<GetOverviewModel.States>>() {}.type
            val states: ArrayList<GetOverviewModel.States> =
                Gson().fromJson(it.getStringExtra("STATE_ADDRESS"), listType)
            courseModel.states = states
        }

        isBuyProcess = intent.getBooleanExtra("IS_BUY_PROCESS", false)
        if (isBuyProcess) {
            // INVISIBLE hides the view but keeps its layout space.
            binding.hiddenOnBuyView.visibility = View.INVISIBLE
            binding.btnSave.text = getString(R.string.save_and_proceed)
        }

        reloadAddresses()
        observeViewModel()

        // Without a STATE_ADDRESS extra, tapping add does nothing.
        binding.addAddress.setOnClickListener {
            if (intent.hasExtra("STATE_ADDRESS")) {
                Intent(this, AddAddressActivity::class.java).apply {
                    putExtra("STATE_ADDRESS", intent.getStringExtra("STATE_ADDRESS"))
                }.let { addressLauncher.launch(it) }
            }
        }

        binding.btnSave.setOnClickListener {
            val selectedAddressPosition = findDefaultPosition()
            // The else branch cancels with RESULT_CANCELED and an empty intent.
            if (selectedAddressPosition.isValid()) {
                // In the buy flow, the id of the flagged entry is returned without any server
                // call.
                if (isBuyProcess) {
                    Intent().apply {
                        putExtra("ADDRESS_ID", shipmentAddressList[selectedAddressPosition].id)
                    }.let {
                        this.setResult(RESULT_OK, it)
                        finish()
                    }
                } else {
                    // The request copies the nine constructor fields. countryId is not set, so it
                    // stays null in the request.
                    val shipmentModel =
                        shipmentAddressList[selectedAddressPosition].run {
                            AddShipmentAddressModel(
                                this.name,
                                this.address1,
                                address2,
                                landmark,
                                city,
                                state,
                                pinCode,
                                mobile,
                                isDefault
                            )
                        }

                    // The screen stays open here; the saveResult observer finishes it once the
                    // response carries an address.
                    viewModel.updateAddress(shipmentModel, shipmentAddressList[selectedAddressPosition].id)
                }

            } else {
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
        }
    }

    /**
     * The result comes back through addressLauncher, which finishes this screen with the returned
     * id.
     */
    override fun onEditAddress(data: ShipmentAddressModel) {
        val intent = Intent(this, AddAddressActivity::class.java).apply {
            putExtra("EDIT_ADDRESS", data)
            putExtra("STATE_ADDRESS", getIntent().getStringExtra("STATE_ADDRESS"))
        }
        addressLauncher.launch(intent)
    }

    /**
     * Clears every flag and then sets one, so exactly one entry is flagged. Example: for three
     * entries, selecting position 2 leaves isDefault as 0, 0, 1, and findDefaultPosition then
     * returns 2.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun selectAddressAt(position: Int) {
        shipmentAddressList.forEach {
            it.isDefault = 0
        }
        shipmentAddressList[position].isDefault = 1
        adapter?.notifyDataSetChanged()
    }

    /**
     * deleteAddress runs only on confirm, and cancel does nothing. The list refreshes when the
     * presenter reports success on toastMessage.
     */
    override fun showDeleteConfirmation(position: Int) {
        val dialog = AlertDialog2(
            this@EditDeleteAddressActivity,
            3,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.delete_address),
            getString(R.string.are_you_sure_wanna_delete_address),
            getString(R.string.yes_delete),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(code: Int) {
                    viewModel.deleteAddress(position)
                }

                override fun onCancel(code: Int) {
                }
            },
            false
        )
        dialog.show()
    }

    /**
     * The result arrives asynchronously on addressList rather than being returned here.
     */
    private fun reloadAddresses() {
        viewModel.fetchAddresses()
    }

    /**
     * Returns the index of the last entry whose isDefault passes isTrue, or -1 when none does.
     * With flags 1, 0, 1 it returns 2.
     */
    private fun findDefaultPosition(): Int {
        var defaultAddressPosition = -1

        shipmentAddressList
            .forEachIndexed { index: Int, it: ShipmentAddressModel ->
                if (it.isDefault.isTrue()) {
                    defaultAddressPosition = index
                }
            }
        return defaultAddressPosition
    }


    /**
     * Each stream shows the progress dialog on LOADING and dismisses it on SUCCESS or ERROR. ERROR
     * shows nothing else.
     */
    private fun observeViewModel() {
        viewModel.addressList.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Null data leaves the current list and adapter unchanged.
                    resource.data?.let {
                        shipmentAddressList.clear()
                        shipmentAddressList.addAll(it)
                        adapter?.updateList(it)
                    }
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
            }
        }

        viewModel.toastMessage.observe(this) { message ->
            when (message.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    message.data?.let {
                        showToast(it)
                    }

                    // Any success reported here refetches the list so that it reflects the server.
                    viewModel.fetchAddresses()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
            }
        }

        viewModel.saveResult.observe(this) { saveAddressResult ->
            when (saveAddressResult.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    val response = saveAddressResult.data
                    response?.message?.let { showToast(it) }

                    val addressResponse = saveAddressResult.data
                    // The screen finishes only when the response carries an address whose id
                    // passes isValid. Otherwise it stays open after the toast.
                    addressResponse?.address?.takeIf {
                        it.id.isValid()
                    }?.let { data ->
                        Intent().apply {
                            putExtra("ADDRESS_ID", data.id)
                        }.let {
                            setResult(RESULT_OK, it)
                            finish()
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
            }
        }
    }

    private fun setupRecyclerView() {
        // Fixed size is set because the RecyclerView's own size does not depend on its content.
        // The adapter starts empty until the first fetch succeeds.
        binding.rvAddresses.setHasFixedSize(true)
        binding.rvAddresses.layoutManager = LinearLayoutManager(this)
        adapter = AddressAdapter(ArrayList(), this)
        binding.rvAddresses.adapter = adapter
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            title = getString(R.string.select_address)
            setDisplayHomeAsUpEnabled(true)
        }
        // The toolbar arrow takes the same path as the system back action.
        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
