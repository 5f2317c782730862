/*
 * Shows a title and subtitle taken from the FixedModel given to newInstance, and offers a dial
 * action for help. The model lives in a field, not in the arguments; when it is null, both texts
 * are set from null.
 */
package grow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.databinding.FragmentHomeTextBinding
import d9.BaseFragment

/** The home and grow tabs: the fixed subscription card the server sends, and a call for help. */
class GrowFragment : BaseFragment() {
    private var fixedModel: FixedModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHomeTextBinding.inflate(inflater, container, false).apply {
            title.text = fixedModel?.title
            text.text = fixedModel?.subtitle
        }.root

    /** Dials the help contact. */
    fun onCallHelpClicked(callHelp: CallHelpModel) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callHelp.mobile)))
    }

    companion object {
        @JvmStatic
        fun newInstance(query: String?, fixedModel: FixedModel?, showToolbar: Boolean, screen: String?) = GrowFragment().apply {
            this.fixedModel = fixedModel
            arguments = Bundle().apply {
                putString("PARAM_QUERY", query)
                putBoolean("PARAM_SHOW_TOOLBAR", showToolbar)
                putString("PARAM_SCREEN", screen)
            }
        }

        @JvmStatic
        fun newStoreInstance(query: String?, fixedModel: FixedModel?, showSearch: Int, categoryId: String?,
                             showToolbar: Boolean, screen: String?) = newInstance(query, fixedModel, showToolbar, screen).apply {
            // Builds the base instance first, then adds the search flag and the category to its
            // arguments.
            arguments?.putInt("PARAM_SHOW_SEARCH", showSearch)
            arguments?.putString("PARAM_CATEGORY_ID", categoryId)
        }
    }
}
