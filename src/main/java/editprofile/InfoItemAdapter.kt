/*
 * Binds each profile field to one shared row layout, shows only the view that matches the field's
 * type, and writes edits straight back into the items list. Rows report edits through the callback
 * given to ProfileFieldViewHolder. The adapter drops stale positions and unchanged values, stores
 * the new value in the item and tells the listener. Because rows are recycled, onBindViewHolder
 * first hides every input view and then shows the one for the type. Text typed in a spinner's text
 * box is also kept in reasonOfChange.
 */
package editprofile

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.edituserprofile.ProfileFieldViewHolder
import extensions.isTrue
import utils.AppConstants

/** A profile section's fields, each shown as its type asks: text, date, radio, spinner or file. */
class InfoItemAdapter(
    private val items: ArrayList<InfoItemModel>,
    private val editUserProfile: EditUserProfile,
    private val listener: ProfileActionListener
) : RecyclerView.Adapter<ProfileFieldViewHolder>() {

    /**
     * Empty until a spinner row reports text; it then holds the latest such text and is never
     * cleared.
     */
    private var reasonOfChange = ""

    /** The free text typed for a reason of change of "others". */
    fun getReasonOfChange() = reasonOfChange

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileFieldViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_profile_field, parent, false)
        return ProfileFieldViewHolder(root, editUserProfile, editUserProfile) { position, value, isDate, isSpinnerText ->
            if (position == RecyclerView.NO_POSITION || position >= items.size) return@ProfileFieldViewHolder
            val item = items[position]
            // Binding sets the row's text, which the row reports back; this equality check stops
            // that echo from reaching the listener as an edit.
            if (item.value == value) return@ProfileFieldViewHolder
            if (isSpinnerText) reasonOfChange = value
            item.value = value
            // isDate is passed as the listener's notifyItem argument.
            listener.onItemValueChanged(position, item, isDate)
        }
    }

    override fun onBindViewHolder(holder: ProfileFieldViewHolder, position: Int) {
        val item = items[position]
        val editable = item.isValueEditable.isTrue()
        holder.getTitle().text = item.subSectionName
        holder.getMandatoryTitle().visibility = if (item.isMandatory.isTrue()) View.VISIBLE else View.GONE
        holder.getListIcon().visibility = View.GONE
        holder.getToolTipIcon().visibility = View.GONE
        holder.showFieldForType(item.type)
        holder.getValueInput().visibility = View.GONE
        holder.getDatePicker().visibility = View.GONE
        holder.getRadioLayout().visibility = View.GONE
        holder.getSpinner().visibility = View.GONE
        holder.getSpinnerEditText().visibility = View.GONE
        // Only mobile fields show the country code block.
        holder.itemView.findViewById<View>(R.id.countryCodeLayout).visibility =
            if (item.type == AppConstants.InfoType.MOBILE.value) View.VISIBLE else View.GONE
        when (item.type) {
            AppConstants.InfoType.DOCUMENT_UPLOAD.value -> {
                val hasFile = !item.value.isNullOrEmpty()
                // Re-upload and delete show only when there is a file and the field is editable.
                holder.getReuploadView().visibility = if (hasFile && editable) View.VISIBLE else View.GONE
                holder.getDeleteView().visibility = if (hasFile && editable) View.VISIBLE else View.GONE
                holder.getDocumentUploadButton().text = editUserProfile.getString(if (hasFile) R.string.view_document else R.string.upload_document)
                holder.getDocumentUploadButton().setOnClickListener {
                    // hasFile is taken at bind time. With a file, the listener opens it whether or
                    // not the field is editable; without one, an editable field opens the upload
                    // sheet and a read-only field does nothing.
                    if (hasFile) listener.onFileUploadRequested(item) else if (editable) holder.bottomSheetDialog.show()
                }
            }
            AppConstants.InfoType.DATE.value -> {
                holder.getDatePicker().visibility = View.VISIBLE
                holder.getDatePicker().text = item.value
                holder.getDatePicker().isEnabled = editable
            }
            AppConstants.InfoType.RADIO.value -> {
                holder.getRadioLayout().visibility = View.VISIBLE
                (holder.getRadioLayout().getChildAt(0) as RadioGroup).removeAllViews()
                holder.populateRadioButtons(item.content, item.value)
            }
            AppConstants.InfoType.SPINNER.value -> {
                holder.getSpinner().visibility = View.VISIBLE
                holder.getSpinner().isEnabled = editable
                // A null placeholder becomes an empty string.
                holder.populateSpinner(item.content, item.value, item.key, item.placeHolder ?: "")
            }
            else -> {
                holder.getValueInput().visibility = View.VISIBLE
                // text first: a new input type re-sets the text, which the row reports as its value
                holder.getValueInput().setText(item.value)
                holder.getValueInput().inputType = inputTypeOf(item.type)
                holder.getValueInput().isEnabled = editable
            }
        }
    }

    private fun inputTypeOf(type: String?) = when (type) {
        // Mobile shares the number keyboard. Percent adds the decimal flag, so 12.5 can be typed,
        // while number fields take digits only. Any other type, or null, gets plain text.
        AppConstants.InfoType.NUMBER.value, AppConstants.InfoType.MOBILE.value -> InputType.TYPE_CLASS_NUMBER
        AppConstants.InfoType.PERCENT.value -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        AppConstants.InfoType.EMAIL.value -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        AppConstants.InfoType.URL_LINK.value -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        else -> InputType.TYPE_CLASS_TEXT
    }
}
