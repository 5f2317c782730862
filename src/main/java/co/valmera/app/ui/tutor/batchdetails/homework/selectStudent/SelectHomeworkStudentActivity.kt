/*
 * Fetches the homework's submitted students and shows their names in a multiple-choice ListView.
 * On Save it sends one status for each ticked student. The status is fixed when the screen opens.
 * The updates run one after another, and the screen finishes only when all have succeeded.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivitySelectHomeworkStudentBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable

/**
 * Sets one status for many students of a homework at once: the students who submitted are listed
 * to tick, and Save approves (EXTRA_IS_APPROVE) or rejects the ticked ones, then closes with
 * RESULT_OK.
 */
class SelectHomeworkStudentActivity : BaseActivity() {
    private lateinit var binding: ActivitySelectHomeworkStudentBinding
    private val disposables = CompositeDisposable()
    private val students = ArrayList<AssignmentStudentDetail>()
    private var homeworkId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectHomeworkStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.edit_status)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        homeworkId = intent.getIntExtra("EXTRA_HOMEWORK_ID", 0)
        val total = intent.getIntExtra("EXTRA_TOTAL_STUDENTS_COUNT", 0)
        // EXTRA_IS_APPROVE defaults to true, so a missing extra approves.
        val status = if (intent.getBooleanExtra("EXTRA_IS_APPROVE", true)) "approved" else "rejected"
        binding.lvStudents.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        binding.btnSave.setOnClickListener { save(status) }
        // maxOf keeps the size argument at least 1 when the count extra is missing or 0.
        disposables.add(dataManager.fetchHomeworkStudents(dataManager.getAccessToken(), homeworkId, 0, maxOf(total, 1), null, "submitted")
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                students.addAll(response.data?.students.orEmpty())
                // The rows are indexed like students, and save relies on that to map ticked
                // positions back to students.
                binding.lvStudents.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                    students.map { it.studentName })
            }, { onError(RetrofitException.from(it).getErrorMessage()) }))
    }

    private fun save(status: String) {
        val checked = binding.lvStudents.checkedItemPositions
        // checkedItemPositions is a sparse array, and a position never ticked reads false. With
        // rows 0 and 2 ticked among three, the first and third students are chosen.
        val chosen = students.filterIndexed { index, _ -> checked.get(index) }
        if (chosen.isEmpty()) {
            showToastRes(R.string.select_at_least_one_student)
            return
        }
        val body = JsonObject()
        // One body is shared by every request, so all chosen students get the same status.
        body.addProperty("status", status)
        showProgressDialog()
        // concatMap sends the updates one at a time in list order, and toList waits for all of
        // them. The first failure stops the rest, so earlier students may already be updated when
        // the error shows.
        disposables.add(Observable.fromIterable(chosen)
            .concatMap { dataManager.updateStudentHomeworkStatus(dataManager.getAccessToken(), homeworkId, it.id, body) }
            .toList()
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed(); true
        } else super.onOptionsItemSelected(item)
}
