/*
 * Loads up to 100 of the tutor's fee students in one request, with no search or batch filter, and
 * shows them through a MultiItemSelector, revealing the empty view when none come back. The
 * request starts from loadData and is cleared with the view.
 */
package students

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.FragmentFeeTransactionsBinding
import co.valmera.app.ui.common.utils.multiitemselector.MultiItemSelector
import d9.BaseFragment
import io.reactivex.disposables.CompositeDisposable

/** The payments hub's students tab (tutors only): the tutor's students. */
class StudentsFragment : BaseFragment() {
    private var binding: FragmentFeeTransactionsBinding? = null
    private val disposables = CompositeDisposable()
    /**
     * Kept across reloads; each success replaces its whole content.
     */
    private val students = ArrayList<StudentBaseModel>()

    interface StudentsListener {
        fun setFeeFilter(filterId: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentFeeTransactionsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun initViews(view: View) {
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())
    }

    override fun loadData() {
        isLoaded = true
        val dataManager = getAppComponent().dataManager()
        // Arguments are search, filters, offset and limit, matching the presenter's paged call;
        // here the offset is 0 and the limit 100.
        disposables.add(
            dataManager.fetchFeeStudents(dataManager.getAccessToken(), null, null, 0, 100)
                .subscribeOn(getAppComponent().schedulerProvider().io())
                .observeOn(getAppComponent().schedulerProvider().ui())
                .subscribe({
                    students.clear()
                    students.addAll(it.data ?: ArrayList())
                    // A new adapter is built on every load rather than notifying the old one.
                    binding?.recyclerView?.adapter = MultiItemSelector(students)
                    binding?.emptyView?.visibility = if (students.isEmpty()) View.VISIBLE else View.GONE
                }, { onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the composite usable if the view is created again.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance() = StudentsFragment()
    }
}
