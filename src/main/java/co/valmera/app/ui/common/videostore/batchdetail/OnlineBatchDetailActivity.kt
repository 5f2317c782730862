/*
 * Shows a course's batch as a row of tabs tagged with their server ids, with an empty message on
 * tabs the presenter marks as having no items. It also runs the checkout round trip for an order.
 * The presenter loads the detail and calls back showBatchDetail, showItemCount and showEmptyTab.
 * openCheckout saves the order and starts the payment screen, and that screen's result goes back
 * to the presenter to verify the purchase.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.OnlineBatchModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.databinding.ActivityOnlineBatchDetailBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import com.google.android.material.tabs.TabLayout
import d9.LoadingScreenView
import java.util.ArrayList

/**
 * A purchased course's batch detail: its tabs from the server; the confirm dialogs' tab listeners
 * move between them or load the detail again, and an order placed here goes to checkout.
 */
class OnlineBatchDetailActivity : BaseActivity(), LoadingScreenView {

    lateinit var presenter: OnlineBatchPresenter
    private lateinit var binding: ActivityOnlineBatchDetailBinding
    private var model: OnlineBatchModel? = null
    /**
     * Server ids of the tabs without items; showEmptyTab fills it, and it is cleared whenever the
     * tabs are rebuilt.
     */
    private val emptyTabs = HashSet<Int>()
    /**
     * Holds the order between openCheckout and its result, since the payment screen returns only a
     * payment id.
     */
    private var pendingOrder: PendingOrder? = null

    private class PendingOrder(
        val orderId: String, val orderType: Int, val amount: Long, val couponCode: String?,
        val installmentId: Int?, val resellIds: ArrayList<Int>?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_BATCH_NAME") ?: intent.getStringExtra("PARAM_TITLE") ?: intent.getStringExtra("PARAM_COURSE_NAME")
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showSelectedTab()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        /**
         * Injection must come before onAttach and the first load, because presenter is lateinit.
         */
        getAppComponent().inject(this)
        presenter.onAttach(this)
        presenter.openBatchDetail(getCourseId())
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Returns -1 when the extra is missing.
     */
    fun getCourseId() = intent.getIntExtra("PARAM_COURSE_ID", -1)

    fun showBatchDetail(model: OnlineBatchModel) {
        this.model = model
        if (supportActionBar?.title.isNullOrEmpty()) supportActionBar?.title = model.name
        // Cleared along with the tabs because a reload rebuilds them; the presenter marks empty
        // tabs again after this call.
        emptyTabs.clear()
        binding.tabLayout.removeAllTabs()
        model.tabs?.forEach { binding.tabLayout.addTab(binding.tabLayout.newTab().setText(it.name).setTag(it.id)) }
        // Restores the tab last set through the presenter; a position past the end selects nothing
        // new.
        binding.tabLayout.getTabAt(presenter.tabPosition)?.select()
        // Called directly because selecting the tab that is already selected fires only
        // onTabReselected.
        showSelectedTab()
    }

    fun showItemCount(tabId: Int, itemCount: Int) {
        val tab = findTab(tabId) ?: return
        val name = model?.tabs?.firstOrNull { it.id == tabId }?.name
        // The label joins the tab's server name and its count through the online_batch_tab_count
        // string.
        tab.text = getString(R.string.online_batch_tab_count, name, itemCount)
    }

    fun showEmptyTab(tabId: Int) {
        emptyTabs.add(tabId)
        showSelectedTab()
    }

    fun selectTab(position: Int) {
        binding.tabLayout.getTabAt(position)?.select()
    }

    fun openResellPermissions(permissions: ArrayList<ResellPermissionModel>) {
        startActivityForResult(
            CourseResellPermissionsActivity.createIntent(this, getCourseId(), model?.name.orEmpty(),
                getString(R.string.resell_permissions), permissions, 1), 6010
        )
    }

    fun openCheckout(orderId: String, orderType: Int, amount: Long, couponCode: String?, installmentId: Int?, resellIds: ArrayList<Int>?) {
        // Saved before the launch; a second openCheckout before a result replaces the first order.
        pendingOrder = PendingOrder(orderId, orderType, amount, couponCode, installmentId, resellIds)
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java).putExtra("PARAM_ID", orderId).putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID_LABEL", "orderId"), 6009
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val order = pendingOrder
        // Only a checkout result with an order waiting is handled. The order is cleared first, so
        // it is verified at most once.
        if (requestCode == 6009 && order != null) {
            pendingOrder = null
            val paymentId = data?.getStringExtra("PARAM_RAZORPAY_ID")
            // No PARAM_RAZORPAY_ID, including a cancelled screen with no data, means no
            // verification, only a toast.
            if (paymentId == null) {
                showToastRes(R.string.payment_not_completed)
                return
            }
            // Sent as a paid order with no key, currency or signature.
            presenter.purchaseCourse(order.orderId, paymentId, order.amount, false, null, null, order.orderType,
                order.couponCode, null, order.installmentId, order.resellIds)
        }
    }

    private fun findTab(tabId: Int): TabLayout.Tab? =
        (0 until binding.tabLayout.tabCount).mapNotNull { binding.tabLayout.getTabAt(it) }.firstOrNull { it.tag == tabId }

    private fun showSelectedTab() {
        val selected = binding.tabLayout.getTabAt(binding.tabLayout.selectedTabPosition)
        // If no tab is selected, or the selected tab is not in emptyTabs, the message is hidden.
        binding.tvEmpty.visibility = if (selected != null && selected.tag in emptyTabs) View.VISIBLE else View.GONE
    }
}
