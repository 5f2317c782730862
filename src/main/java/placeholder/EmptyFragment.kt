/*
 * Inflates the plain text home layout and sets its text to the coming soon string; it loads
 * nothing and keeps no state.
 */
package placeholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.FragmentHomeTextBinding
import d9.BaseFragment

/** A home tab whose screen this app version does not have. */
class EmptyFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHomeTextBinding.inflate(inflater, container, false).apply { text.setText(R.string.coming_soon) }.root
}
