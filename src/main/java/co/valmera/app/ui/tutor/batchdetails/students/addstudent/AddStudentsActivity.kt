/*
 * Reads a name and a mobile from the form and posts them for the batch code in the intent. On
 * success it returns the students from the response to the caller with RESULT_OK and closes.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.databinding.ActivityAddStudentsBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/** Adds a student to a batch by name and mobile number; the added students go back to the caller. */
class AddStudentsActivity : BaseActivity() {
    private lateinit var binding: ActivityAddStudentsBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddStudentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvTitle.setText(R.string.add_students)
        binding.tvSubtitle.text = intent.getStringExtra("PARAM_BATCH_NAME")
        binding.buttonAdd.setOnClickListener { addStudent() }
    }

    private fun addStudent() {
        val name = binding.etName.text.toString().trim()
        val mobile = binding.etMobile.text.toString().trim()
        // Both fields are trimmed first, so input made only of spaces counts as empty and nothing
        // is sent.
        if (name.isEmpty() || mobile.isEmpty()) {
            showToastRes(R.string.enter_name_and_mobile)
            return
        }
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("mobile", mobile)
        }
        // A failure shows the throwable's own message through onError, without Retrofit error
        // parsing.
        disposables.add(
            dataManager.addBatchStudent(dataManager.getAccessToken(), intent.getStringExtra("PARAM_BATCH_CODE"), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val added = ArrayList<StudentBaseModel>(response.data?.students ?: ArrayList())
                    // A null data or students list becomes an empty list, so the caller always
                    // gets the extra, even when it is empty.
                    setResult(RESULT_OK, Intent().putParcelableArrayListExtra("param_added_students", added))
                    finish()
                }, { onError(it.message) })
        )
    }

    override fun onDestroy() {
        // clear disposes any request still running, so its callback never touches the destroyed
        // screen.
        disposables.clear()
        super.onDestroy()
    }
}
