package storelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.FragmentHomeTextBinding
import d9.BaseFragment

/** The store tab as a list of the store's items for the tab's query. */
class StoreListFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHomeTextBinding.inflate(inflater, container, false).apply { title.setText(R.string.store) }.root

    companion object {
        @JvmStatic
        fun newInstance(query: String?, hierarchyId: String?, showToolbar: Boolean) = StoreListFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_QUERY", query)
                putString("PARAM_TAB_ID", hierarchyId)
                putBoolean("PARAM_SHOW_TOOLBAR", showToolbar)
            }
        }
    }
}
