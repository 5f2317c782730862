/*
 * Injects and attaches its presenter in onCreate, asks it for coupons on every onResume, and
 * rebuilds the list from each reply; onDestroy detaches the presenter. Each reply is copied into
 * the coupons field, so an item tap, which arrives as a position, can look up that row's code and
 * editable flag.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import co.valmera.app.R
import co.valmera.app.databinding.ActivityCouponListingBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails

/**
 * The organisation's coupons, each with its code and status; a tap opens its details, the
 * create button the first step of a new coupon. The list reloads each time the screen shows.
 */
class CouponListing : BaseActivity(), CouponListView {

    lateinit var presenter: CouponListPresenter<CouponListView>
    private lateinit var binding: ActivityCouponListingBinding
    /**
     * Kept in the same order as the adapter's rows, so a tapped position indexes it directly.
     */
    private val coupons = ArrayList<CouponListModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponListingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection fills the lateinit presenter and must come before onAttach.
        appComponent.inject(this)
        presenter.onAttach(this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_codes)
        // isEditable == true turns a missing flag into false for PARAM_IS_EDITABLE.
        binding.listCoupons.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, CouponDetails::class.java)
                .putExtra("PARAM_COUPON_CODE", coupons[position].code)
                .putExtra("PARAM_IS_EDITABLE", coupons[position].isEditable == true))
        }
        binding.btnCreateCoupon.setOnClickListener {
            startActivity(Intent(this, CouponCreateDiscountType::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume means a coupon created or changed in the screens started from
        // here appears when the user returns.
        presenter.fetchCoupons()
    }

    override fun onCouponsLoaded(coupons: List<CouponListModel>) {
        this.coupons.clear()
        this.coupons.addAll(coupons)
        // A new adapter is built for each reply. Kotlin prints null fields as the text null, so
        // code SAVE10 with no name and status ACTIVE shows as "SAVE10 · null · ACTIVE".
        binding.listCoupons.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            coupons.map { "${it.code} · ${it.name} · ${it.status}" })
        // The empty label is visible only when the reply holds no coupons.
        binding.tvNoCoupons.visibility = if (coupons.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }
}
