/*
 * Shows a bottom sheet that lists strings supplied when it is created. newInstance stores the list
 * in the fragment arguments under "info_list". onCreateView inflates the binding first, and
 * onViewCreated then reads the list back and calls setupViews, so binding is always set before it
 * is used.
 */
package co.valmera.app.ui.common.notifications.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cb.InfoListAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import co.valmera.app.databinding.InfoListBinding

class NotificationInfoSheet : BottomSheetDialogFragment() {
    lateinit var binding: InfoListBinding
    var infoList: List<String>? = null

    companion object {
        /**
         * The list travels in the arguments Bundle, which the framework restores if it recreates
         * the fragment.
         */
        fun newInstance(list: ArrayList<String>): NotificationInfoSheet {
            return NotificationInfoSheet().apply {
                this.arguments = Bundle().apply {
                    putStringArrayList("info_list", list)
                }
            }
        }
    }

    private fun onCloseClicked(view: View) {
        this.dismiss()
    }

    private fun onDismissClicked(view: View) {
        this.dismiss()
    }

    // Shows the info list and wires both buttons to close the sheet; does nothing for a missing or empty list.
    fun setupViews() {
        infoList?.let { list ->
            if (list.isNotEmpty()) {
                binding.recyclerView.adapter = InfoListAdapter(list)
                binding.closeButton.setOnClickListener(this::onCloseClicked)
                binding.dismissButton.setOnClickListener(this::onDismissClicked)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned root view itself.
        binding = InfoListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, infoList stays null and neither button gets a listener.
        arguments?.let {
            infoList = it.getStringArrayList("info_list")
            setupViews()
        }
    }

}
