/*
 * Lets the user name a folder and pick tags, then sends a create, update or save request to
 * NewFolderViewModel, chosen by an integer type from the launching intent. When that request's
 * LiveData reports success, the activity finishes with RESULT_OK. onCreate copies the intent
 * extras into the view model before setupViews and observeViewModel run, so the title, fields and
 * menu read state that is already set. Tags are loaded once on demand, edited in
 * SelectMultiItemActivity through tagsLauncher, and the returned list replaces the view model's
 * selected tags. All six result streams show a progress dialog while loading and dismiss it on
 * success or error.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import d9.ResourceStatus
import jc.toVisibility
import co.valmera.app.databinding.ActivityNewFolderBinding
import mj.FolderNameValidator
import ua.NewFolderViewModel
import utils.StringUtils

class NewFolderActivity : BaseActivity() {

    lateinit var binding: ActivityNewFolderBinding

    lateinit var viewModel: NewFolderViewModel

    /**
     * Registered as a field initialiser because the Activity Result API needs registration before
     * the activity reaches STARTED. On RESULT_OK the returned "PARAM_ITEMS" list, or an empty list
     * if it is absent, becomes the selected tags and the label is rebuilt. A cancelled selector
     * leaves both unchanged.
     */
    private val tagsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                viewModel.setSelectedTags(activityResult.data?.getParcelableArrayListExtra("PARAM_ITEMS") ?: arrayListOf())
                binding.tvSelectedTags.text = viewModel.getTagsText()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model is fetched first because every following step stores intent data into it.
        viewModel = ViewModelProvider(this, vmFactory).get(NewFolderViewModel::class.java)
        injectDependencies()
        // PARAM_TYPE is the only required extra. Without it a toast is shown and the screen
        // closes, and the return keeps setupViews and the observers from running.
        if (intent.hasExtra("PARAM_TYPE").not()) {
            showToastRes(R.string.error_loading)
            finish()
            return
        }
        // Missing int extras fall back to -1 and filter visibility falls back to true. Name,
        // folder id and the two test ids are set only when present, so otherwise the view model
        // keeps whatever it already holds.
        viewModel.setType(intent.getIntExtra("PARAM_TYPE", -1))
        if (intent.hasExtra("PARAM_NAME")) viewModel.setFolderName(intent.getStringExtra("PARAM_NAME"))
        if (intent.hasExtra("PARAM_ID")) viewModel.setFolderId(intent.getIntExtra("PARAM_ID", -1))
        // A missing tag list becomes an empty list rather than null.
        viewModel.setTags(intent.getParcelableArrayListExtra("PARAM_TAGS") ?: arrayListOf())
        if (intent.hasExtra("PARAM_TEST_FOLDER_ID")) viewModel.setTestFolderId(intent.getStringExtra("PARAM_TEST_FOLDER_ID"))
        if (intent.hasExtra("PARAM_TEST_PARENT_FOLDER_ID")) viewModel.setTestParentFolderId(intent.getStringExtra("PARAM_TEST_PARENT_FOLDER_ID"))
        viewModel.setParentFolderId(intent.getIntExtra("PARAM_PARENT_FOLDER", -1))
        viewModel.setBatchResource(intent.getStringExtra("PARAM_BATCH_RESOURCE"))
        viewModel.setFilterVisible(intent.getBooleanExtra("PARAM_FILTER_VISIBLE", true))
        viewModel.setBatchResourceId(intent.getIntExtra("PARAM_BATCH_RESOURCE_ID", -1))
        setupViews()
        observeViewModel()
    }

    private fun observeViewModel() {
        // The batch, create and save streams only dismiss the dialog on error and leave the screen
        // open, so the user can edit the name and submit again.
        viewModel.getBatchCreateResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    hideKeyboard()
                    finishWithBatchResult()
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    hideKeyboard()
                }
                else -> {}
            }
        }

        viewModel.getFolderCreateResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    hideKeyboard()
                    finishWithCreateResult()
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    hideKeyboard()
                }
                else -> {}
            }
        }

        // The update and tag-save streams also pass the error's localized message, which may be
        // null, to onError.
        viewModel.getFolderUpdateResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    hideKeyboard()
                    finishWithFolderUpdate()
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    hideKeyboard()
                    onError(it.error?.localizedMessage)
                }
                else -> {}
            }
        }

        viewModel.getTagsResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    hideKeyboard()
                    returnFolderWithTags()
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    hideKeyboard()
                    onError(it.error?.localizedMessage)
                }
                else -> {}
            }
        }

        // This stream answers the Add Tags button's first load. On success it hands the data, or
        // an empty list if it is null, to applyLoadedTags, which opens the selector. It does not
        // hide the keyboard.
        viewModel.getTagsList().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    applyLoadedTags(it.data ?: arrayListOf())
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(it.error?.localizedMessage)
                }
                else -> {}
            }
        }

        viewModel.getSaveResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    finishWithSaveResult()
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
                else -> {}
            }
        }
    }

    /**
     * The keyboard is hidden only when some view has focus, because hideSoftInputFromWindow needs
     * that view's window token.
     */
    override fun hideKeyboard() {
        val currentFocus = currentFocus
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    private fun finishWithBatchResult() {
        // The extra lets the caller tell a batch creation apart from the other plain RESULT_OK
        // results.
        val resultIntent = Intent().putExtra("IS_BATCH_NEW_FOLDER", true)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun finishWithFolderUpdate() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Only tags flagged as selected are returned. For example, five loaded tags with two checked
     * send just those two, together with the stored folder name.
     */
    private fun returnFolderWithTags() {
        val selectedTags = ArrayList<NameId>()
        viewModel.getSelectedTags().forEach {
            if (it.isSelected) selectedTags.add(it)
        }
        val resultIntent = Intent()
            .putExtra("PARAM_FOLDER_NAME", viewModel.getFolderName())
            .putParcelableArrayListExtra("PARAM_FOLDER_TAGS", selectedTags)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun finishWithSaveResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun finishWithCreateResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun applyLoadedTags(tags: ArrayList<NameId>) {
        // Types 1 to 3 use the loaded list as it is. For any other type, each loaded tag whose id
        // matches an initial tag is checked first, so the selector opens with the folder's current
        // tags ticked. For example, initial ids {3, 7} and loaded ids 1, 3, 5 leave only 3
        // checked.
        if (viewModel.getType() == 1 || viewModel.getType() == 2 || viewModel.getType() == 3) {
            viewModel.setSelectedTags(tags)
            openTagSelector()
        } else {
            // Pre-select the tags the folder already has
            for (tempTag in tags) {
                for (initialTag in viewModel.getInitialTags()) {
                    if (initialTag.id == tempTag.id) {
                        tempTag.setIsSelected(true)
                        break
                    }
                }
            }
            viewModel.setSelectedTags(tags)
            openTagSelector()
        }
    }

    private fun openTagSelector() {
        // The current selected-tags list, including each tag's check state, is passed as the
        // selectable list, and the add option is enabled.
        val intent = Intent(this, SelectMultiItemActivity::class.java)
            .putExtra("PARAM_SHOW_ADD_OPTION", true)
            .putParcelableArrayListExtra("param_selectable_list", viewModel.getSelectedTags())
        tagsLauncher.launch(intent)
    }

    private fun injectDependencies() {
        getAppComponent().inject(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Types 1 to 3 get the new-folder title; every other type, including -1, gets the edit
        // title.
        if (viewModel.getType() == 1 || viewModel.getType() == 2 || viewModel.getType() == 3) supportActionBar?.title = getString(R.string.new_folder)
        else supportActionBar?.title = getString(R.string.edit_folder)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        viewModel.getFolderName()?.let { binding.etFolderName.setText(it) }
        // The initial tags are marked selected before their names are joined into the label.
        viewModel.getInitialTags().forEach { it.setIsSelected(true) }
        binding.tvSelectedTags.text = StringUtils.joinNames(viewModel.getInitialTags())
        binding.btnAddTags.setOnClickListener {
            // The server load happens only while the selected list is empty. After that the button
            // reopens the selector with the list that was kept, preserving earlier picks.
            if (viewModel.getSelectedTags().size > 0) openTagSelector()
            else viewModel.loadTags()
        }
        // The tags button and its label are shown or hidden together, according to the filter
        // flag.
        binding.btnAddTags.setVisibility(viewModel.isFilterVisible().toVisibility())
        binding.tagsLabel.setVisibility(viewModel.isFilterVisible().toVisibility())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val item = menu?.findItem(R.id.option_1)
        // Types 4, 5, 6 and 8 label the single option Save; all others label it Add.
        if (viewModel.getType() == 4 || viewModel.getType() == 5 || viewModel.getType() == 6 || viewModel.getType() == 8) item?.setTitle(R.string.save)
        else item?.setTitle(R.string.add)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.option_1) {
            // An empty name is checked before the emoji check. Either failure shows a snackbar and
            // returns true, so no request is sent.
            if (binding.etFolderName.text.isEmpty()) {
                showSnackbar(getString(R.string.enter_folder_name))
                return true
            }
            if (FolderNameValidator.containsEmoji(binding.etFolderName.text.toString())) {
                showSnackbar(getString(R.string.folder_name_special_characters_warning))
                return true
            }
            // The edited text is stored first so that getFolderName, which returnFolderWithTags
            // puts into the result, returns it.
            viewModel.setFolderName(binding.etFolderName.text.toString())
            // For types 4, 5, 6 and 8 the flag reports whether the selected-tags list is
            // non-empty, not whether any tag in it is checked. A list that was loaded with nothing
            // ticked still passes true. Any other type sends nothing but still consumes the click.
            when (viewModel.getType()) {
                1 -> viewModel.createBatchFolder()
                2 -> viewModel.createFolder()
                3 -> viewModel.updateFolder()
                4 -> {
                    if (viewModel.getSelectedTags().size > 0) viewModel.saveFolderWithTags(true)
                    else viewModel.saveFolderWithTags(false)
                }
                5 -> {
                    if (viewModel.getSelectedTags().size > 0) viewModel.updateFolderWithTags(true)
                    else viewModel.updateFolderWithTags(false)
                }
                6 -> {
                    if (viewModel.getSelectedTags().size > 0) viewModel.saveTagsFolder(true)
                    else viewModel.saveTagsFolder(false)
                }
                8 -> {
                    if (viewModel.getSelectedTags().size > 0) viewModel.saveAdminFolder(true)
                    else viewModel.saveAdminFolder(false)
                }
            }
            return true
        }
        // All other menu items fall through to the base activity's handling.
        return super.onOptionsItemSelected(item)
    }

    companion object
}
