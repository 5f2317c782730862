/*
 * Reuses the fee transaction list for upcoming fees. A host that implements UpcomingListener hears
 * whether any fee is selected. Unlike UnpaidFragment, it asks for no reload.
 */
package upcoming

import android.os.Bundle
import co.valmera.app.ui.tutor.feemanagement.transactions.FeeTransactionsFragment

/** The payments hub's fees not yet due. */
class UpcomingFragment : FeeTransactionsFragment() {
    override val status = "upcoming"

    interface UpcomingListener {
        fun setPayOptionEnabled(enabled: Boolean)
    }

    override fun onSelectionChanged(hasSelection: Boolean) {
        (activity as? UpcomingListener)?.setPayOptionEnabled(hasSelection)
    }

    companion object {
        @JvmStatic
        fun newInstance(selectable: Boolean) = UpcomingFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SELECTABLE, selectable) }
        }
    }
}
