/*
 * Shows one or two leaderboard tabs in a ViewPager, chosen by the PARAM_TYPE extra, together with
 * a share button. onCreate copies intent extras into fields and then calls setupViews. setupViews
 * sets up the toolbar, has setupPager read the remaining extras and add the fragments, and styles
 * the button from a generic-share preference. The PagingHost callback onPagingUpdated shows or
 * hides the button. A click shares content from the LeaderboardFragment on screen, either as a
 * bitmap to any app or through WhatsApp.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import jc.ViewUtils
import adapters.BatchDetailsPagerAdapter
import co.valmera.app.databinding.ActivityLeaderBoardBinding
import mj.CollectionUtils
import utils.ShareUtils

class LeaderBoardActivity : BaseActivity(), LeaderboardFragment.PagingHost {

    private lateinit var binding:ActivityLeaderBoardBinding


    private var isSubjective = false
    private var contentId: Int? = null
    private var testType: String = "TYPE_BOTH"
    /**
     * -1 marks an id or limit that was not supplied. batchTestId is read only for TYPE_BOTH, so it
     * reaches the batch-only fragment as -1.
     */
    private var testId = -1
    private var batchTestId = -1
    private var limit = -1
    private var courseId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeaderBoardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra("PARAM_TYPE")) {
            // An extra that is present but null gives "", which matches no branch in setupPager,
            // so the pager gets no tab.
            testType = intent.getStringExtra("PARAM_TYPE") ?: ""
        }
        if (intent.hasExtra("IS_SUBJECTIVE_TEST")) {
            isSubjective = intent.getBooleanExtra("IS_SUBJECTIVE_TEST", isSubjective)
        }

        if (intent.hasExtra("PARAM_COURSE_ID")) {
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        }

        if (intent.hasExtra("PARAM_CONTENT_ID")) {
            // contentId stays null without this extra; TYPE_SUBJECTIVE then adds no tab and does
            // not call onError either.
            contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        }
        setupViews()
    }

    /**
     * Asks the pager's adapter for the item at the current index, or gives null before setupPager
     * sets an adapter. The cast throws if the adapter is not a FragmentPagerAdapter.
     */
    private val currentFragment: Fragment?
        get() {
            var currentFragment: Fragment? = null
            val viewPagerAdapter = binding.viewPagerLeaderboard.adapter
            if (viewPagerAdapter != null) {
                currentFragment =
                    (viewPagerAdapter as FragmentPagerAdapter).getItem(binding.viewPagerLeaderboard.currentItem)
            }
            return currentFragment
        }

    private fun setShareButtonVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.show(binding.clShareWhatsappButton.root)
        } else {
            ViewUtils.hide(binding.clShareWhatsappButton.root)
        }
    }

    /**
     * Reads the int under PREF_KEY_IS_GENERIC_SHARE in valmera_pref_app, 0 when absent, and
     * converts it with ViewUtils.toBoolean. It is read again on every call, so the button's look
     * set in setupViews and the path taken on a later click each follow the value stored at that
     * moment.
     */
    private fun isGenericShare(): Boolean {
        return ViewUtils.toBoolean(
            getSharedPreferences("valmera_pref_app", Context.MODE_PRIVATE)
                .getInt("PREF_KEY_IS_GENERIC_SHARE", 0)
        )
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.title = getString(R.string.leaderboard)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupViews() {
        setupToolbar()
        val viewPager = binding.viewPagerLeaderboard
        setupPager(viewPager)
        if (isGenericShare()) {
            binding.clShareWhatsappButton.btnShare.background = ContextCompat.getDrawable(
                this,
                R.drawable.bg_btn_primary
            )

            binding.clShareWhatsappButton.ivShare.setImageResource(
                R.drawable.ic_share_white
            )
            binding.clShareWhatsappButton.tvShare.text = getString(R.string.share)
        } else {
            binding.clShareWhatsappButton.btnShare.background = ContextCompat.getDrawable(
                this,
                R.drawable.bg_btn_share_whatsapp
            )

            binding.clShareWhatsappButton.ivShare.setImageResource(
                R.drawable.ic_whatsapp_outline_iv
            )

            binding.clShareWhatsappButton.tvShare.text =
                getString(R.string.share_on_whatsapp)
        }
        // The click does nothing unless the item on screen is a LeaderboardFragment. The generic
        // path needs getSharingContent to supply a bitmap, because a null one throws at the !!
        // below.
        binding.clShareWhatsappButton.btnShare.setOnClickListener {
            val currentFragment: Fragment? = this.currentFragment
            if (currentFragment != null && currentFragment is LeaderboardFragment) {
                if (isGenericShare()) {
                    val sharingContent = currentFragment.getSharingContent()
                    ShareUtils.shareBitmap(
                        sharingContent.bitmap!!,
                        this,
                        sharingContent.text
                    )
                } else {
                    ShareUtils.shareOnWhatsApp(
                        this,
                        currentFragment.getSharingContent()
                    )
                }
            }
        }
    }

    private fun setupPager(pager: ViewPager) {
        val adapter =
            BatchDetailsPagerAdapter(supportFragmentManager)
        limit = intent.getIntExtra("PARAM_LIMIT", -1)

        // For TYPE_SUBJECTIVE, a contentId of -1 calls onError(null) and adds nothing. Any
        // testType other than these three leaves the adapter with no tab.
        when (testType) {
            "TYPE_SUBJECTIVE" -> {
                binding.tabLayout.visibility = View.GONE
                contentId?.let {
                    if (it != -1) {
                        adapter.addFragment(
                            LeaderboardFragment.newCourseInstance(
                                limit,
                                it,
                                courseId,
                                "COURSE"
                            ), "COURSE"
                        )
                    } else
                        onError(null)
                }
            }

            "TYPE_BATCH_ONLY" -> {
                binding.tabLayout.visibility = View.GONE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                adapter.addFragment(
                    LeaderboardFragment.newLimitedTestInstance(
                        limit,
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )  }

            "TYPE_BOTH" -> {
                // The order of adding sets the tab index: BATCH is 0 and INSTITUTE is 1, which
                // onPageSelected relies on.
                binding.tabLayout.visibility = View.VISIBLE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID", -1)

                adapter.addFragment(
                    LeaderboardFragment.newBatchTestInstance(
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )

                adapter.addFragment(
                    LeaderboardFragment.newTestInstance(
                        "INSTITUTE",
                        testId
                    ), "INSTITUTE"
                )
            }
        }
        pager.adapter = adapter
        // Tabs are built from the titles given to the adapter; the layout stays hidden for the
        // single-tab types.
        binding.tabLayout.setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                i: Int,
                v: Float,
                i1: Int
            ) {
            }

            override fun onPageSelected(i: Int) {
                // Index 1 exists only for TYPE_BOTH, so selecting the INSTITUTE tab calls
                // onLoadingStateChanged(false) on that fragment, while selecting BATCH does
                // nothing here. Anything thrown, such as from the adapter cast, is only logged.
                if (i == 1) {

                    try {
                        val currentFragment =
                            this@LeaderBoardActivity.currentFragment
                        if (currentFragment != null && currentFragment is LeaderboardFragment) {
                            currentFragment.onLoadingStateChanged(false)
                        }
                    } catch (e: Exception) {
                        CollectionUtils.logException(e)
                    }
                }

            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
    }

    override fun onPagingUpdated(visible: Boolean, isFirstPage: Boolean) {
        // Only the tab on screen reports (LeaderboardFragment.onLoadingStateChanged), so its first
        // page and later pages alike change the button.
        setShareButtonVisible(visible)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed, just like the system back action.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
