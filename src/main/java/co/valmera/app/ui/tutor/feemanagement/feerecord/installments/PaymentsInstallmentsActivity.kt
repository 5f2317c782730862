package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord

/** A student's fee record (param_fee_record) with its instalments. */
class PaymentsInstallmentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val feeRecord = intent.getSerializableExtra("param_fee_record") as? FeeRecord
        setContentView(TextView(this).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            text = getString(R.string.fee_record_x, feeRecord?.id ?: -1)
        })
    }
}
