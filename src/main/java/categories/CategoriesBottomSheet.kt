/*
 * Shows one level of categories fetched by the view model, keeps the rows the adapter reports as
 * ticked, and on Done asks the view model to save them. Only when the saved value turns true does
 * it tell the callback, open its deeplink and close.
 */
package categories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import batchdetails.CategoryCallback
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.BottomSheetOptionsBinding
import co.valmera.app.ui.common.chatV2.options.CategoryAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mj.DeeplinkHandler
import mvp.ViewModelFactory

/**
 * The category picker a student gets: one level of categories; Done saves the choice, tells the
 * callback and opens the deeplink given.
 */
class CategoriesBottomSheet(
    private val deeplinkModel: DeeplinkModel = DeeplinkModel(),
    private val vmFactory: ViewModelFactory? = null,
    private val callback: CategoryCallback? = null
) : BottomSheetDialogFragment(), CategoryAdapter.OnCategorySelectedListener {
    private lateinit var binding: BottomSheetOptionsBinding
    private lateinit var viewModel: CategoriesViewModel
    private var isFromStudent = false
    /**
     * The ticked categories. Because this is a set, ticking one twice keeps one entry, and
     * unticking one that is not held changes nothing.
     */
    private val selected = HashSet<Category>()

    fun setFromStudent(fromStudent: Boolean) {
        isFromStudent = fromStudent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has no factory or callback, so it closes;
        // CategoryActivity opens a new one.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BottomSheetOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no factory the method returns here, before the list, the button or any observer is
        // set up.
        viewModel = ViewModelProvider(this, vmFactory ?: return)[CategoriesViewModel::class.java]
        val adapter = CategoryAdapter(requireContext(), this)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        // The skip button is hidden, so Done is the only action the sheet offers.
        binding.skipButton.visibility = View.GONE
        binding.submitButton.setOnClickListener {
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.please_select_any_subcategory), Toast.LENGTH_SHORT).show()
            } else {
                viewModel.saveCategories(selected)
            }
        }
        // Every response, null included, hides the progress bar and shows the content; a null
        // response passes null items to the adapter.
        viewModel.categories.observe(viewLifecycleOwner) { response ->
            binding.progressBar.visibility = View.GONE
            binding.contentLayout.visibility = View.VISIBLE
            response?.heading?.let { binding.heading.text = it }
            response?.subHeading?.let { binding.subHeading.text = it }
            adapter.setItems(response?.categories)
        }
        viewModel.saved.observe(viewLifecycleOwner) { saved ->
            if (saved) {
                // The callback hears first, then the deeplink opens with this sheet's context, and
                // only then does the sheet close; a false value does nothing.
                callback?.onCategoriesDone()
                DeeplinkHandler.launchDeeplink(requireContext(), deeplinkModel, null)
                dismiss()
            }
        }
        // Called last, once both observers are in place.
        viewModel.fetchCategories()
    }

    /**
     * The parameter hides the field of the same name, so the set is reached through this.
     */
    override fun onSelectionChanged(item: Category, selected: Boolean) {
        if (selected) this.selected.add(item) else this.selected.remove(item)
    }
}
