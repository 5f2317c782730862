/*
 * Shows the fixed batch_timings title with the batch code from PARAM_BATCH_CODE as subtitle; a
 * missing extra leaves the subtitle empty.
 */
package co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.databinding.ActivityBatchScreenBinding
import co.valmera.app.ui.base.BaseActivity

/** A batch's class timings on a calendar: its title and the batch. */
class BatchTimingsWithCalender : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is a local because nothing touches the views after onCreate.
        val binding = ActivityBatchScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvTitle.setText(R.string.batch_timings)
        binding.tvSubtitle.text = intent.getStringExtra("PARAM_BATCH_CODE")
    }
}
