/*
 * Builds a screen that shows the current environment's endpoints and lets the user edit the org
 * id, org code, API version, base URL, selected environment and each vertical's selected URL.
 * Edits are written straight into the config object held by the injected environment manager, and
 * then an "UPDATE" or "DELETE" action is posted to the view model. The activity observes the view
 * model's action result and, on a valid update, stores a copy of the mutated config. The edit
 * form's environment and URL views are built once, on the first edit click, and they stay live
 * after that.
 */
package co.valmera.app

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import i8.ValmeraBuildViewModel
import i8.EnvironmentClickListener
import i8.EnvironmentFormatter
import i8.EnvironmentManager
import i8.Vertical
import javax.inject.Inject
import jc.isNumeric
import jc.showToastMessage
import jc.visibilityOf
import co.valmera.app.databinding.ValmeraBuildInfoBinding
import co.valmera.app.databinding.EnvLayoutBinding
import co.valmera.app.databinding.VerticalLayoutBinding
import m9.VersionInfo
import mj.Logger

class ValmeraBuildInfo : BaseActivity() {
    private lateinit var viewModel: ValmeraBuildViewModel
    /**
     * Action keys posted to the view model; the result observer in initData matches getAction()
     * against these exact strings.
     */
    private val updateAction = "UPDATE"
    private val deleteAction = "DELETE"
    private lateinit var binding: ValmeraBuildInfoBinding
    private val radioIdBase = 19830
    private val verticalIdBase = 29830
    /**
     * Environment-level radio buttons, one per environment in config order, shared with each
     * EnvironmentClickListener.
     */
    private val envRadioButtons = mutableListOf<RadioButton>()

    @Inject
    lateinit var environment: EnvironmentManager

    private val TAG = ValmeraBuildInfo::class.java.simpleName
    /**
     * Guards populateEnvironments so that reopening the edit form does not inflate and append a
     * second set of environment views.
     */
    private var envsRendered = false

    private fun onDeleteClick(view: View) {
        val snackBar = Snackbar.make(binding.btDeleteSave, "Confirm Restore ?", Snackbar.LENGTH_LONG)
            .setAction("Yes") {
                onDeleteConfirmed(it)
            }
        snackBar.show()
    }

    private fun onDeleteConfirmed(view: View) {
        // The toast is shown before the delete action is posted, so it appears whatever result the
        // view model later reports.
        val message = "Successfully deleted config file ${environment.getConfigFileName()}"
        showToastMessage(message)
        viewModel.postAction(deleteAction)
    }

    private fun onEditClick(view: View) {
        binding.llEditForm.visibility = View.VISIBLE
        populateEnvironments(environment)
        // Keeps the edit button disabled while the form is open; onCancelEdit is the only place
        // that enables it again.
        view.isEnabled = false
        binding.svContainer.scrollTo(0, binding.btCancel.bottom)
    }

    private fun onCancelEdit(view: View) {
        binding.llEditForm.visibility = View.GONE
        binding.btEdit.isEnabled = true
    }

    private fun onSaveClick(view: View) {
        // Only the org id and org code errors are cleared here, and the when shows at most one of
        // them, checking org id first and then org code.
        binding.etOrgCode.error = null
        binding.etOrgId.error = null
        when {
            (binding.etOrgId.text.isNullOrBlank() || !binding.etOrgId.text.toString().isNumeric()) -> {
                binding.etOrgId.error = "Please provide valid Org Id (Numbers only)"
            }

            binding.etOrgCode.text.isNullOrBlank() -> {
                binding.etOrgCode.error = "Please provide Org Code"
            }

            else -> {
                // API version is validated only after both org fields pass, and an invalid value
                // returns before anything is written to the config.
                if (binding.etApiVersion.text.isNullOrBlank() || !binding.etApiVersion.text.toString()
                        .isNumeric()
                ) {
                    binding.etApiVersion.error = "Please provide valid api version (Numbers only)"
                    return
                }
                // These lines mutate the live config object in place; it is persisted only when
                // the observer handles the posted update action.
                environment.getEnvConfig().orgCode = binding.etOrgCode.text.toString()
                environment.getEnvConfig().orgId = binding.etOrgId.text.toString()
                environment.getEnvConfig().apiVersion = binding.etApiVersion.text.toString()
                environment.getEnvConfig().baseUrl = binding.etBaseUrl.text.toString()
                viewModel.postAction(updateAction)
            }
        }
    }

    private fun onVerticalCheckChanged(
        idBase: Int,
        environmentManager: EnvironmentManager,
        it: CompoundButton,
        isChecked: Boolean
    ) {
        // The tag holds the Vertical that populateEnvironments assigned to each URL radio button.
        val vertical = it.tag as Vertical
        if (isChecked) {
            // Recovers the URL index from the view id, which is assigned as idBase + uIndex; for
            // example, with idBase 500 the button with id 502 selects index 2.
            vertical.selectedUrlIndex = it.id - idBase
        }
        // Runs on both check and uncheck and logs at error level the vertical and the whole
        // config.
        Logger.e(TAG, "Config: \n$vertical\nComplete == \n${environmentManager.getEnvConfig()}")
    }

    private fun onAddUrlClick(vertical: Vertical, view: View) {

        val inputEt = EditText(this).also {
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            it.hint = "Enter URL"
            it.height = 250
        }

        android.app.AlertDialog.Builder(this)
            .setView(inputEt)
            .setPositiveButton("Add") { di: DialogInterface, i: Int ->
                onUrlDialogAdd(inputEt, vertical, di, i)
            }
            .setNegativeButton("Close", this::onDialogDismiss)
            .show()
    }

    private fun onUrlDialogAdd(inputEt: EditText, vertical: Vertical, di: DialogInterface, i: Int) {
        if (inputEt.text.isNullOrBlank()) {
            inputEt.error = "Please enter URL"
            return
        }
        // The list is rebuilt as a mutable copy with the new entry appended, rather than changed
        // in place.
        vertical.urls = vertical.urls.toMutableList().apply {
            add(inputEt.text.toString())
        }
        // Selects the URL just added; with two existing URLs the list grows to three and the index
        // becomes 2.
        vertical.selectedUrlIndex = vertical.urls.size - 1
        di.dismiss()
        showToast("URL added.")
        // Saves through the same validation as the Save button. If validation fails, the URL stays
        // in memory but no update is posted, and any radio button for it only appears once the
        // form is rebuilt.
        binding.btSave.performClick()
    }

    private fun onDialogDismiss(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun onRadioGroupToggle(
        dependentRadioGroups: MutableList<RadioGroup>,
        it: CompoundButton,
        isChecked: Boolean
    ) {
        // Enables or disables every URL radio button in each vertical of one environment so that
        // it follows that environment's checked state. The cast assumes that every child is a
        // RadioButton, which holds for the groups filled in populateEnvironments.
        for (radioGroup in dependentRadioGroups) {
            val childCount = radioGroup.childCount
            for (i in 0 until childCount) {
                (radioGroup.getChildAt(i) as RadioButton).isEnabled = isChecked
            }
        }
    }

    // Random base for the view ids of a vertical's URL radio buttons
    private fun randomId() = (Math.random() * 30000).toInt()

    private fun populateEnvironments(environment: EnvironmentManager) {
        if (envsRendered) return

        binding.etOrgId.setText(environment.getEnvConfig().orgId)
        binding.etOrgCode.setText(environment.getEnvConfig().orgCode)
        binding.etApiVersion.setText(environment.getEnvConfig().apiVersion)
        binding.etBaseUrl.setText(environment.getEnvConfig().baseUrl)
        // Re-enables the two fields that initData made read-only for the summary view.
        binding.etApiVersion.isEnabled = true
        binding.etBaseUrl.isEnabled = true
        envRadioButtons.clear()

        val envEnabledVerticals = mutableListOf<View>()

        environment.getEnvConfig().environments.forEachIndexed { eIndex, env ->
            val envLayoutBinding =
                EnvLayoutBinding.inflate(layoutInflater, binding.llEnvContainer, false)
                    .also {
                        // This decides three things for the environment: whether its radio starts
                        // checked, whether its URL buttons start enabled, and whether its vertical
                        // container is visible.
                        val isChecked = environment.getEnvConfig().selectedIndex == eIndex
                        it.rbName.text = env.name
                        it.rbName.tag = env
                        it.rbName.isChecked = isChecked
                        envRadioButtons.add(it.rbName)
                        envEnabledVerticals.add(it.llVerticalContainer)
                        val dependentRadioGroups = mutableListOf<RadioGroup>()
                        env.verticals.forEachIndexed { vIndex, vertical ->
                            val binding = VerticalLayoutBinding.inflate(
                                layoutInflater,
                                it.llVerticalContainer,
                                false
                            ).also { vertBinding ->
                                vertBinding.root.id = verticalIdBase + vIndex
                                vertBinding.btAddUrl.text = vertical.name
                                vertBinding.btAddUrl.setOnClickListener { view ->
                                    onAddUrlClick(vertical, view)
                                }
                                // Each vertical gets its own id base, and its listener subtracts
                                // that base to map a checked button's id back to a URL index.
                                val idBase = randomId()

                                val onCheckChangeListener =
                                    CompoundButton.OnCheckedChangeListener { it, isChecked ->
                                        onVerticalCheckChanged(idBase, environment, it, isChecked)
                                    }
                                vertical.urls.forEachIndexed { uIndex, url ->
                                    val radioButton = RadioButton(vertBinding.root.context).let { rb ->
                                        rb.layoutParams = LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        )
                                        rb.textSize = 14F
                                        rb.id = idBase + uIndex
                                        rb.text = url
                                        // The listener is attached after isChecked is set, so
                                        // setting the initial selection does not trigger
                                        // onVerticalCheckChanged.
                                        rb.isChecked = vertical.selectedUrlIndex == uIndex
                                        rb.setOnCheckedChangeListener(onCheckChangeListener)
                                        rb.tag = vertical
                                        rb.isEnabled = isChecked
                                        rb
                                    }
                                    vertBinding.rgUrlGroup.addView(radioButton)
                                }
                                dependentRadioGroups.add(vertBinding.rgUrlGroup)
                                it.llVerticalContainer.addView(vertBinding.root)
                            }
                        }
                        // Checking or unchecking the environment radio button toggles its own
                        // verticals' URL buttons; the click listener gets the shared button list,
                        // the vertical containers and radioIdBase.
                        it.rbName.setOnCheckedChangeListener { buttonView, isChecked ->
                            onRadioGroupToggle(dependentRadioGroups, buttonView, isChecked)
                        }
                        it.rbName.setOnClickListener(
                            EnvironmentClickListener(environment, radioIdBase, envRadioButtons, envEnabledVerticals)
                        )
                        // Environment radio ids are radioIdBase + eIndex, so the third environment
                        // gets radioIdBase + 2.
                        it.rbName.id = radioIdBase + eIndex
                        it.llVerticalContainer.visibility = isChecked.visibilityOf()
                        binding.llEnvContainer.addView(it.root)
                    }
        }
        envsRendered = true
    }

    private fun initData() {
        Log.v(TAG, "ENV: BuildInfo $environment")
        // The header reads as "orgId - orgCode | current environment name".
        binding.tvEnvHeader.text = "${environment.getEnvConfig().orgId} - " +
            "${environment.getEnvConfig().orgCode} | " +
            environment.getCurrentEnvironment().name

        binding.etApiVersion.setText(environment.getEnvConfig().apiVersion)
        binding.etBaseUrl.setText(environment.getEnvConfig().baseUrl)
        binding.tvUrl.text = EnvironmentFormatter.getUrl(environment.getCurrentEnvironment())
        binding.tvSocketUrl.text =
            EnvironmentFormatter.getSocketUrl(environment.getCurrentEnvironment())
        binding.tvName.text = EnvironmentFormatter.getName(environment.getCurrentEnvironment())
        binding.tvVersion.text = VersionInfo.getVersionName()
        binding.tvCdnUrl.text = EnvironmentFormatter.getCdnUrl(environment.getCurrentEnvironment())
        binding.tvWebUrl.text = EnvironmentFormatter.getWebUrl(environment.getCurrentEnvironment())
        binding.tvPaymentUrl.text =
            EnvironmentFormatter.getPaymentUrl(environment.getCurrentEnvironment())
        binding.tvAppUrl.text =
            EnvironmentFormatter.getAppUrl(environment.getCurrentEnvironment())

        // Both fields are shown read-only until the edit form is opened.
        binding.etApiVersion.isEnabled = false
        binding.etBaseUrl.isEnabled = false

        binding.btEdit.setOnClickListener(this::onEditClick)
        binding.btCancel.setOnClickListener(this::onCancelEdit)
        binding.btSave.setOnClickListener(this::onSaveClick)
        binding.btDeleteSave.setOnClickListener(this::onDeleteClick)
        // hideProgress runs only for valid results. Delete results match no branch, so they only
        // hide the progress.
        viewModel.actionResult.observe(this) {
            if (it.isValid()) {
                when (it.getAction()) {
                    updateAction -> {
                        Logger.e(TAG, "Saving Config: \n${environment.getEnvConfig()}")
                        // Stores a copy of the config that onSaveClick mutated in place, handing
                        // the manager a new instance.
                        environment.setEnvConfig(environment.getEnvConfig().copy())
                        showToastMessage("Saved Updated Config!")
                    }
                }
                hideProgress()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ValmeraBuildInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must come before initData, which reads the injected environment manager.
        getAppComponent().inject(this)
        // finish() does not return from onCreate, so the view model and initData are still set up
        // on this path.
        if (!EnvironmentManager.isEnvironmentValid(application))
            finish()
        viewModel = ViewModelProvider(this, vmFactory).get(ValmeraBuildViewModel::class.java)
        initData()
    }
}
