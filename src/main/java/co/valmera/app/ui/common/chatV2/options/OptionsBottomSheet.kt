/*
 * Runs a two-step category picker in a bottom sheet. In the first step, taps fill
 * selectedCategories; on submit, if any chosen parent has sub-categories, the sheet switches to
 * sub-category mode and asks the listener for their children, and otherwise it saves the parents.
 * In sub-category mode, submit sends parents and sub-categories together, while skip drops the
 * sub-categories, returns to the first step and asks for the top-level list again. The adapter's
 * taps are mirrored into these sets through onSelectionChanged, and the methods that touch binding
 * are guarded by rootView because the host may call them before the view exists.
 */
package co.valmera.app.ui.common.chatV2.options

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import co.valmera.app.databinding.BottomSheetOptionsBinding
import extensions.isGreaterThan
import utils.AppConstants

class OptionsBottomSheet(private var listener: OptionsListener) : BottomSheetDialogFragment(), CategoryAdapter.OnCategorySelectedListener {

    /**
     * Set only in onViewCreated, so a non-null value means binding is ready.
     */
    private var rootView: View? = null
    private var adapter: CategoryAdapter? = null

    private lateinit var binding: BottomSheetOptionsBinding
    var selectedCategories = HashSet<Category>(0)
    var selectedSubCategories = HashSet<Category>(0)
    private var inSubCategoryMode = false
    /**
     * Written by updateButtonState and read by onSubmitClicked to choose between Next and save.
     */
    private var hasSubCategories = false

    companion object

    interface OptionsListener {
        fun onSelectionSaved(selectedItems: HashSet<Category>)
        fun onNextSubCategories(selectedItems: HashSet<Category>)
        fun onRefreshCategories()
        fun onCancelled()
        fun onSelectionDone(selectedItems: HashSet<Category>)
    }

    /**
     * Cancelling the dialog is reported so the host can finish.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener.onCancelled()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = BottomSheetOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        val layoutManager = FlexboxLayoutManager(requireContext())
        layoutManager.setFlexDirection(0)
        layoutManager.setFlexWrap(1)
        layoutManager.setJustifyContent(0)
        binding.recyclerView.layoutManager = layoutManager
        adapter = CategoryAdapter(requireContext(), this)
        binding.recyclerView.adapter = adapter
        binding.submitButton.setOnClickListener { onSubmitClicked() }
        // Skip is visible only in sub-category mode; parent picks survive it and are highlighted
        // again when the top-level list reloads.
        binding.skipButton.setOnClickListener {
            if (inSubCategoryMode) {
                selectedSubCategories.clear()
            }
            setSubCategoryMode(false)
            listener.onRefreshCategories()
        }
    }

    private fun onSubmitClicked() {

        if (inSubCategoryMode) {
            // Submitting with no sub-category chosen only shows a toast and keeps the sheet open.
            if (selectedSubCategories.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.please_select_any_subcategory), Toast.LENGTH_SHORT).show()
            } else {
                // Parent categories are sent together with the chosen sub-categories
                val allSelectedCategories = HashSet<Category>()
                allSelectedCategories.addAll(selectedCategories)
                allSelectedCategories.addAll(selectedSubCategories)
                listener.onSelectionDone(allSelectedCategories)
            }
        } else {
            if (hasSubCategories) {
                inSubCategoryMode = true
                setSubCategoryMode(true)
                // The host fetches children of these parents, which reach the adapter through
                // onCategoriesLoaded.
                listener.onNextSubCategories(selectedCategories)
            } else {
                if (selectedCategories.isEmpty()) {
                    Toast.makeText(requireContext(), getString(R.string.please_select_any_subcategory), Toast.LENGTH_SHORT).show()
                } else {
                    listener.onSelectionSaved(selectedCategories)
                }
            }
        }
    }

    fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?) {
        // When the category count is not greater than zero the host is told to cancel, yet the
        // rest of this method still runs.
        if (!response?.categories?.size.isGreaterThan(0)) {
            listener.onCancelled()
        }
        if (rootView != null) {
            if (!TextUtils.isEmpty(response?.heading)) {
                binding.heading.text = response?.heading
            }
            if (!TextUtils.isEmpty(response?.subHeading)) {
                binding.subHeading.text = response?.subHeading
            }
        }
        // Every load resets the adapter's selection; in parent mode it is refilled from
        // selectedCategories, and in sub-category mode it starts empty.
        this.adapter?.selectedItems?.clear()
        if (!inSubCategoryMode) {
            adapter?.selectedItems?.addAll(selectedCategories)
        }
        adapter?.setItems(response?.categories)
        // The button state needs binding, so it is updated only after the view is created.
        if (rootView != null) {
            updateButtonState()
        }
    }

    fun hideProgress() {
        if (rootView != null) {
            binding.progressBar.visibility = View.GONE
            binding.contentLayout.visibility = View.VISIBLE
        }
    }

    fun showProgress() {
        if (rootView != null) {
            binding.progressBar.visibility = View.VISIBLE
            binding.contentLayout.visibility = View.GONE
        }
    }

    /**
     * hasSubCategories ends true if any selected parent is flagged YES. For example, with one
     * parent not flagged and one flagged, the loop may set false and Done first, then true and
     * Next, then break; the set's order does not change the result.
     */
    private fun updateButtonState() {
        val btn = binding.submitButton
        if (inSubCategoryMode) {
            btn.setBackgroundColor(
                if (selectedSubCategories.isEmpty()) ContextCompat.getColor(requireContext(), R.color.grayE5)
                else ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            )
            btn.text = getString(R.string.done)
        } else {
            if (selectedCategories.isEmpty()) {
                btn.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grayE5))
                // Clearing the flag here sends an empty submit to the toast branch instead of to
                // Next.
                hasSubCategories = false
                btn.text = getString(R.string.done)
            } else {
                btn.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                // "Next" is shown as soon as one selected category has sub-categories
                for (category: Category in selectedCategories) {
                    if (category.hasSubCategory == AppConstants.FlagValue.YES.value) {
                        hasSubCategories = true
                        btn.text = getString(R.string.label_next)
                        break
                    } else {
                        hasSubCategories = false
                        btn.text = getString(R.string.done)
                    }
                }
            }
        }
    }

    /**
     * The adapter has already updated its own set, and this copies the change into whichever set
     * belongs to the current mode.
     */
    override fun onSelectionChanged(item: Category, selected: Boolean) {
        if (inSubCategoryMode) {
            if (selected) selectedSubCategories.add(item)
            else selectedSubCategories.remove(item)
        } else {
            if (selected) selectedCategories.add(item)
            else selectedCategories.remove(item)
        }
        updateButtonState()
    }

    private fun setSubCategoryMode(isSubCategory: Boolean) {
        inSubCategoryMode = isSubCategory;
        // Skip is shown only in sub-category mode.
        binding.skipButton.visibility = if (isSubCategory) View.VISIBLE else View.GONE
    }
}
