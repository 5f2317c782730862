package co.valmera.app.ui.tutor.feemanagement.transactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.FragmentFeeTransactionsBinding
import d9.BaseFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * A page of the payments hub: the fees of one status (unpaid, upcoming or paid) of the tutor the
 * hub shows, or of the signed-in student. Students and parents can tick fees to pay them.
 */
abstract class FeeTransactionsFragment : BaseFragment() {
    private var binding: FragmentFeeTransactionsBinding? = null
    private val disposables = CompositeDisposable()
    private val adapter = FeeTransactionAdapter { onSelectionChanged(it.isNotEmpty()) }
    private var refreshRequired = false

    /** The status the server names these fees by. */
    abstract val status: String

    open fun onSelectionChanged(hasSelection: Boolean) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter.selectable = arguments?.getBoolean(ARG_SELECTABLE) == true
        return FragmentFeeTransactionsBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun initViews(view: View) {
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        binding?.recyclerView?.adapter = adapter
    }

    override fun loadData() {
        isLoaded = true
        val dataManager = getAppComponent().dataManager()
        val tutorId = dataManager.getCaretakerTutorId().takeIf { it != -1 }
        disposables.add(
            dataManager.fetchFeeTransactions(dataManager.getAccessToken(), status, tutorId)
                .subscribeOn(getAppComponent().schedulerProvider().io())
                .observeOn(getAppComponent().schedulerProvider().ui())
                .subscribe({
                    adapter.setTransactions(it.data ?: ArrayList())
                    binding?.emptyView?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }, { onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    fun getSelectedTransactions(): ArrayList<FeeTransaction> = adapter.getSelected()

    fun setRefreshRequired(required: Boolean) {
        refreshRequired = required
    }

    fun refreshData() {
        if (refreshRequired) {
            refreshRequired = false
            loadData()
        }
    }

    fun resetSelection() = adapter.clearSelection()

    override fun onDestroyView() {
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_SELECTABLE = "selectable"
    }
}
