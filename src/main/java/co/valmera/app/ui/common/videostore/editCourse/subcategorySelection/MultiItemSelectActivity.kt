/*
 * Lets the user pick several subcategories and returns the picks to the caller. onCreate reads the
 * lists and ids from the launch intent and asks the presenter for the categories of categoryId.
 * When they arrive, showCategories merges them into selectableList and shows a
 * MultiItemSelectFragment. Fragment callbacks and presenter callbacks (such as onSubCategoryAdded)
 * both update the shared selectedList. The done button then sends that list back with categoryId
 * and position through setResult.
 */
package co.valmera.app.ui.common.videostore.editCourse.subcategorySelection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.multiitemselector.MultiItemSelectFragment
import co.valmera.app.ui.common.utils.multiitemselector.MultiItemSelector
import id.ISelectItemPresenter
import id.ISelectItemView
import javax.inject.Inject
import dialogs.InputDialogFragment
import dialoglisteners.InputDialogListener

/**
 * The presenter calls showCategories, onSubCategoryAdded and onError2 on this activity once it is
 * attached as the view.
 */
class MultiItemSelectActivity : BaseActivity(), ISelectItemView {

    /**
     * Set by attachPresenter through the app component. It is read before injection only in the
     * add dialog, which checks isInitialized first.
     */
    @Inject
    lateinit var presenter: ISelectItemPresenter<ISelectItemView>

    private var selectableList = ArrayList<NameId>()
    /**
     * Nullable because onCreate replaces it with the intent extra, which may be absent. While it
     * is null, selections are not recorded and done does nothing.
     */
    private var selectedList: ArrayList<NameId>? = ArrayList<NameId>()

    private var selectFragment: MultiItemSelectFragment? = null
    private var addDialog: InputDialogFragment? = null

    private var title = ""
    /**
     * Stays -1 when no category id was passed in; onCreate then finishes at once.
     */
    private var categoryId = -1
    private var position = -1
    /**
     * A value of 1 turns on the add-subcategory dialog and the "add new" menu title; any other
     * value leaves both off.
     */
    private var type = -1

    companion object {

        /**
         * The extra keys written here are the ones onCreate reads back. The result intent in
         * finishWithResult reuses the selected-items, category and position keys.
         */
        fun createIntent(
                context: Context,
                selectedList: ArrayList<NameId>,
                list: ArrayList<NameId>,
                type: Int,
                categoryId: Int,
                position: Int,
                title: String
        ): Intent {
            return Intent(context, MultiItemSelectActivity::class.java)
                    .putParcelableArrayListExtra("param_selectable_list", list)
                    .putParcelableArrayListExtra("param_selected_items", selectedList)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_CAT_ID", categoryId)
                    .putExtra("PARAM_POS", position)
                    .putExtra("PARAM_TITLE", title)
        }
    }

    /**
     * The fetched categories are appended after the items already passed in the intent. Each one
     * is marked selected when its id matches an entry of selectedList, so earlier choices show as
     * ticked. A category with a null id gets -1.
     */
    override fun showCategories(categories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        categories?.let {
            for (category in it) {
                val item = NameId()
                item.id = category.id ?: -1
                item.name = category.name

                selectedList?.let {
                    for (selected in it)
                        if (selected.id == item.id) item.isSelected = true
                }
                selectableList.add(item)
            }
        }
        // Runs even when categories is null, so the fragment still appears with just the intent
        // items.
        showSelectionFragment()

    }

    /**
     * Only the first entry of the list is used. It is ticked in the fragment only if it has a
     * non-empty name. It is copied into selectedList unless an equal entry is already there, which
     * avoids duplicates.
     */
    override fun onSubCategoryAdded(list: ArrayList<NameId>) {
        if (list.isNotEmpty()) {
            if (list[0].name.orEmpty().isNotEmpty())
                selectFragment?.selectItem(list[0])

            selectedList?.let {
                if (!it.contains(list[0])) {
                    val item = NameId()
                    item.name = list[0].itemName
                    item.id = list[0].id
                    item.isSelected = true
                    it.add(item)
                }
            }
        }
    }

    fun attachPresenter() {
        getAppComponent()?.inject(this)
        presenter.attachView(this)
    }

    /**
     * Both buttons clear the input before dismissing, so the dialog opens empty the next time.
     */
    fun setupAddDialog() {
        addDialog = InputDialogFragment.newInstance(getString(R.string.create_new),
                getString(R.string.cancel), getString(R.string.add), getString(R.string.enter_sub_category_name),
                false, null)

        addDialog?.setListener(object : InputDialogListener {
            override fun onNegativeClick(data: String) {
                addDialog?.setInputText("")
                addDialog?.dismiss()
            }

            override fun onPositiveClick(data: String) {
                // The new name is sent for the current categoryId. The result comes back through
                // onSubCategoryAdded.
                if (::presenter.isInitialized) presenter.addSubCategory(categoryId, data)
                addDialog?.setInputText("")
                addDialog?.dismiss()
            }
        })

    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)

        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * A new fragment is built from the current selectableList each time, and replace swaps out any
     * fragment already in the frame.
     */
    fun showSelectionFragment() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        selectFragment = MultiItemSelectFragment
                .newInstance(selectableList, doneOnClick = true, doneButtonText = getString(R.string.done))

        // The selection listener is attached only once the fragment reports it is ready.
        selectFragment?.setOnReadyListener {
            selectFragment?.setSelectionListener(object : MultiItemSelector.MultiItemSelectorListener {
                override fun onSelectionChanged(item: Selectable, isSelected: Boolean) {
                }

                override fun onItemSelected(item: Selectable) {
                    selectedList?.let {
                        if (!it.contains(item)) {
                            val subCategory = NameId()
                            subCategory.name = item.itemName
                            // itemId is narrowed with toInt to fit the Int id of NameId.
                            subCategory.id = item.itemId.toInt()
                            subCategory.isSelected = true
                            it.add(subCategory)
                        }
                    }
                }

                override fun onItemDeselected(item: Selectable) {
                    selectedList?.let {
                        if (it.contains(item)) it.remove(item)
                    }
                    // Rebuilds the options menu, which makes onCreateOptionsMenu run again.
                    invalidateOptionsMenu()
                }
            })
        }

        selectFragment?.setOnDoneClickListener(object : MultiItemSelector.OnDoneListener {
            override fun onDone() {
                submitSelection()
            }

        })

        selectFragment?.let {
            fragmentTransaction.replace(R.id.frame_layout, it, MultiItemSelectFragment.TAG)
            fragmentTransaction.commit()
        }
    }

    /**
     * An empty list shows a hint and keeps the screen open. A null list does nothing.
     */
    fun submitSelection() {
        selectedList?.let {
            if (it.size > 0)
                finishWithResult(it)
            else
                showSnackbar(getString(R.string.please_select_sub_category))
        }
    }

    fun finishWithResult(selectedList: ArrayList<NameId>) {
        val intent = Intent()
        intent.putParcelableArrayListExtra("param_selected_items", selectedList)
                .putExtra("PARAM_CAT_ID", categoryId)
                .putExtra("PARAM_POS", position)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Any presenter error closes the screen without setting a result.
     */
    override fun onError2(message: String) {
        onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item)
        attachPresenter()

        categoryId = intent.getIntExtra("PARAM_CAT_ID", -1)
        // The category check comes first, so a missing id ends the screen before any list extras
        // are read.
        if (categoryId == -1) {
            showToastRes(R.string.error_in_selection)
            finish()
            return
        } else {
            presenter.fetchCategories(categoryId)
        }

        // A missing selectable list also finishes the screen. The toolbar, title and add dialog
        // are then never set up.
        if (intent == null || intent.getParcelableArrayListExtra<NameId>("param_selectable_list") == null) {
            showToast(getString(R.string.error_in_selection))
            finish()
        } else {
            position = intent.getIntExtra("PARAM_POS", -1)
            selectableList = intent.getParcelableArrayListExtra("param_selectable_list")!!
            selectedList = intent.getParcelableArrayListExtra("param_selected_items")
            // Falls back to "Select" when no title extra is given.
            title = intent.getStringExtra("PARAM_TITLE") ?: "Select"
            type = intent.getIntExtra("PARAM_TYPE", -1)

            if (type == 1) setupAddDialog()
            setupToolbar()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        if (type == 1) {
            menu.findItem(R.id.option_1).title = getString(R.string.add_new)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.option_1 -> {
                // addDialog exists only when type is 1, so for other types this item does nothing.
                if (type == 1) addDialog?.show(supportFragmentManager, "TAG_ADD_SUBC")
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


}
