/*
 * A RecyclerView row that shows one editable profile field as free text, a spinner, radio buttons,
 * a date or a document upload area. It reports each value change upward through
 * viewHolderListener, tagged with the row's adapter position. The third Boolean is true only for
 * picked dates, and the fourth only for the free-text box under the spinner. Attach actions go
 * through a bottom sheet built in init, then through EditUserProfile for the keyboard and the
 * storage permission, and finally to EditUserProfileView to open a picker for this row. The
 * adapter binds each row through the getters and the populate methods.
 */
package co.valmera.app.ui.common.edituserprofile

import android.Manifest
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import editprofile.EditUserProfileView
import jc.ViewUtils
import mc.DatePickerFragment
import utils.AppConstants
import utils.DateUtils2
import org.json.JSONArray
import java.util.Calendar

/**
 * Listeners are registered once per holder in init, so they outlive rebinding and read
 * absoluteAdapterPosition at event time instead of holding a bound position.
 */
class ProfileFieldViewHolder(
    root: View,
    private val listener: EditUserProfileView,
    private val editUserProfile: EditUserProfile,
    private val viewHolderListener: (Int, String, Boolean, Boolean) -> Unit
) : RecyclerView.ViewHolder(root), View.OnClickListener {
    private val listIcon = root.findViewById<AppCompatImageView>(R.id.list_icon)
    private val title = root.findViewById<AppCompatTextView>(R.id.title)
    private val valueInput = root.findViewById<AppCompatEditText>(R.id.value)
    private val mandatoryTitle = root.findViewById<AppCompatTextView>(R.id.mandatoryTitle)
    private val documentUploadButton = root.findViewById<AppCompatButton>(R.id.documentUploadButton)
    private val reuploadView = root.findViewById<AppCompatTextView>(R.id.reupload)
    private val deleteView = root.findViewById<AppCompatTextView>(R.id.delete)
    private val inputLayout: LinearLayoutCompat = root.findViewById(R.id.inputLayout)
    private val spinner: Spinner = root.findViewById(R.id.spinner)
    private val spinnerEditText: AppCompatEditText = root.findViewById(R.id.et_spinner)
    private val countryCodeLayout: LinearLayoutCompat = root.findViewById(R.id.countryCodeLayout)
    private val documentUploadLayout =
        root.findViewById<LinearLayoutCompat>(R.id.documentUploadLayout)
    private val radioLayout = root.findViewById<HorizontalScrollView>(R.id.radioLayout)
    private val radioGroup = root.findViewById<RadioGroup>(R.id.radio)
    private val datePicker = root.findViewById<AppCompatTextView>(R.id.datePicker)
    private val toolTipIcon: ImageView = root.findViewById(R.id.iv_title_tool_tip)
    /**
     * setupAttachDialog assigns this from init, so it is always set before any click can reach
     * onClick.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog

    init {
        // Reports on every keystroke, both flags false; text set from code while binding also
        // triggers it.
        valueInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewHolderListener(absoluteAdapterPosition, p0.toString(), false, false)
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
        // Reports after each change with the fourth flag true, so the receiver can tell the
        // "others" free text apart from the spinner's own choice.
        spinnerEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                viewHolderListener(absoluteAdapterPosition, p0.toString(), false, true)
            }
        })
        // Button ids are assigned in populateRadioButtons and resolved through root; the tag,
        // which carries the option's "value" rather than its label, is reported, and the safe call
        // skips an id with no matching button.
        radioGroup.setOnCheckedChangeListener { group, id ->
            root.findViewById<RadioButton>(id)?.also {
                viewHolderListener(absoluteAdapterPosition, it.tag.toString(), false, false)
            }
        }
        reuploadView.setOnClickListener(this)
        datePicker.setOnClickListener(this)
        deleteView.setOnClickListener(this)
        setupAttachDialog()
    }

    /**
     * values is the same list given to the adapter, placeholder included, so it is indexed by raw
     * spinner position, while keys is indexed after removing the placeholder offset.
     */
    class SpinnerSelectionListener(
        private val keys: List<String>,
        private val holder: ProfileFieldViewHolder,
        private val fieldType: String?,
        private val values: List<String>,
        private val placeHolder: String
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, p3: Long) {
            // keys can be shorter than the spinner list (placeholder row, entries without "key"),
            // so the placeholder row is skipped and the position is bounds-checked before indexing.
            val keyPos = if (ViewUtils.isNotEmpty(placeHolder)) pos - 1 else pos
            if (keyPos >= 0 && ViewUtils.isValidIndex(keys.size, keyPos)) {
                holder.listener.onPaymentMethodSelected(keys[keyPos])
            }
            // A reason_of_change field set to "others" shows the free-text box and reports its
            // trimmed text instead of the word "others"; any other choice hides the box.
            if (fieldType.equals("reason_of_change", ignoreCase = true) && values[pos].equals(
                    "others", ignoreCase = true
                )
            ) {
                holder.spinnerEditText.visibility = View.VISIBLE
                holder.viewHolderListener(
                    holder.absoluteAdapterPosition,
                    holder.spinnerEditText.text?.trim().toString(), false, false
                )
            } else {
                holder.spinnerEditText.visibility = View.GONE
                // Choosing the placeholder row reports an empty string, so an unanswered field
                // becomes "".
                holder.viewHolderListener(
                    holder.absoluteAdapterPosition,
                    if (values[pos].equals(placeHolder, ignoreCase = true)) "" else values[pos],
                    false, false
                )
            }
        }

        override fun onNothingSelected(p0: AdapterView<*>) {}
    }

    /**
     * Kotlin's indexed set calls set(year, month, day), with month zero-based as in Calendar, and
     * the current time of day is kept; a null result from formatDate reports nothing.
     */
    private fun onDatePicked(year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar[year, month] = day
        DateUtils2.formatDate(calendar.time, DateUtils2.DATE_FORMAT)?.also {
            viewHolderListener(absoluteAdapterPosition, it, true, false)
        }
    }

    /**
     * These getters expose the row's views, listener and callback to the adapter for binding.
     */
    fun getDeleteView(): AppCompatTextView = deleteView

    fun getDocumentUploadButton(): AppCompatButton = documentUploadButton

    fun getSpinnerEditText(): AppCompatEditText = spinnerEditText

    fun getInputLayout(): LinearLayoutCompat = inputLayout

    fun getToolTipIcon(): ImageView = toolTipIcon

    fun getListIcon(): AppCompatImageView = listIcon

    fun getListener(): EditUserProfileView = listener

    fun getMandatoryTitle(): AppCompatTextView = mandatoryTitle

    fun getRadioLayout(): HorizontalScrollView = radioLayout

    fun getReuploadView(): AppCompatTextView = reuploadView

    fun getSpinner(): Spinner = spinner

    fun getTitle(): AppCompatTextView = title

    fun getValueInput(): AppCompatEditText = valueInput

    fun getViewHolderListener(): (Int, String, Boolean, Boolean) -> Unit = viewHolderListener

    fun getDatePicker(): AppCompatTextView = datePicker

    /**
     * Both containers are hidden first and exactly one is then shown: the upload area for
     * DOCUMENT_UPLOAD, the input area for any other type, null included.
     */
    fun showFieldForType(fieldType: String?) {
        inputLayout.visibility = View.GONE
        documentUploadLayout.visibility = View.GONE
        if (fieldType == AppConstants.InfoType.DOCUMENT_UPLOAD.value) {
            documentUploadLayout.visibility = View.VISIBLE
        } else {
            inputLayout.visibility = View.VISIBLE
        }
    }

    /**
     * On API 29 and below, a granted READ_EXTERNAL_STORAGE opens a picker at once; otherwise the
     * presenter's permission list is requested under STORAGE_PERMISSION_REQUEST and nothing opens
     * yet. Above API 29 the document picker opens with no check.
     */
    fun attachDocument() {
        editUserProfile.hideKeyboard()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (editUserProfile.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openImagePicker()
            } else {
                editUserProfile.requestPermissionsLegacy(
                    EditUserProfile.STORAGE_PERMISSION_REQUEST,
                    *editUserProfile.presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE)
                )
            }
        } else {
            openDocumentPicker()
        }
    }

    /**
     * Uses the same storage permission gate as attachDocument on API 29 and below; above it, the
     * photo picker opens with no check.
     */
    fun attachImage() {
        editUserProfile.hideKeyboard()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (editUserProfile.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openImagePicker()
            } else {
                editUserProfile.requestPermissionsLegacy(
                    EditUserProfile.STORAGE_PERMISSION_REQUEST,
                    *editUserProfile.presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE)
                )
            }
        } else {
            openImagePicker()
        }
    }

    /**
     * content is a JSON array of objects with "label" and "value"; the array is parsed again on
     * every access, and buttons are appended to the group.
     */
    fun populateRadioButtons(content: String?, selectedValue: String?) {
        (0 until JSONArray(content).length()).forEach {
            RadioButton(radioGroup.context).apply {
                text = JSONArray(content).getJSONObject(it).getString("label")
                tag = JSONArray(content).getJSONObject(it).getString("value")
                // Ids join row and option, for example row 3, option index 1 gives 31, which the
                // group's listener resolves through root.
                id = adapterPosition * 10 + it
                // The saved value is compared against the option's "value", case-insensitively,
                // matching what the tag reports.
                isChecked = JSONArray(content).getJSONObject(it).getString("value")
                    .equals(selectedValue, true)
            }.also {
                radioGroup.addView(it)
            }
        }
    }

    /**
     * Pickers are keyed by the row's position so the result can be routed back to this field.
     */
    fun openDocumentPicker() {
        listener.openDocumentPicker(absoluteAdapterPosition)
    }

    fun openImagePicker() {
        listener.openPhotoPicker(absoluteAdapterPosition)
    }

    /**
     * The sheet is inflated once per holder; only the document, image and cancel entries are wired
     * to onClick, while the audio entry only gets its icon.
     */
    fun setupAttachDialog() {
        bottomSheetDialog = BottomSheetDialog(editUserProfile)
        val rootView = LayoutInflater.from(itemView.context).inflate(R.layout.layout_bottom_sheet_attach, null)
        val tvAttachDoc: TextView = rootView.findViewById(R.id.tv_attach_audio)
        val tvDoc: TextView = rootView.findViewById(R.id.tv_attach_doc)
        val tvImage: TextView = rootView.findViewById(R.id.tv_attach_image)
        val tvCancel: TextView = rootView.findViewById(R.id.tv_cancel)
        tvAttachDoc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audiotrack, 0, 0, 0)
        tvDoc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_black, 0, 0, 0)
        tvImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_black, 0, 0, 0)
        tvDoc.setOnClickListener(this)
        tvImage.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        bottomSheetDialog.setContentView(rootView)
    }

    /**
     * The spinner list is built from each entry's "value", with the placeholder first when it is
     * not empty, and keyList collects "key" only from entries that have one.
     */
    fun populateSpinner(content: String?, selectedValue: String?, fieldType: String?, placeHolder: String) {
        var mutableList = emptyList<String>().toMutableList()
        var keyList = emptyList<String>().toMutableList()
        // Holds an index into the JSON array, used as a key index. selectedPosition holds the
        // matching spinner position, which is shifted up by one when a placeholder is prepended.
        var isSelected = 0
        // Example: placeholder "Select", values [A, Indian, B], selectedValue B. At index 1,
        // "Indian" gives isSelected 1 and selectedPosition 2; at index 2, B gives isSelected 2 and
        // selectedPosition 3 and sets savedFound. With no match at all, both stay 0, which selects
        // the placeholder or else the first value.
        var selectedPosition = 0
        var savedFound = false
        if (ViewUtils.isNotEmpty(placeHolder)) {
            mutableList.add(placeHolder)
        }
        (0 until JSONArray(content).length()).forEach {
            val temp = JSONArray(content).getJSONObject(it).getString("value")
            // The saved value is preselected; an "indian" entry is preselected until the saved value is found
            if (temp == selectedValue || (!savedFound && temp.lowercase() == "indian")) {
                // The free-text box is shown only when the preselected entry is "others" on a
                // reason_of_change field.
                spinnerEditText.visibility = ViewUtils.toVisibility(
                    fieldType.equals("reason_of_change", ignoreCase = true) && temp.equals("others", ignoreCase = true)
                )
                isSelected = it
                selectedPosition = mutableList.size
                if (temp == selectedValue) savedFound = true
            }
            mutableList.add(temp)
            if (JSONArray(content).getJSONObject(it).has("key")) {
                keyList.add(JSONArray(content).getJSONObject(it).getString("key"))
            }
        }
        val adapter = ArrayAdapter(ValmeraApplication.appContext, android.R.layout.simple_spinner_dropdown_item, mutableList.toList())
        spinner.adapter = adapter
        spinner.setSelection(selectedPosition)
        // The preselected entry's key is reported directly; isSelected is a JSON index used on
        // keyList, so the bounds check covers entries without "key".
        if (ViewUtils.isValidIndex(keyList.size, isSelected)) {
            listener.onPaymentMethodSelected(keyList[isSelected])
        }
        // The listener gets the same list as the adapter so that values[pos] matches the row the
        // user picked.
        spinner.onItemSelectedListener = SpinnerSelectionListener(keyList, this, fieldType, mutableList, placeHolder)
    }

    /**
     * Clicks from the row and from the bottom sheet both arrive here; the sheet is dismissed
     * before a picker flow starts.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.reupload -> bottomSheetDialog.show()
            R.id.tv_attach_doc -> {
                bottomSheetDialog.dismiss()
                attachDocument()
            }
            R.id.tv_attach_image -> {
                bottomSheetDialog.dismiss()
                attachImage()
            }
            R.id.tv_cancel -> bottomSheetDialog.dismiss()
            // Deletion is reported with adapterPosition, while the other callbacks use
            // absoluteAdapterPosition.
            R.id.delete -> listener.onFileRemoved(adapterPosition)
            // Each click creates a new picker limited to dates from 1 January 1900 up to now, and
            // the chosen date goes to onDatePicked.
            R.id.datePicker -> DatePickerFragment().apply {
                setMinDate(Calendar.getInstance()
                    .also { it.set(1900, 0, 1, 0, 0, 0) }.timeInMillis)
                setMaxDate(System.currentTimeMillis())
                setOnDateSetListener { year, month, day -> onDatePicked(year, month, day) }
            }.run {
                show(editUserProfile.supportFragmentManager, DatePickerFragment.TAG)
            }
        }
    }
}
