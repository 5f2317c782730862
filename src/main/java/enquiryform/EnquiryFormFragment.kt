/*
 * Shows an enquiry's name, mobile, subject and notes as form fields, read from the arguments that
 * newInstance packs. On Save it writes the trimmed texts back into that enquiry and passes it to
 * the host activity. Name and mobile fall back to separately passed values when the enquiry lacks
 * them. With editing off, the fields are disabled and Save is hidden. The host gets the enquiry
 * only if it implements EnquiryFormListener.
 */
package enquiryform

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.databinding.FragmentEnquiryFormBinding
import d9.BaseFragment

/** The enquiry's fields as a form; Save hands the filled-in enquiry to the host screen. */
class EnquiryFormFragment : BaseFragment() {

    interface EnquiryFormListener {
        fun updateEnquiry(enquiry: Enquiry)
    }

    private lateinit var binding: FragmentEnquiryFormBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentEnquiryFormBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // A missing enquiry argument starts a blank Enquiry, so Save then hands over a new one.
        val enquiry = args.getParcelable(PARAM_ENQUIRY) ?: Enquiry()
        // The enquiry's own name wins, and the name argument is shown only when it is null; mobile
        // works the same way.
        binding.etName.setText(enquiry.name ?: args.getString(PARAM_NAME))
        binding.etMobile.setText(enquiry.mobile ?: args.getString(PARAM_MOBILE))
        binding.etSubject.setText(enquiry.subject)
        binding.etNotes.setText(enquiry.notes)
        // Defaults to true when the key is missing, though newInstance always sets it.
        val editable = args.getBoolean(PARAM_IS_EDITABLE, true)
        listOf(binding.etName, binding.etMobile, binding.etSubject, binding.etNotes).forEach { it.isEnabled = editable }
        binding.btnSave.visibility = if (editable) View.VISIBLE else View.GONE
        binding.btnSave.setOnClickListener {
            // Trimmed texts replace the fields even when empty, so a cleared field is saved as an
            // empty string, not null.
            enquiry.name = binding.etName.text.toString().trim()
            enquiry.mobile = binding.etMobile.text.toString().trim()
            enquiry.subject = binding.etSubject.text.toString().trim()
            enquiry.notes = binding.etNotes.text.toString().trim()
            (activity as? EnquiryFormListener)?.updateEnquiry(enquiry)
        }
    }

    companion object {
        const val TAG = "EnquiryFormFragment"
        private const val PARAM_ENQUIRY = "param_enquiry"
        private const val PARAM_IS_NEW = "PARAM_IS_NEW"
        private const val PARAM_NAME = "PARAM_NAME"
        private const val PARAM_MOBILE = "PARAM_MOBILE"
        private const val PARAM_IS_EDITABLE = "PARAM_IS_EDITABLE"

        fun newInstance(enquiry: Enquiry?, isNew: Boolean, name: String?, mobile: String?, isEditable: Boolean) =
            EnquiryFormFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(PARAM_ENQUIRY, enquiry)
                    putBoolean(PARAM_IS_NEW, isNew)
                    putString(PARAM_NAME, name)
                    putString(PARAM_MOBILE, mobile)
                    putBoolean(PARAM_IS_EDITABLE, isEditable)
                }
            }
    }
}
