/*
 * Gives the coupon record screens one body. A subclass passes a title resource and a records
 * string, and onCreate requests those records for the coupon code in the intent, showing each
 * returned line as a plain list row. The request is kept in apiDisposable, a field inherited from
 * BaseActivity.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityCouponRecordsBinding
import co.valmera.app.ui.base.BaseActivity

/**
 * A list of lines the server keeps for one coupon (PARAM_COUPON_CODE): its history, its usages,
 * or the courses it is for, as the subclass names them.
 */
abstract class CouponRecordsActivity(private val titleRes: Int, private val records: String) : BaseActivity() {

    private lateinit var binding: ActivityCouponRecordsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponRecordsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(titleRes)
        // records chooses which list is requested; the subclasses pass history, usages or courses.
        apiDisposable = dataManager.fetchCouponRecords(dataManager.getAccessToken(), intent.getStringExtra("PARAM_COUPON_CODE"), records)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // Null data shows as an empty list with the empty label visible.
                val lines = it.data ?: arrayListOf()
                binding.listRecords.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
                binding.tvEmpty.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
            }, { onError(RetrofitException.from(it).getErrorMessage()) })
    }

    /**
     * The toolbar's up arrow closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
