/*
 * Fetches the store categories once when the view is created, filtered by the numeric tab category
 * id from the arguments, and lists their names in a RecyclerView. A tapped row starts
 * CourseListingActivity with that category's id and name. The single request is disposed with the
 * view, so a late response cannot touch the old binding.
 */
package storelist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.databinding.FragmentStoreListBinding
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import d9.BaseFragment
import io.reactivex.disposables.Disposable

/**
 * The store tab: the store's categories (those under the tab's category when it has one); a
 * category opens its courses.
 */
class StoreListFragment : BaseFragment() {
    /**
     * The category request, one per created view.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentStoreListBinding.inflate(inflater, container, false)
        binding.title.setText(R.string.store)
        binding.rvCategories.layoutManager = LinearLayoutManager(requireContext())
        val dataManager = getAppComponent().dataManager()
        val schedulers = getAppComponent().schedulerProvider()
        // A missing or non-numeric id becomes -1: "12" gives 12, while "abc" or null gives -1.
        val tabCategoryId = arguments?.getString("PARAM_TAB_ID")?.toIntOrNull() ?: -1
        // A null data list shows an empty adapter; errors go to onError with the throwable's
        // message.
        disposable = dataManager.fetchStoreCategories(dataManager.getAccessToken(), tabCategoryId)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .subscribe({ binding.rvCategories.adapter = CategoriesAdapter(it.data ?: ArrayList()) }, { onError(it.message) })
        return binding.root
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * The id travels as a string and the query extra is always empty.
     */
    private fun openCategory(category: CategoryResponseModel.CategoryResponse) {
        startActivity(Intent(requireContext(), CourseListingActivity::class.java)
            .putExtra("PARAM_TAB_CATEGORY_ID", category.id.toString())
            .putExtra("PARAM_QUERY_PARAM", "")
            .putExtra("PARAM_TAB_CATEGORY_NAME", category.name))
    }

    /**
     * Inner so rows can call openCategory on the fragment; the list it is given is shown as is and
     * never changed.
     */
    private inner class CategoriesAdapter(private val categories: ArrayList<CategoryResponseModel.CategoryResponse>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each row is a bare TextView with 24 px vertical padding, since setPadding takes pixels.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, 24, 0, 24)
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val category = categories[position]
            (holder.itemView as TextView).text = category.name
            // The listener is reset on every bind so a recycled row opens the category now at its
            // position.
            holder.itemView.setOnClickListener { openCategory(category) }
        }

        override fun getItemCount() = categories.size
    }

    companion object {
        @JvmStatic
        fun newInstance(query: String?, hierarchyId: String?, showToolbar: Boolean) = StoreListFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_QUERY", query)
                putString("PARAM_TAB_ID", hierarchyId)
                putBoolean("PARAM_SHOW_TOOLBAR", showToolbar)
            }
        }
    }
}
