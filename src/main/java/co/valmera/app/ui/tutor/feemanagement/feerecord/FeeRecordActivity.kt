/*
 * Collects students from StudentListActivity and an amount, then posts both as one fee record. The
 * students field carries the selection both ways: it is sent to the picker to preselect and
 * replaced by the picker's answer. Save checks both fields before the request; success answers
 * RESULT_OK and closes.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityFeeRecordBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/**
 * A new fee record: the students picked in the students picker and the amount due from each.
 * Answers RESULT_OK once the server has saved it.
 */
class FeeRecordActivity : BaseActivity() {
    private lateinit var binding: ActivityFeeRecordBinding
    private val disposables = CompositeDisposable()
    /**
     * Starts empty, and a cancelled pick leaves the previous selection as it was.
     */
    private var students = ArrayList<StudentBaseModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeeRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.fee_record)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.tvStudents.setOnClickListener {
            // The current selection goes to the picker under the same key the answer comes back
            // on.
            startActivityForResult(Intent(this, StudentListActivity::class.java)
                .putParcelableArrayListExtra("param_selected_items", students), PICK_STUDENTS)
        }
        binding.btnSave.setOnClickListener { save() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PICK_STUDENTS tells this answer apart from other results; only an OK answer with data
        // replaces the selection.
        if (requestCode == PICK_STUDENTS && resultCode == RESULT_OK && data != null) {
            students = data.getParcelableArrayListExtra("param_selected_items") ?: ArrayList()
            // The label text comes from the picker as it is, so this screen does not build the
            // summary itself.
            binding.tvStudents.text = data.getStringExtra("param_selection_text")
        }
    }

    private fun save() {
        // "1500" parses to 1500.0; blank text or "15,00" gives null, and saving stops with a
        // snackbar.
        val amount = binding.etAmount.text.toString().toDoubleOrNull()
        if (students.isEmpty() || amount == null) {
            showSnackbar(getString(R.string.enter_all_compulsory_fields))
            return
        }
        val body = JsonObject().apply {
            // The body has the form {"studentIds":[...],"amount":1500.0}, one id per picked
            // student in pick order.
            add("studentIds", JsonArray().apply { students.forEach { add(it.studentId) } })
            addProperty("amount", amount)
        }
        disposables.add(
            dataManager.createFeeRecord(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // The caller learns of the new record only through RESULT_OK; on error the
                    // screen stays open with the fields kept.
                    setResult(RESULT_OK)
                    finish()
                }, { onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposes a save still running, so its callbacks never reach a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * The request code for the students picker, matched in onActivityResult.
         */
        private const val PICK_STUDENTS = 1
    }
}
