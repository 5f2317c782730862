/*
 * Reuses the fee transaction list for unpaid fees and reports to the hosting activity. It asks for
 * a reload each time the views are set up, and it reports whether any fee is selected so paying
 * can be enabled.
 */
package unpaid

import android.os.Bundle
import android.view.View
import co.valmera.app.ui.tutor.feemanagement.transactions.FeeTransactionsFragment

/** The payments hub's unpaid fees; it asks its host to load it once it is shown. */
class UnpaidFragment : FeeTransactionsFragment() {
    override val status = "unpaid"

    interface UnpaidListener {
        fun setPayOptionEnabled(enabled: Boolean)
        fun onReloadRequested()
    }

    /**
     * A host that does not implement UnpaidListener is skipped without error, and the list is then
     * not reloaded this way.
     */
    override fun initViews(view: View) {
        super.initViews(view)
        (activity as? UnpaidListener)?.onReloadRequested()
    }

    override fun onSelectionChanged(hasSelection: Boolean) {
        (activity as? UnpaidListener)?.setPayOptionEnabled(hasSelection)
    }

    companion object {
        @JvmStatic
        fun newInstance(selectable: Boolean) = UnpaidFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SELECTABLE, selectable) }
        }
    }
}
