/*
 * Lists the pending join requests for the batch code passed in and answers them one at a time.
 * StudentsAdapter reports its two row actions back here. Each answer goes to the server, and once
 * it succeeds the whole list is fetched again, so the rows always follow the server after an
 * answer.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.databinding.ActivityRequestedStudentsBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable

/** A batch's join requests: each student who asked to join, to accept into the batch or decline. */
class RequestedStudentsActivity : BaseActivity(), StudentsAdapter.StudentActionListener {
    private lateinit var binding: ActivityRequestedStudentsBinding
    lateinit var adapter: StudentsAdapter
    private var batchCode: String? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestedStudentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        binding.tvTitle.setText(R.string.join_requests)
        binding.tvSubtitle.text = intent.getStringExtra("PARAM_BATCH_NAME")
        adapter = StudentsAdapter(this, ArrayList(), 99)
        adapter.setActionListener(this)
        binding.rvStudents.layoutManager = LinearLayoutManager(this)
        binding.rvStudents.adapter = adapter
        loadRequests()
    }

    private fun loadRequests() {
        disposables.add(
            dataManager.fetchStudentRequests(dataManager.getAccessToken(), batchCode)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    adapter.clearStudents()
                    // clearStudents runs just before this, so each reload replaces the rows
                    // instead of appending; null data gives an empty list.
                    adapter.addStudents(response.data?.students ?: ArrayList())
                    // tvEmpty shows when the batch has no pending requests.
                    binding.tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }, { onError(it.message) })
        )
    }

    /** Accepts the student into the batch. */
    override fun onPrimaryAction(student: StudentBaseModel) = answer(student, "accept")

    /**
     * Declines the request; like accept, it reloads the list on success.
     */
    override fun onSecondaryAction(student: StudentBaseModel) = answer(student, "decline")

    private fun answer(student: StudentBaseModel, answer: String) {
        // The student is sent by studentId, not by row position. Errors show the throwable's raw
        // message rather than RetrofitException's text.
        disposables.add(
            dataManager.answerStudentRequest(dataManager.getAccessToken(), batchCode, student.studentId, answer)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ loadRequests() }, { onError(it.message) })
        )
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
