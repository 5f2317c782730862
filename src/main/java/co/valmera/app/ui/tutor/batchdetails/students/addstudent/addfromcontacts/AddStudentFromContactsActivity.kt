/*
 * Sends the one contact typed into the form to FacultiesViewModel and reacts to the add's LiveData
 * states. Loading shows a progress dialog. Success shows the server's message and closes the
 * screen. An error only closes the dialog, so the form stays open for another try.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.databinding.ActivityAddFromContactsBinding
import co.valmera.app.ui.base.BaseActivity
import d9.ResourceStatus
import jd.FacultiesViewModel

/**
 * Adds a contact (name and mobile) as a faculty of the course in param_course_id, and answers
 * RESULT_OK once the server has it.
 */
class AddStudentFromContactsActivity : BaseActivity() {

    private lateinit var binding: ActivityAddFromContactsBinding
    private lateinit var viewModel: FacultiesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddFromContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.add_from_contacts)
        // vmFactory comes from BaseActivity, and the ViewModel is scoped to this activity.
        viewModel = ViewModelProvider(this, vmFactory)[FacultiesViewModel::class.java]
        viewModel.getAddFacultyLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.message?.let { message -> showToast(message) }
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
        binding.btnAdd.setOnClickListener {
            // Both fields are copied exactly as typed, with no trimming and no empty check here.
            val contact = ContactModel().apply {
                name = binding.etName.text.toString()
                mobile = binding.etMobile.text.toString()
            }
            // -1 is sent as the course id when the intent does not carry one.
            viewModel.addFaculties(intent.getIntExtra("param_course_id", -1), arrayListOf(contact))
        }
    }
}
