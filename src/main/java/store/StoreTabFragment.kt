/*
 * Shows a static store title in a text layout, with the category id carried in its arguments.
 */
package store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.FragmentHomeTextBinding
import d9.BaseFragment

/** The older store tab, opened on a category of the store's hierarchy. */
class StoreTabFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHomeTextBinding.inflate(inflater, container, false).apply { title.setText(R.string.store) }.root

    companion object {
        @JvmStatic
        fun newInstance(hierarchyId: String) = StoreTabFragment().apply {
            // Uses the same PARAM_TAB_ID key that StoreListFragment reads, so either can be built
            // from one hierarchy id.
            arguments = Bundle().apply { putString("PARAM_TAB_ID", hierarchyId) }
        }
    }
}
