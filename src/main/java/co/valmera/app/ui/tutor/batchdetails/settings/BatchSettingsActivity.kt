/*
 * Shows the batch_settings title with the name of the BatchList passed under param_batch_details
 * as subtitle. Without that extra the subtitle is empty.
 */
package co.valmera.app.ui.tutor.batchdetails.settings

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.databinding.ActivityBatchScreenBinding
import co.valmera.app.ui.base.BaseActivity

/** A batch's settings screen: its title and the batch it is for. */
class BatchSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvTitle.setText(R.string.batch_settings)
        // This key is lowercase, unlike the PARAM_ keys the other screens read.
        binding.tvSubtitle.text = (intent.getParcelableExtra<BatchList>("param_batch_details"))?.name
    }
}
