/*
 * Shows the wallet's transactions, fetched with the stored access token and the filter held by the
 * activity's TransactionFilterViewModel. The fetch runs on the io scheduler, and its result
 * replaces the list on the ui scheduler, with the empty text shown when nothing came back.
 * Applying the filter sheet fetches again with the view model's current filter.
 */
package co.valmera.app.ui.tutor.wallet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityTransactionsHistoryBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable
import jc.ViewUtils
import wallet.TransactionFilterViewModel

/** The wallet's transactions from the server, narrowed by the filter sheet's period. */
class TransactionsHistoryActivity : BaseActivity() {

    interface ReceiptListener {
        fun openReceipt(url: String?)
    }

    interface FilterListener {
        fun onFilterApplied(applied: Boolean)
    }

    private lateinit var binding: ActivityTransactionsHistoryBinding
    private lateinit var adapter: TransactionHistoryAdapter
    private val disposables = CompositeDisposable()

    /**
     * Scoped to this activity, so it outlives rotation and each fetch reads its current filter
     * value.
     */
    private val filterViewModel: TransactionFilterViewModel by lazy {
        ViewModelProvider(this).get(TransactionFilterViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransactionsHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.title = getString(R.string.transaction_history)
            it.setDisplayHomeAsUpEnabled(true)
        }
        // A receipt tap opens its url with whatever app handles ACTION_VIEW.
        adapter = TransactionHistoryAdapter(ArrayList(), object : ReceiptListener {
            override fun openReceipt(url: String?) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        })
        binding.rvTransactions.layoutManager = LinearLayoutManager(this)
        binding.rvTransactions.adapter = adapter
        binding.btnFilter.setOnClickListener {
            TransactionFilterBottomSheet(object : FilterListener {
                override fun onFilterApplied(applied: Boolean) {
                    // Fetches whether or not applied is true.
                    fetchTransactions()
                }
            }).show(supportFragmentManager, "TransactionFilterBottomSheet")
        }
        fetchTransactions()
    }

    private fun fetchTransactions() {
        // Both the success and the error path dismiss this dialog.
        showProgressDialog()
        disposables.add(
            dataManager.fetchWalletTransactions(dataManager.getAccessToken(), filterViewModel.currentFilter.value)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    dismissProgressDialog()
                    // Clearing first makes each fetch replace the rows rather than add to them;
                    // null data leaves the list empty.
                    adapter.clear()
                    it.data?.let(adapter::addItems)
                    if (adapter.isEmpty()) ViewUtils.show(binding.tvEmpty) else ViewUtils.hide(binding.tvEmpty)
                }, {
                    dismissProgressDialog()
                    // The failure is turned into a message through RetrofitException and shown by
                    // onError.
                    onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        // Disposing here stops a late response from touching views of a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }
}
