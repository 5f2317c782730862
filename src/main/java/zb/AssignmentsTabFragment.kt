/*
 * A profile tab fragment whose only own code is a factory that passes the metadata and tab through
 * withArgs.
 */
package zb

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import yb.ProfileTabFragment
import yb.ProfileTabFragment.Companion.withArgs

/** A profile's assignments tab: the user's assignments and their state. */
class AssignmentsTabFragment : ProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = AssignmentsTabFragment().withArgs(metaData, tab)
    }
}
