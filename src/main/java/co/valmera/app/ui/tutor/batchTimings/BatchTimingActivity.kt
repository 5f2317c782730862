/*
 * Builds seven BatchClassesFragment tabs from the launching intent's extras and attaches them to a
 * ViewPager with a TabLayout. A page-change listener loads each tab lazily. When a tab hands over
 * the add-class intent, the activity starts it for a result. On success it refreshes the visible
 * tab and passes RESULT_OK on to its own caller.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import adapters.BatchDetailsPagerAdapter
import co.valmera.app.R
import co.valmera.app.databinding.ActivityBatchTimingBinding
import co.valmera.app.ui.base.BaseActivity

/**
 * A batch's weekly class schedule: one tab per day, Sunday (tab 0) to Saturday (tab 6), each a
 * BatchClassesFragment. Opened with the batch's code, id, course and owner; PARAM_HAS_EDIT_PERM 1
 * lets a tutor add, edit and remove classes. The add screen the tabs ask for is started here.
 */
class BatchTimingActivity : BaseActivity(), BatchClassesFragment.OnIntentListener {

    private lateinit var binding: ActivityBatchTimingBinding
    private lateinit var pagerAdapter: BatchDetailsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchTimingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // An empty or missing batch name makes the title fall back to the class_schedule string.
        val batchName = intent.getStringExtra("PARAM_BATCH_NAME") ?: ""
        title = batchName.ifEmpty { getString(R.string.class_schedule) }
        // Editing needs the permission flag to equal exactly 1 and the screen not to be opened as
        // a student. A student with the flag still gets read-only tabs.
        val canEdit = intent.getIntExtra("PARAM_HAS_EDIT_PERM", 0) == 1 &&
            !intent.getBooleanExtra("PARAM_IS_STUDENT", false)
        val days = intArrayOf(R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday)
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // The index in days becomes each fragment's tabId, so Sunday is 0 and Saturday 6. Missing
        // int extras arrive as -1 and missing strings as empty.
        days.forEachIndexed { tabId, day ->
            pagerAdapter.addFragment(
                BatchClassesFragment.newInstance(
                    tabId,
                    intent.getIntExtra("PARAM_BATCH_ID", -1),
                    intent.getIntExtra("PARAM_COURSE_ID", -1),
                    intent.getStringExtra("PARAM_BATCH_CODE") ?: "",
                    batchName,
                    intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1),
                    canEdit,
                    intent.getStringExtra("PARAM_BATCH_OWNER_NAME") ?: "",
                    intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
                ),
                getString(day)
            )
        }
        binding.viewPager.adapter = pagerAdapter
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        // A day's classes load when its tab is first shown.
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val fragment = pagerAdapter.getItem(position) as BatchClassesFragment
                // isAdded skips a page whose fragment is not attached yet, and isDataLoaded stops
                // a revisited tab from loading again.
                if (fragment.isAdded && !fragment.isDataLoaded()) fragment.refreshTimings()
            }
        })
    }

    /**
     * The request code lets onActivityResult recognise the add-class screen's reply.
     */
    override fun onIntentReady(intent: Intent) {
        startActivityForResult(intent, REQUEST_CREATE_CLASS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the tab currently shown is refreshed; other tabs keep what they already loaded.
        // RESULT_OK is forwarded so this screen's caller learns the schedule changed.
        if (requestCode == REQUEST_CREATE_CLASS && resultCode == RESULT_OK) {
            (pagerAdapter.getItem(binding.viewPager.currentItem) as BatchClassesFragment).refreshTimings()
            setResult(RESULT_OK)
        }
    }

    companion object {
        private const val REQUEST_CREATE_CLASS = 9434
    }
}
