/*
 * Reads the enquiry from the intent and fetches its activities once. It appends one plain line per
 * activity to a linear layout, with no adapter, so each line shows the raw type, end time and
 * status.
 */
package co.valmera.app.ui.tutor.enquiry.details.history

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityEnquiryHistoryBinding
import co.valmera.app.ui.base.BaseActivity

/** Everything planned for an enquiry so far, done, missed or still due, oldest first. */
class EnquiryHistoryActivity : BaseActivity() {

    private lateinit var binding: ActivityEnquiryHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnquiryHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a "param_enquiry" extra nothing is fetched and the list stays empty.
        val enquiry = intent.getParcelableExtra<Enquiry>("param_enquiry")
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.enquiry_history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        enquiry?.let { loadHistory(it.id) }
    }

    private fun loadHistory(enquiryId: Int) {
        // The enquiry's id and -1 are passed as sent here. Each success only appends rows, so
        // calling this twice would show every line twice.
        dataManager.fetchEnquiryActivities(dataManager.accessToken, enquiryId, -1)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model ->
                model.enquiryActivityModel?.enquiryActivities?.forEach {
                    binding.llHistory.addView(TextView(this).apply {
                        // Values are joined with a middle dot and not formatted; a null end time
                        // prints as "null".
                        text = "${it.type} · ${it.endTime} · ${it.status}"
                        // The padding is in pixels, top and bottom only.
                        setPadding(0, 16, 0, 16)
                    })
                }
            }, { onError(RetrofitException.from(it).getErrorMessage()) })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
