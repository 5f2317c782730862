/*
 * A bottom sheet for editing a poster's text, organization name and phone number, which hands the
 * results to a listener. When the view is created, each input is filled from the constructor
 * values, shown or hidden by its editable flag, and given a length cap and a live counter; then
 * the sheet is expanded after its first layout. On save, the trimmed texts are written into the
 * same PosterItemModel, the sheet is dismissed, and the listener gets the poster plus the
 * organization name and phone. The listener must be set through setListener before saving, or the
 * edits reach no one.
 */
package co.valmera.app.ui.tutor.grow.posters

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import d9.BaseBottomSheetFragment
import co.valmera.app.databinding.EditPosterBinding

/**
 * The poster is held by reference, so saveChanges changes the caller's PosterItemModel object in
 * place.
 */
class EditPosterBottomSheet(
    private val posterItem: PosterItemModel = PosterItemModel(),
    private val orgName: String = "",
    private val phone: String = "",
    private val editableFields: EditPosterActivity.EditableFields =
        EditPosterActivity.EditableFields(false, false, false, false, false, false, false, false, false, false)
) : BaseBottomSheetFragment() {

    /**
     * Assigned in onCreateView; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: EditPosterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has only the defaults above and no
        // listener, so it closes; the edit button opens a new one.
        if (savedInstanceState != null) dismiss()
    }

    companion object {
        /**
         * This builds exactly what the constructor builds and sets no listener, so the caller must
         * still call setListener.
         */
        fun create(
            posterItem: PosterItemModel,
            orgName: String,
            phone: String,
            editableFields: EditPosterActivity.EditableFields
        ) = EditPosterBottomSheet(posterItem, orgName, phone, editableFields)
    }


    /**
     * The organization name and phone are passed as separate arguments, because saveChanges never
     * writes them onto the poster.
     */
    interface OnPosterEditedListener {
        fun onPosterEdited(posterItem: PosterItemModel, orgName: String, phone: String)
    }

    /**
     * This stays null until setListener is called; with null, saving still dismisses the sheet but
     * reports nothing.
     */
    private var listener: OnPosterEditedListener? = null

    fun setListener(listener: OnPosterEditedListener?) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment framework attaches the returned root
        // itself.
        binding = EditPosterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateFields()
        setupSaveButton()
        setupBottomSheetExpansion(view)
    }

    /**
     * Expands the bottom sheet fully once the view has been laid out.
     */
    private fun setupBottomSheetExpansion(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the expansion runs once and later layout
                // passes, such as typing that resizes the sheet, don't force it open again.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // The cast assumes this fragment's dialog is a BottomSheetDialog;
                // design_bottom_sheet is the Material id of the sheet's container.
                val dialog = dialog as BottomSheetDialog
                val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet as FrameLayout)

                // Expand fully and drop the peek height
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With a peek height of zero, the collapsed state has no visible height, so the
                // sheet is either fully open or out of view.
                behavior.peekHeight = 0
            }
        })
    }

    private fun populateFields() {
        // The eight poster fields also toggle their counters; the organization and phone fields
        // below use bindOptionalField, which leaves their counters tvOrgName and tvWhatsAppNo
        // visible.
        bindFieldEntry(
            posterItem.heading, binding.enterHeading, binding.headingLayout, binding.tvHeadingCharCount,
            editableFields.heading
        )
        bindFieldEntry(
            posterItem.title1, binding.enterTitle1, binding.title1Layout, binding.tvText1,
            editableFields.title1
        )
        bindFieldEntry(
            posterItem.title2, binding.enterTitle2, binding.title2Layout, binding.tvText2,
            editableFields.title2
        )
        bindFieldEntry(
            posterItem.title3, binding.enterTitle3, binding.title3Layout, binding.tvText3,
            editableFields.title3
        )
        bindFieldEntry(
            posterItem.tip_1, binding.enterTip1, binding.tips1Layout, binding.tipText1,
            editableFields.tip1
        )
        bindFieldEntry(
            posterItem.tip_2, binding.enterTip2, binding.tips2Layout, binding.tipText2,
            editableFields.tip2
        )
        bindFieldEntry(
            posterItem.tip_3, binding.enterTip3, binding.tips3Layout, binding.tipText3,
            editableFields.tip3
        )
        bindFieldEntry(
            posterItem.tip_4, binding.enterTip4, binding.tips4Layout, binding.tipText4,
            editableFields.tip4
        )
        bindOptionalField(
            orgName, binding.enterOrg, binding.orgLayout,
            editableFields.orgName
        )
        bindOptionalField(
            phone, binding.enterWhatsapp, binding.whatsAppLayout,
            editableFields.whatsapp
        )

        // Limit to 40 characters
        addCharLimit(binding.enterHeading, binding.tvHeadingCharCount, 40)

        //This is for 50 character limit
        addCharLimit(binding.enterTitle1, binding.tvText1, 50)
        addCharLimit(binding.enterTitle2, binding.tvText2, 50)
        addCharLimit(binding.enterTitle3, binding.tvText3, 50)
        addCharLimit(binding.enterTip1, binding.tipText1, 50)
        addCharLimit(binding.enterTip2, binding.tipText2, 50)
        addCharLimit(binding.enterTip3, binding.tipText3, 50)
        // Each addCharLimit call runs after setText above, so every counter starts from the text
        // already loaded.
        addCharLimit(binding.enterTip4, binding.tipText4, 50)

        // This is limit for organization name
        addCharLimit(binding.enterOrg, binding.tvOrgName, 35)

        //This limit for phone number
        addCharLimit(binding.enterWhatsapp, binding.tvWhatsAppNo, 23)

    }

    /**
     * A non-editable field hides its container, input and counter. Its EditText still holds the
     * poster's text, so saveChanges writes that text back unchanged.
     */
    private fun bindFieldEntry(value: String?, editText: EditText, layout: View, counterView: TextView, canEdit:Boolean) {
        // The text is set before the visibility check, so hidden fields still hold the poster's
        // value.
        editText.setText(value)
        if (!canEdit) {
            layout.visibility = View.GONE
            editText.visibility = View.GONE
            counterView.visibility = View.GONE
            return
        }
        layout.visibility = View.VISIBLE
        editText.visibility = View.VISIBLE
        counterView.visibility = View.VISIBLE
    }

    private fun setMaxLength(editText: EditText, maxLength: Int) {
        // This replaces every filter on the field, including any maxLength from the layout, with
        // this single cap; pasted text longer than the cap is cut off.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    /**
     * Same as bindFieldEntry, but with no counter to show or hide.
     */
    private fun bindOptionalField(value: String, editText: EditText, layout: View, canEdit: Boolean) {
        editText.setText(value)
        if (canEdit) {
            layout.visibility = View.VISIBLE
            editText.visibility = View.VISIBLE
        } else {
            layout.visibility = View.GONE
            editText.visibility = View.GONE
        }
    }

    private fun addCharLimit(editText: EditText, counterView: TextView, maxLength: Int) {
        // The filter is installed after the text was set and does not cut existing text, so a
        // stored 45-character heading stays whole and shows "45/40".
        setMaxLength(editText, maxLength)
        // The counter is seeded here because the watcher fires only on later edits.
        updateCounter(counterView, maxLength, editText.text.length)
        editText.addTextChangedListener(object : TextWatcher {
            // s is the whole new text, so s.length is the total length and not the size of the
            // edit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    updateCounter(counterView, maxLength, s.length)
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    private fun updateCounter(counterView: TextView, maxLength: Int, length: Int) {
        // For example, 12 characters with a limit of 50 shows "12/50".
        counterView.text = "$length/$maxLength"
    }

    private fun setupSaveButton() {
        binding.btnSave.setOnClickListener { view ->
            saveChanges(view)
        }
    }

    fun saveChanges(view:View){
        // Trimming drops leading and trailing spaces, so "  Math " is saved as "Math"; hidden
        // fields write back their original text, trimmed.
        posterItem.heading = binding.enterHeading.text.toString().trim()
        posterItem.title1= binding.enterTitle1.text.toString().trim()
        posterItem.title2= binding.enterTitle2.text.toString().trim()
        posterItem.title3 = binding.enterTitle3.text.toString().trim()

        posterItem.tip_1 = binding.enterTip1.text.toString().trim()
        posterItem.tip_2 = binding.enterTip2.text.toString().trim()
        posterItem.tip_3 = binding.enterTip3.text.toString().trim()
        posterItem.tip_4 = binding.enterTip4.text.toString().trim()

        // The organization name and phone are not stored on posterItem; they leave this sheet only
        // through the listener.
        val orgNameVal = binding.enterOrg.text.toString().trim()
        val phoneVal = binding.enterWhatsapp.text.toString().trim()

        // Values are read but not used
        posterItem.id
        posterItem.type

        // The values have already been read into posterItem and the locals, so the callback below
        // still gets them after dismiss is requested.
        dismiss()

        // The safe call skips the callback when no listener was set.
        listener?.onPosterEdited(
            posterItem,
            orgNameVal,
            phoneVal
        )
    }
}
