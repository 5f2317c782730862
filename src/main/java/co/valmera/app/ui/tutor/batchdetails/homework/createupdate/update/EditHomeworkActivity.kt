/*
 * Loads the homework's current topic and notes into two fields. On Save it sends both, trimmed, in
 * a JSON body and finishes with RESULT_OK on success. Both requests run on the io scheduler,
 * report on the ui scheduler and share one CompositeDisposable that is cleared in onDestroy.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.databinding.ActivityEditHomeworkBinding
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/**
 * Edits a homework's topic and notes. Opened with PARAM_HOMEWORK_ID and PARAM_BATCH_CODE; closes
 * with RESULT_OK once the server has saved the change.
 */
class EditHomeworkActivity : BaseActivity() {
    private lateinit var binding: ActivityEditHomeworkBinding
    private val disposables = CompositeDisposable()
    private var homeworkId = 0
    private var batchCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditHomeworkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.edit_assignment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing id becomes 0 and a missing code null, and both go to the server as they are.
        homeworkId = intent.getIntExtra("PARAM_HOMEWORK_ID", 0)
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        binding.btnSave.setOnClickListener { save() }
        // Null data sets both fields to null, which shows them empty.
        disposables.add(dataManager.fetchHomeworkDetails(dataManager.getAccessToken(), homeworkId, batchCode)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                binding.etTopic.setText(response.data?.topic)
                binding.etNotes.setText(response.data?.notes)
            }, { onError(RetrofitException.from(it).getErrorMessage()) }))
    }

    private fun save() {
        // Both fields are always sent, even when empty after trimming.
        val body = JsonObject()
        body.addProperty("topic", binding.etTopic.text.toString().trim())
        body.addProperty("notes", binding.etNotes.text.toString().trim())
        // The dialog is dismissed in both outcomes. On failure the screen stays open with the
        // edits in place.
        showProgressDialog()
        disposables.add(dataManager.updateHomework(dataManager.getAccessToken(), homeworkId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                dismissProgressDialog()
                setResult(RESULT_OK)
                finish()
            }, {
                dismissProgressDialog()
                onError(RetrofitException.from(it).getErrorMessage())
            }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Up acts like the back key, leaving without saving and without setting RESULT_OK.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed(); true
        } else super.onOptionsItemSelected(item)
}
