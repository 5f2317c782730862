/*
 * Shows the tutor home's batches tab. An action button opens the archived batches, and a tap on a
 * batch opens its details through a deeplink. The list is the first page of active batches from
 * the server. It loads the first time the page resumes, and again when the host calls
 * refreshBatches. Results go into the adapter, with an empty-state text when there are none.
 * Requests are tracked in one CompositeDisposable that is cleared when the view is destroyed.
 */
package batches

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.FragmentHomeListBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.BatchesAdapter
import d9.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import mj.DeeplinkHandler

/** The tutor home's batches tab: the first page of active batches, and the archived ones a tap away. */
class BatchesFragment : BaseFragment() {
    /** A home that hosts the batches tab. */
    interface BatchesListener

    private lateinit var binding: FragmentHomeListBinding
    private val disposables = CompositeDisposable()
    private val adapter = BatchesAdapter(ArrayList(), object : BatchesAdapter.OnBatchClickListener {
        override fun onBatchClick(batch: BatchesListingModel.BatchNew) {
            // Batch details open through the deeplink handler, with the batch code as paramOne.
            startActivity(DeeplinkHandler.getDeeplinkIntent(requireContext(), DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batch.batchCode
            }))
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeListBinding.inflate(inflater, container, false)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.actionButton.setText(R.string.archived_batches)
        binding.actionButton.visibility = View.VISIBLE
        // Type 1 asks AllBatchesActivity for archived batches, matching BatchesPresenter, where 1
        // means archived.
        binding.actionButton.setOnClickListener { startActivity(AllBatchesActivity.createIntent(requireContext(), 1)) }
        binding.emptyText.setText(R.string.no_batches_yet)
        return binding.root
    }

    /** The pager resumes only the page it shows: the first time it does, the page loads. */
    override fun onResume() {
        super.onResume()
        if (!isDataLoaded()) loadData()
    }

    override fun loadData() {
        // The flag is set before the request returns, so a second resume while the request is in
        // flight does not start another. A failed load is not retried on resume.
        setDataLoaded(true)
        val dataManager = (requireActivity() as BaseActivity).dataManager
        // Empty query, sorted by createdAt, type 0 (active), offset 0 and one page of
        // BatchesPresenter.PAGE_SIZE (20), so at most 20 active batches show here.
        disposables.add(
            dataManager.fetchBatchesListing(dataManager.getAccessToken(), "", "createdAt", 0, 0, BatchesPresenter.PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val batches = response.data?.batchList ?: ArrayList()
                    adapter.updateBatches(batches, true)
                    binding.emptyText.visibility = if (batches.isEmpty()) View.VISIBLE else View.GONE
                }, { onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    fun refreshBatches() {
        // loadData calls requireActivity, which throws when the fragment is not attached, so the
        // call is skipped then.
        if (isAdded) loadData()
    }

    fun onAddBatchClicked() {
        startActivity(Intent(requireContext(), CreateBatchActivity::class.java))
    }

    override fun onDestroyView() {
        // Clearing disposes pending requests so their callbacks never touch a destroyed view's
        // binding, while the composite can still take requests if the view is recreated.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(batchCode: String?, tabName: String?) = BatchesFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                putString("PARAM_TAB_NAME", tabName)
            }
        }
    }
}
