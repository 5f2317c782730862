/*
 * Loads the top-level categories into categories and saves a chosen set, reporting the outcome on
 * saved. Both requests run on the io scheduler, deliver on the ui scheduler and are held in the
 * disposable, which onCleared clears.
 */
package categories

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The student's category sheet: the top-level categories, and saving the ones chosen. */
class CategoriesViewModel(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {
    /**
     * Holds the response's data on success and null on any error, so observers cannot tell a
     * failed load from a response without data.
     */
    val categories = MutableLiveData<CategoryResponseModel.CategoryResponse?>()
    val saved = MutableLiveData<Boolean>()

    fun fetchCategories() {
        compositeDisposable.add(
            dataManager.fetchCategories(dataManager.getAccessToken(), null)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ categories.value = it.data }, { categories.value = null })
        )
    }

    fun saveCategories(selected: Set<Category>) {
        val body = JsonObject()
        // Categories whose id is null are left out; an empty selection still sends an empty
        // categoryIds array.
        body.add("categoryIds", JsonArray().apply { selected.mapNotNull { it.id }.forEach { add(it) } })
        compositeDisposable.add(
            dataManager.saveCategories(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ saved.value = true }, { saved.value = false })
        )
    }

    /**
     * Disposes the pending requests so no result is posted after the view model is gone.
     */
    override fun onCleared() {
        compositeDisposable.clear()
    }
}
