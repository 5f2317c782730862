/*
 * Shows one feedback question at a time in a bottom sheet and reports the user's choice to a host
 * listener. newInstance stores the first question as a Parcelable argument, onCreate reads it
 * back, and onViewCreated fills the headings and button, then builds the options list. Each tap in
 * the adapter replaces the current selection and enables the button only while something is
 * selected. A button click sends onSubmit and then onOptionSelected and clears the selection. The
 * host can then call updateFeedback to show the next question in the same sheet.
 */
package co.valmera.app.ui.common.chatV2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.Option
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import jc.ViewUtils
import co.valmera.app.databinding.BottomSheetFeedbackBinding
import p9.FeedbackOptionsAdapter

class FeedbackBottomSheet : BottomSheetDialogFragment() {
    /**
     * Holds a value only between onCreateView and onDestroyView; requireBinding throws a
     * NullPointerException outside that window.
     */
    private var binding: BottomSheetFeedbackBinding? = null

    private fun requireBinding() = binding!!
    private var feedbackModel: CustomerFeedbackModel? = null
    /**
     * Set by updateButtonLabel from whether any option leads to a child question.
     */
    private var isLastQuestion = true

    interface FeedbackListener {
        fun onOptionSelected(childQuestionId: String?, responseText: String?, deeplinkModel: DeeplinkModel?)
        fun onSubmit(feedbackId: Int, options: HashSet<Option>)
        fun onDismissed()
    }

    private var listener: FeedbackListener? = null
    private var optionsAdapter: FeedbackOptionsAdapter? = null
    private var isSubmitted = false
    /**
     * Holds the single option at the last tapped position, while selectedOptions holds the whole
     * set the adapter reports; onOptionSelected reads only this one.
     */
    private var selectedOption: Option? = null
    private var selectedOptions: HashSet<Option> = HashSet()

    fun setListener(listener: FeedbackListener) {
        this.listener = listener
    }

    fun setSubmitted(isSubmitted: Boolean) {
        this.isSubmitted = isSubmitted
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null if the fragment was built without newInstance; populateView then skips the
        // option check and the headings are set to null.
        feedbackModel = arguments?.getParcelable(PARAM_INITIAL_FEEDBACK_QUESTION)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BottomSheetFeedbackBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        populateView()
        setupRecyclerView()

        requireBinding().btnApplyFilter.setOnClickListener {
            onApplyClicked(it)
        }
    }

    private fun onApplyClicked(view: View) {
        feedbackModel?.let {
            // The listener gets this same set object, which is cleared a few lines below, so a
            // listener that keeps it must copy it first.
            listener?.onSubmit(it.id, selectedOptions)
        }
        // Runs after onSubmit even with nothing chosen; a null childQuestionId is passed on as a
        // null argument.
        listener?.onOptionSelected(selectedOption?.childQuestionId?.toString(), selectedOption?.responseText, selectedOption?.deeplinkModel)
        selectedOptions.clear()
        selectedOption = null
    }

    private fun populateView() {
        // The button starts disabled and stays so until the adapter reports a non-empty selection.
        setButtonState(requireBinding().btnApplyFilter, false)
        feedbackModel?.let { model ->
            val options = model.options
            if (options != null && ViewUtils.isNotEqual(options.size, 0)) {
                updateButtonLabel(model)
            } else {
                // A question without options ends the feedback flow
                listener?.onDismissed()
            }
        }
        // Runs even when feedbackModel is null, and then sets both headings to null.
        with(requireBinding()) {
            tvHeading.text = feedbackModel?.heading
            tvSubHeading.text = feedbackModel?.subHeading
        }
    }

    private fun setupRecyclerView() {
        // A null options list gives the adapter an empty list, so a question with no options
        // list shows none here after populateView has asked to dismiss.
        val feedbackAdapter = FeedbackOptionsAdapter(ArrayList(feedbackModel?.options.orEmpty()), ViewUtils.isTrue(feedbackModel?.isMultiselect)) { options, position ->
            selectedOptions = options
            // Takes the position as an index into the current model's options, so it relies on the
            // adapter listing options in the same order; after updateFeedback this reads the new
            // list.
            selectedOption = feedbackModel?.options?.get(position)
            setButtonState(requireBinding().btnApplyFilter, ViewUtils.isNotEqual(selectedOptions.size, 0))
        }
        this.optionsAdapter = feedbackAdapter

        with(requireBinding().rvOptions) {
            val layoutManager = FlexboxLayoutManager(requireContext())
            // In the Flexbox library these values are FlexDirection.ROW, FlexWrap.WRAP and
            // JustifyContent.FLEX_START, so options flow left to right and wrap onto new lines.
            layoutManager.setFlexDirection(0)
            layoutManager.setFlexWrap(1)
            layoutManager.setJustifyContent(0)
            this.layoutManager = layoutManager
            this.adapter = feedbackAdapter
        }
    }

    /**
     * Needs a live view, because requireBinding throws before onCreateView or after onDestroyView.
     * Unlike populateView, an empty options list here does not call onDismissed. The selection is
     * not reset here; onApplyClicked clears it.
     */
    fun updateFeedback(customerFeedbackModel: CustomerFeedbackModel) {
        setButtonState(requireBinding().btnApplyFilter, false)
        updateButtonLabel(customerFeedbackModel)
        feedbackModel = customerFeedbackModel
        requireBinding().tvHeading.text = customerFeedbackModel.heading
        requireBinding().tvSubHeading.text = customerFeedbackModel.subHeading
        optionsAdapter?.updateOptions(ArrayList(feedbackModel?.options.orEmpty()), ViewUtils.isTrue(customerFeedbackModel.isMultiselect))
    }

    /**
     * For example, options whose childQuestionIds are null and 42 give "NEXT", while all-null ids,
     * an empty list or a null list give "DONE".
     */
    private fun updateButtonLabel(model: CustomerFeedbackModel) {
        var hasChild = false
        model.options?.forEach {
            if (it.childQuestionId != null) {
                hasChild = true
            }
        }
        isLastQuestion = !hasChild
        if (isLastQuestion) {
            requireBinding().btnApplyFilter.text = "DONE"
        } else {
            requireBinding().btnApplyFilter.text = "NEXT"
        }
    }

    private fun setButtonState(button: Button, isEnabled: Boolean) {
        button.isEnabled = isEnabled
        when(isEnabled) {
            true -> button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            false -> button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray))
        }
    }

    fun showContent() {
        // isVisible is false before the sheet is attached or while it is hidden, so calls made
        // then are dropped, not deferred.
        if (!this.isVisible || binding == null) return
        with(requireBinding()) {
            loadingView.visibility = View.GONE
            contentView.visibility = View.VISIBLE
        }
    }

    fun showLoading() {
        if (!this.isVisible || binding == null) return
        with(requireBinding()) {
            loadingView.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        }
    }

    companion object {
        private const val PARAM_INITIAL_FEEDBACK_QUESTION = "PARAM_INITIAL_FEEDBACK_QUESTION"

        /**
         * Only the question goes into the arguments, so it is restored after the fragment is
         * recreated. The listener is a plain field and must be set again through setListener.
         */
        fun newInstance(customerFeedbackModel: CustomerFeedbackModel): FeedbackBottomSheet {
            val args = Bundle()
            args.putParcelable(PARAM_INITIAL_FEEDBACK_QUESTION, customerFeedbackModel)
            val fragment = FeedbackBottomSheet()
            fragment.arguments = args
            return fragment
        }
    }
}
