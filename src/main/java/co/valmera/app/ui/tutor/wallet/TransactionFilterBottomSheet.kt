/*
 * Shows a bottom sheet of date-range radio buttons for the transaction history and keeps the
 * choice in a TransactionFilterViewModel shared with the host activity. When the view is created,
 * the current filter's button is checked before the group's change listener is attached, so that
 * first check does not feed back. Each later check is written to the view model at once. Apply
 * writes it again, calls the optional listener with true and closes the sheet.
 */
package co.valmera.app.ui.tutor.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import d9.BaseBottomSheetFragment
import wallet.TransactionFilterViewModel
import co.valmera.app.databinding.DialogTransactionFilterBinding
import utils.AppConstants

class TransactionFilterBottomSheet(private val listener: TransactionsHistoryActivity.FilterListener? = null) :
    BaseBottomSheetFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has no listener to refresh the list, so
        // it closes; the filter button opens a new one.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Scoped to the activity rather than the fragment, so the filter outlives the sheet and is the
     * same object the history screen reads; requireActivity means the first access must happen
     * while the sheet is attached.
     */
    private val viewModel: TransactionFilterViewModel by lazy {
        ViewModelProvider(requireActivity()).get(TransactionFilterViewModel::class.java)
    }

    private lateinit var binding: DialogTransactionFilterBinding
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTransactionFilterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyFilter(viewModel.currentFilter )

        setupListeners()
    }

    private fun setupListeners() {
checkSelectedFilter()
        binding.btnClose.setOnClickListener { dismiss() }

        binding.rgFilter.setOnCheckedChangeListener { _, checkedId ->
            onFilterChecked(checkedId)
        }

        binding.btnApply.setOnClickListener {
            viewModel.applyFilter(selectedFilter)
            listener?.onFilterApplied(true)
            dismiss()
        }
    }

    /**
     * No separate local choice is held: since onFilterChecked writes each check into the view
     * model, this reads back the last checked option.
     */
    private val selectedFilter: AppConstants.DateFilter
        get() = viewModel.currentFilter


    /**
     * A filter value that none of the branches below match leaves every button unchecked.
     */
    private fun checkSelectedFilter() {
        when (viewModel.currentFilter) {
            AppConstants.DateFilter.TODAY ->
                binding.rbToday.isChecked = true

            AppConstants.DateFilter.YESTERDAY ->
                binding.rbYesterday.isChecked= true

            AppConstants.DateFilter.WEEK ->
                binding.rbWeek.isChecked= true

            AppConstants.DateFilter.FIFTEEN_DAYS ->
                binding.rbFifteenDays.isChecked= true

            AppConstants.DateFilter.MONTH ->
                binding.rbMonth.isChecked =true

            AppConstants.DateFilter.THREE_MONTHS ->
                binding.rbThreeMonths.isChecked = true

            else -> {}
        }
    }

    private fun onFilterChecked(id: Int) {
        // An id matching none of the six buttons, such as -1 when the group is cleared, keeps the
        // current filter.
        val filter = when (id) {
            binding.rbToday.id -> AppConstants.DateFilter.TODAY
            binding.rbYesterday.id-> AppConstants.DateFilter.YESTERDAY
            binding.rbWeek.id-> AppConstants.DateFilter.WEEK
            binding.rbFifteenDays.id -> AppConstants.DateFilter.FIFTEEN_DAYS
            binding.rbMonth.id-> AppConstants.DateFilter.MONTH
            binding.rbThreeMonths.id-> AppConstants.DateFilter.THREE_MONTHS
            else -> selectedFilter
        }
        applyFilter(filter)
    }

    private fun applyFilter(filter: AppConstants.DateFilter) {
        // Skips the write once the sheet is detached, since the first access to viewModel calls
        // requireActivity.
        if (isAdded) {
            viewModel.applyFilter(filter)
        }
    }
}
