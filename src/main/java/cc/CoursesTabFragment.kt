/*
 * A profile tab whose behaviour all comes from ProfileTabFragment; only its factory is defined
 * here.
 */
package cc

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import yb.ProfileTabFragment
import yb.ProfileTabFragment.Companion.withArgs

/** A profile's courses tab: the courses the user has. */
class CoursesTabFragment : ProfileTabFragment() {
    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = CoursesTabFragment().withArgs(metaData, tab)
    }
}
