/*
 * Shows the user's coin balance and a paged credit history list, and sends the support button to a
 * help deeplink, an SMS redeem sheet or a chat, depending on presenter flags. The presenter is
 * injected and attached in onCreate before any other call to it. It then pushes data back through
 * showCreditHistory and setRedeemInfo, which fill the fields the button logic later reads.
 * Scrolling to the last row asks the presenter for another page while it is not loading and has
 * more items. After a redeem, closing the success dialog clears the list, resets paging and
 * fetches again.
 */
package co.valmera.app.ui.common.creditmanagement

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.credit.CreditsHistory
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import com.freshchat.consumer.sdk.ConversationOptions
import com.freshchat.consumer.sdk.Freshchat
import com.google.android.material.appbar.AppBarLayout
import jc.ViewUtils
import co.valmera.app.databinding.ActivityCreditManagementBinding
import mc.CommonDialog
import mj.CollectionUtils
import mj.DeeplinkHandler
import javax.inject.Inject
import w9.CreditHistoryAdapter
import w9.CreditManagementPresenter
import w9.CreditManagementView

/**
 * Also serves as the redeem sheet's listener, so the coins chosen there come back through
 * onSmsCreditsRedeemed.
 */
class CreditManagementActivity : BaseActivity(), CreditManagementView, SmsRechargeBottomSheet.SmsRechargeListener {

    @Inject
    lateinit var presenter: CreditManagementPresenter<CreditManagementView>

    /**
     * Stays 0 until setRedeemInfo runs; it is both the redeem threshold and the slider step passed
     * to the sheet.
     */
    private var minCoinsToRedeem: Int = 0
    /**
     * Stays null until setRedeemInfo runs, and showSmsRechargeSheet asserts it is non-null.
     */
    private var smsCoinRatio: String? = null
    /**
     * Set only from a non-null balance string in showCreditHistory. It feeds the balance text, the
     * collapsed title and the redeem check.
     */
    private var coinBalance: Int = 0
    private lateinit var binding: ActivityCreditManagementBinding
    private var adapter: CreditHistoryAdapter? = null

    companion object {
        val TAG: String = CreditManagementActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreditManagementBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection happens here, so it must come before setupUi, which already queries the
        // presenter and hands it to the adapter.
        attachPresenter()
        setupUi()
        presenter.fetchCreditHistory()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val itemInfo = menu.findItem(R.id.option_1)
        itemInfo.setIcon(R.drawable.ic_info)
        itemInfo.title = ""
        return true
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun showCreditHistory(coinBalanceStr: String?, history: ArrayList<CreditsHistory>?) {
        // Loading is cleared even for an empty page, so the scroll listener can ask again later.
        presenter.setLoading(false)
        // A null or empty page leaves all views and the balance unchanged.
        if (history != null && history.size > 0) {
            binding.layoutNoData.visibility = View.GONE
            binding.layoutContent.visibility = View.VISIBLE
            binding.tvTitle.visibility = View.VISIBLE
            // String.toInt throws NumberFormatException on non-numeric text.
            coinBalanceStr?.let { coinBalance = it.toInt() }
            binding.tvCoinBalance.text = CollectionUtils.getNumberFormat().format(coinBalance)
            // Each page is passed to the adapter's addItems, so later pages are added to the same
            // adapter.
            adapter?.addItems(history)
        }
    }

    override fun setRedeemInfo(minRedeem: Int, smsCoinRatio: String?) {
        this.minCoinsToRedeem = minRedeem
        this.smsCoinRatio = smsCoinRatio
    }

    private fun attachPresenter() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.coins)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupUi() {
        setupToolbar()
        // The button is hidden when the presenter says support should be hidden.
        binding.btnSupport.visibility = ViewUtils.toVisibility(!presenter.shouldHideSupport())
        adapter = CreditHistoryAdapter(arrayListOf(), this, presenter)
        binding.rvCreditHistory.adapter = adapter
        binding.rvCreditHistory.layoutManager = LinearLayoutManager(this)
        binding.rvCreditHistory.isNestedScrollingEnabled = true
        // Swaps the title text as the header collapses and expands.
        binding.appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset -> onAppBarOffsetChanged(appBarLayout, verticalOffset) }
        binding.rvCreditHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                super.onScrollStateChanged(recyclerView, state)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastItemPosition = layoutManager?.findLastVisibleItemPosition()
                // findLastVisibleItemPosition returns -1 when nothing is shown, so on an empty
                // list -1 + 1 equals 0 and a fetch can still fire. With 20 items, it fires once
                // position 19 is visible.
                val totalCount = layoutManager?.itemCount
                // Load the next page once the last item is shown
                if (lastItemPosition?.plus(1) == totalCount && !presenter.isLoading() && presenter.hasMoreItems()) {
                    // Only the presenter's loading and more-items flags stop repeated requests
                    // while scrolling.
                    presenter.fetchCreditHistory()
                }
            }
        })
        bindHelpButton()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Show the coin total in the title once the header is collapsed
        val collapsedOffset = binding.collapsingToolbar.height + verticalOffset
        // The offset is 0 when expanded and negative while collapsing. For example, height 300 and
        // offset -240 give 60, so a minimum height of 60 or more shows the total.
        if (collapsedOffset <= ViewUtils.getMinimumHeight(binding.collapsingToolbar))
            binding.tvTitle.text = CollectionUtils.getNumberFormat().format(coinBalance).let { getString(R.string.total_coins) + it }
        else
            binding.tvTitle.text = getString(R.string.credit_history)
    }

    private fun bindHelpButton() {
        binding.btnSupport.setOnClickListener { onSupportClick(it) }
    }

    private fun onSupportClick(view: View) {
        openSupportOrRedeem()
    }

    private fun openSupportOrRedeem() {
        // For an international organization, the button only opens its help deeplink and does
        // nothing when none is set.
        if (ViewUtils.isTrue(presenter.getOrganizationDetails()?.isInternational)) {
            presenter.getOrganizationDetails()?.helpAndSupport?.deeplink?.takeIf { it != null }?.let {
                DeeplinkHandler.launchDeeplink(this, it, presenter.getCurrentUser().type)
            }
        } else if (presenter.isCoinRedeemEnabled()) {
            // The check is strict, so a balance of 100 with a minimum of 100 shows the snackbar
            // instead of the sheet.
            if (coinBalance > minCoinsToRedeem)
                showSmsRechargeSheet()
            else {
                showSnackbarWithAction(
                    getString(R.string.you_need_atleast_percent_coins_to_redeem, minCoinsToRedeem),
                    getString(R.string.okay)
                )
            }
        } else {
            // Any other case opens the chat filtered to the "support" tag.
            val tags = ArrayList<String>()
            tags.add("support")
            Freshchat.showConversations(this, ConversationOptions().filterByTags(tags, getString(R.string.app_name)))
        }
    }

    private fun showSmsRechargeSheet() {
        // The minimum becomes the slider step and lower bound, and the balance becomes its upper
        // bound.
        val sheet = SmsRechargeBottomSheet.newInstance(minCoinsToRedeem, smsCoinRatio!!, coinBalance)
        sheet.setListener(this)
        sheet.show(supportFragmentManager, "SmsRechargeBottomSheet")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            item.itemId == R.id.option_1 -> {
                // The info icon from onCreateOptionsMenu opens the info screen.
                startActivity(Intent(this, CreditInfoActivity::class.java))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSmsCreditsRedeemed(coins: Int, smsCount: Int) {
        // The success dialog is shown right after the redeem request, without waiting for its
        // result here.
        presenter.redeemCoins(coins)
        showRedeemSuccessDialog(smsCount)
    }

    private fun showRedeemSuccessDialog(smsCount: Int) {
        val dialog = CommonDialog(
            this,
            R.drawable.ic_done_dialog,
            getString(R.string.coins_redeemed_successfully),
            getString(R.string.sms_credited, smsCount),
            getString(R.string.thanks_got_it),
            DoneDialogCallback(),
            true
        )
        dialog.show()
        // The dismiss listener is set after show, and dismissing is what triggers the reload.
        dialog.setOnDismissListener { onRedeemDialogDismissed(it) }
    }

    private fun onRedeemDialogDismissed(dialogInterface: DialogInterface) {
        // Clears the shown rows and resets paging first, so the fetch rebuilds the list with the
        // updated balance.
        adapter?.clearItems()
        presenter.resetPagination()
        presenter.fetchCreditHistory()
    }

    /**
     * The button callback does nothing; the dialog's dismiss listener handles the reload.
     */
    class DoneDialogCallback : CommonDialog.DialogCallback {
        override fun onButtonClick() {}
    }

}
