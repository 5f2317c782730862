/*
 * Starts at ALL. The private setter leaves applyFilter as the only way to change it, and nothing
 * is persisted.
 */
package wallet

import androidx.lifecycle.ViewModel
import utils.AppConstants

/** The period the transaction history is narrowed to, shared by the history screen and its filter sheet. */
class TransactionFilterViewModel : ViewModel() {

    var currentFilter = AppConstants.DateFilter.ALL
        private set

    fun applyFilter(filter: AppConstants.DateFilter) {
        currentFilter = filter
    }
}
