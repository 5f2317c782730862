/*
 * Edits one TestBaseModel, taken from the arguments or newly created, through a name field, a
 * radio group of test kinds and two SMS checkboxes. The fragment reports back to its host
 * activity, which becomes the Listener in onAttach. A change of kind reaches the host at once. The
 * name and SMS choices are copied into the same test object only when Next is tapped, and that
 * object is then handed over whole. The binding must be inflated in onCreateView before initViews
 * touches any view.
 */
package hh

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.databinding.FragmentTestSettingsBinding
import d9.BaseFragment
import utils.AppConstants

/** The wizard's first step: the test's name, its kind (offline, online, practice) and the SMS choices. */
class TestSettingsFragment : BaseFragment() {

    /**
     * The host activity implements this; the fragment reaches it only through the context given to
     * onAttach.
     */
    interface Listener {
        fun setSelectedBatch(selectedBatch: BatchBaseModel)
        fun setBatches(batches: ArrayList<BatchBaseModel>)
        fun setTestType(testType: Int)
        fun setSendSms(sendSms: Boolean)
        fun setResultSms(resultSms: Boolean)
        fun onTestTypeReady(test: TestBaseModel)
    }

    companion object {
        const val TAG = "TestSettingsFragment"

        /**
         * The keys written here must match the keys initViews reads. A null test makes the screen
         * start from an empty TestBaseModel.
         */
        fun newInstance(test: TestBaseModel?, batches: ArrayList<BatchBaseModel>?, selectedBatch: BatchBaseModel?,
                        isEditMode: Boolean, position: Int) = TestSettingsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_test", test)
                putParcelableArrayList("param_batches", batches)
                putParcelable("param_selected_batch", selectedBatch)
                putBoolean("param_is_edit", isEditMode)
                putInt("param_position", position)
            }
        }
    }

    /**
     * Set in onCreateView; reading it any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentTestSettingsBinding
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This is a safe cast. If the host does not implement Listener, listener stays null and
        // every listener call below is skipped without error.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTestSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        // The radio and Next handlers both edit this one instance in place, so the object passed
        // to onTestTypeReady carries the type as well as the name and SMS choices.
        val test = arguments?.getParcelable<TestBaseModel>("param_test") ?: TestBaseModel()
        binding.etTestName.setText(test.testName)
        // A test with no type starts as Offline, which also makes the when below check the Offline
        // radio.
        if (test.testType == null) test.testType = AppConstants.TestCategory.Offline.value
        when (test.testType) {
            AppConstants.TestCategory.Offline.value -> binding.rbOffline.isChecked = true
            AppConstants.TestCategory.Online.value -> binding.rbOnline.isChecked = true
            AppConstants.TestCategory.Practice.value -> binding.rbPractice.isChecked = true
        }
        binding.cbSendSms.isChecked = test.sendSMS
        // resultSMS is an Int flag: 1 checks the box and any other value leaves it unchecked. Next
        // writes it back as 1 or 0.
        binding.cbResultSms.isChecked = test.resultSMS == 1
        // The radio is checked above before this listener is attached, so the initial check never
        // reports a type to the host.
        binding.rgTestType.setOnCheckedChangeListener { _, checkedId ->
            val type = when (checkedId) {
                binding.rbOnline.id -> AppConstants.TestCategory.Online.value
                binding.rbPractice.id -> AppConstants.TestCategory.Practice.value
                else -> AppConstants.TestCategory.Offline.value
            }
            test.testType = type
            listener?.setTestType(type)
        }
        binding.btnNext.setOnClickListener {
            // The name is trimmed, so "  Unit 3 " is stored as "Unit 3".
            test.testName = binding.etTestName.text.toString().trim()
            test.sendSMS = binding.cbSendSms.isChecked
            test.resultSMS = if (binding.cbResultSms.isChecked) 1 else 0
            // The SMS flags go to the host before onTestTypeReady, so the host already holds them
            // when it receives the finished test.
            listener?.setSendSms(binding.cbSendSms.isChecked)
            listener?.setResultSms(binding.cbResultSms.isChecked)
            listener?.onTestTypeReady(test)
        }
    }
}
