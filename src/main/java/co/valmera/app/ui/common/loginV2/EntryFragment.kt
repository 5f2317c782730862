/*
 * Builds the first page of the login sheet from the saved username and forwards each choice to the
 * host activity through Listener, which onAttach picks up only if the activity implements it.
 * onCreateView inflates the binding and wires the buttons at once. The binding is lateinit, so
 * setLevelZeroEnabled must not be called before the view exists.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.FragmentLoginEntryBinding
import d9.BaseFragment
import jc.toVisibility

/**
 * The sheet's first page: sign in with the contact used last time, or with another one.
 */
class EntryFragment : BaseFragment(), LoginStep {

    interface Listener {
        fun onCloseRequested()
        fun onCredentialSelected(credential: String?)
        fun onLevelOneRequested()
    }

    private var listener: Listener? = null
    private lateinit var binding: FragmentLoginEntryBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Listener leaves this null, and every later button press
        // is then dropped without effect.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLoginEntryBinding.inflate(inflater, container, false)
        setupViews(binding.root)
        return binding.root
    }

    override fun setupViews(view: View?) {
        val saved = getAppComponent().dataManager().getSavedUsername()
        // The saved-contact button appears only when a username is stored; a null or empty value
        // hides it.
        binding.btSavedContact.visibility = (!saved.isNullOrEmpty()).toVisibility()
        binding.btSavedContact.text = getString(R.string.continue_as, saved)
        // The click hands over the stored value exactly as read when the view was set up.
        binding.btSavedContact.setOnClickListener { listener?.onCredentialSelected(saved) }
        binding.btOtherContact.setOnClickListener { listener?.onLevelOneRequested() }
    }

    /** The entry page shows its choices only when the sheet was opened on it. */
    fun setLevelZeroEnabled(enabled: Boolean) {
        binding.llChoices.visibility = enabled.toVisibility()
    }

    override fun onCloseRequested() {
        listener?.onCloseRequested()
    }
}
