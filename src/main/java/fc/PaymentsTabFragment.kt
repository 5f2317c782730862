/*
 * Shows three fixed rows for a profile's payments and opens PaymentsListingActivity for the tapped
 * one.
 */
package fc

import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import yb.ProfileTabFragment
import yb.ProfileTabFragment.Companion.withArgs

/** A profile's payments tab: due, paid and upcoming instalments, each opening its list. */
class PaymentsTabFragment : ProfileTabFragment() {
    override fun load() {
        // Each pair is a row's title and the list type passed on. The order fixes positions: 0
        // due, 1 paid, 2 upcoming.
        val lists = listOf(R.string.due_instalments to "due", R.string.paid_instalments to "paid",
            R.string.upcoming_instalments to "upcoming")
        // Each row is shown as its title with null as its second part. The tapped position indexes
        // lists again to pick the title and type.
        showItems(lists.map { getString(it.first) to null }) { position ->
            startActivity(PaymentsListingActivity.createIntent(requireContext(), position,
                getString(lists[position].first), lists[position].second, metaData.userId, -1))
        }
    }

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = PaymentsTabFragment().withArgs(metaData, tab)
    }
}
