/*
 * Uses the same layout and intent key as the create screen and differs only in its title string;
 * the subtitle is the passed batch's name, empty when the extra is missing.
 */
package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.databinding.ActivityBatchScreenBinding
import co.valmera.app.ui.base.BaseActivity

/** The edit-batch screen: its title and the batch it edits. */
class UpdateBatchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvTitle.setText(R.string.update_batch)
        binding.tvSubtitle.text = (intent.getParcelableExtra<BatchList>("param_batch_details"))?.name
    }
}
