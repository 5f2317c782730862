/*
 * Lists fees with the status "paid" through FeeTransactionsFragment; newInstance stores whether
 * rows may be selected under ARG_SELECTABLE.
 */
package paid

import android.os.Bundle
import co.valmera.app.ui.tutor.feemanagement.transactions.FeeTransactionsFragment

/** The payments hub's paid fees. */
class PaidFragment : FeeTransactionsFragment() {
    override val status = "paid"

    companion object {
        @JvmStatic
        fun newInstance(selectable: Boolean) = PaidFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SELECTABLE, selectable) }
        }
    }
}
