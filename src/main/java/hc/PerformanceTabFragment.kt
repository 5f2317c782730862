/*
 * Adds nothing to ProfileTabFragment but a factory, which hands the profile's metadata and this
 * tab to withArgs.
 */
package hc

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import yb.ProfileTabFragment
import yb.ProfileTabFragment.Companion.withArgs

/** A profile's performance tab: the user's test results. */
class PerformanceTabFragment : ProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = PerformanceTabFragment().withArgs(metaData, tab)
    }
}
