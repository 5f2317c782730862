/*
 * Fills the form from the SignUpsStudentModel in the intent. On Save it posts the trimmed name and
 * mobile for that student's id, with a progress dialog until the server answers. Success shows the
 * reply's message and closes; failure keeps the form open and shows the parsed error.
 */
package co.valmera.app.ui.tutor.editstudentparent

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityEditStudentParentBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/** A student's name and mobile ("param_profile"), edited and saved on the server. */
class EditStudentParentActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var binding: ActivityEditStudentParentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditStudentParentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.edit_student)
        val student = intent.getSerializableExtra("param_profile") as? SignUpsStudentModel
        // A missing extra, or one of another type, closes the screen at once, before any listener
        // is set.
        if (student == null) {
            finish()
            return
        }
        binding.etName.setText(student.name)
        binding.etMobile.setText(student.mobile)
        // The id is captured from the extra here, so editing the form cannot change which user is
        // updated.
        binding.btnSave.setOnClickListener { save(student.id) }
    }

    private fun save(userId: Int) {
        val body = JsonObject().apply {
            // Both values are trimmed and are sent even when empty.
            addProperty("name", binding.etName.text.toString().trim())
            addProperty("mobile", binding.etMobile.text.toString().trim())
        }
        showProgressDialog()
        disposables.add(dataManager.updateUserDetails(dataManager.getAccessToken(), userId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                dismissProgressDialog()
                showToast(it.message)
                // No result code is set, so the caller receives the default RESULT_CANCELED.
                finish()
            }, {
                dismissProgressDialog()
                onError(RetrofitException.from(it).getErrorMessage())
            }))
    }

    override fun onDestroy() {
        // clear disposes a save still in flight, so its callback never runs against the destroyed
        // screen.
        disposables.clear()
        super.onDestroy()
    }
}
