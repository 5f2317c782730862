/*
 * Opening the screen starts two loads: the course's current categories, which fill the
 * CategoryAdapter, and the store's full category list, which backs the picker dialog. The adapter
 * calls back through CategoryItemListener when a row is tapped, when a category is already
 * present, or when sub-categories are wanted. Sub-category choices go through
 * MultiItemSelectActivity and come back into the adapter by row position. Save posts the adapter's
 * categories and closes with RESULT_OK once the server accepts them.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.databinding.ActivityEditCourseBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * A store course's categories (up to three) with their sub-categories: a category is picked from
 * the store's, its sub-categories in the picker; Save sends them to the server.
 */
class EditCourseActivity : BaseActivity(), CategoryAdapter.CategoryItemListener {

    private lateinit var binding: ActivityEditCourseBinding
    private lateinit var adapter: CategoryAdapter
    /**
     * -1 means the intent carried no course id. onCreate then shows an error and finishes before
     * any load starts.
     */
    private var courseId = -1
    /**
     * Empty until the store load returns, so tapping a category before then opens a dialog with no
     * choices.
     */
    private var storeCategories = ArrayList<CategoryResponseModel.CategoryResponse>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
        if (courseId == -1) {
            showToastRes(R.string.error_loading)
            finish()
            return
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.edit_categories)
        adapter = CategoryAdapter(ArrayList(), this)
        binding.rvCategories.layoutManager = LinearLayoutManager(this)
        binding.rvCategories.adapter = adapter
        binding.btnSave.setOnClickListener { save() }
        load(dataManager.fetchStoreCourseCategories(dataManager.getAccessToken(), courseId)) { adapter.updateCategories(it) }
        load(dataManager.fetchStoreCategories(dataManager.getAccessToken(), -1)) { storeCategories = it }
    }

    /**
     * Runs the call on the io scheduler and delivers on the ui scheduler. A response whose data is
     * null is passed on as an empty list, so callers never receive null. Failures go through
     * RetrofitException to get a readable message, which onError shows.
     */
    private fun load(call: io.reactivex.Observable<CategoryResponseModel>, onLoaded: (ArrayList<CategoryResponseModel.CategoryResponse>) -> Unit) {
        apiDisposable = call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ onLoaded(it.data ?: ArrayList()) }, { onError(RetrofitException.from(it).getErrorMessage()) })
    }

    private fun save() {
        // Rows whose id is -1 are left out before serializing under the "categories" key. For
        // example, rows with ids 4, -1 and 9 send two categories.
        val body = JsonObject().apply { add("categories", Gson().toJsonTree(adapter.categories.filter { it.id != -1 })) }
        // The progress dialog stays up until the request ends, and both the success and the error
        // branch dismiss it.
        showProgressDialog()
        apiDisposable = dataManager.updateStoreCourseCategories(dataManager.getAccessToken(), courseId, body)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                dismissProgressDialog()
                // RESULT_OK tells the caller the course's categories were updated on the server.
                setResult(Activity.RESULT_OK)
                finish()
            }, {
                dismissProgressDialog()
                onError(RetrofitException.from(it).getErrorMessage())
            })
    }

    /**
     * which is the tapped index in the dialog. It maps straight into storeCategories because the
     * item names were built from that same list in the same order.
     */
    override fun onCategoryClicked(position: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.select_category)
            .setItems(storeCategories.map { it.name }.toTypedArray()) { _, which -> adapter.updateCategory(position, storeCategories[which]) }
            .show()
    }

    override fun onDuplicateCategory(duplicateName: String) {
        showToast(getString(R.string.category_already_added, duplicateName))
    }

    override fun onSubCategoryPickRequested(categoryId: Int, position: Int, subCategories: ArrayList<NameId>) {
        startActivityForResult(MultiItemSelectActivity.createIntent(this, subCategories, ArrayList(), 1, categoryId, position,
            getString(R.string.select_sub_categories)), REQUEST_SUB_CATEGORIES)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for this request code, with data, is applied. Cancelling the picker
        // keeps the row's previous sub-categories.
        if (requestCode == REQUEST_SUB_CATEGORIES && resultCode == Activity.RESULT_OK && data != null) {
            // A result without the selected-items list is ignored.
            val selected = data.getParcelableArrayListExtra<NameId>("param_selected_items") ?: return
            // The target row comes from the result's PARAM_POS extra. If that extra is absent, -1
            // is passed to replaceSubCategories.
            adapter.replaceSubCategories(data.getIntExtra("PARAM_POS", -1), selected)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val REQUEST_SUB_CATEGORIES = 1401
    }
}
