/*
 * Collects the total marks and the publish choice and, on save, hands them to the host activity
 * through TestSettingsListener, which is looked up when the fragment attaches.
 */
package dh

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.databinding.FragmentTestModeBinding
import d9.BaseFragment

/** The offline test's "define test" step: its total marks and whether detailed results are published. */
class TestModeFragment : BaseFragment() {

    interface TestSettingsListener {
        fun onSectionsSaved(testSections: ArrayList<TestSections>?, totalMarks: String, publishDetailedTests: Boolean)
    }

    /** Makes the step and names it in the back stack. */
    class Factory {
        fun newInstance() = TestModeFragment()
        fun tag() = "TestModeFragment"
    }

    companion object {
        val factory = Factory()
    }

    private lateinit var binding: FragmentTestModeBinding
    private var listener: TestSettingsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, so save then does
        // nothing.
        listener = context as? TestSettingsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTestModeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * binding is lateinit, so this throws if it runs before onCreateView.
     */
    override fun initViews(view: View) {
        binding.btnSave.setOnClickListener {
            // No sections are chosen on this step, so null is passed; the marks go as trimmed
            // text, which can be empty.
            listener?.onSectionsSaved(null, binding.etTotalMarks.text.toString().trim(), binding.cbPublishDetailed.isChecked)
        }
    }
}
