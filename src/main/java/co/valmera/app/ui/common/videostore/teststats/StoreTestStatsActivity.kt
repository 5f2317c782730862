/*
 * Shows a student's results for one store test and lets them open solutions, the leaderboard or a
 * reattempt. A caller builds the launch intent with newIntent, then onCreate checks the required
 * extras, injects and attaches the presenter, wires the toolbar and reattempt button, and asks the
 * presenter to fetch the stats. The presenter answers through onTestStatsLoaded, which sets up the
 * attempts and reattempt controls and hands each attempt to a bind function. Subjective tests fill
 * the evaluated or submitted panel instead of the first and last attempt panels. A reattempt
 * screen is started for a result, and returning from it closes this screen with RESULT_OK.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import co.valmera.app.R
import co.valmera.app.data.model.tests.student.StudentTestStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.Label
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import dj.SectionsAdapter
import jc.isFlagSet
import jc.toVisibility
import co.valmera.app.databinding.ActivityStoreTestStatsBinding
import utils.ImageLoader
import mj.StringUtils2
import pd.MvpPresenter
import pd.StoreTestStatsView
import java.util.Locale
import javax.inject.Inject

class StoreTestStatsActivity : BaseActivity(), StoreTestStatsView, SectionsAdapter.Listener {

    companion object {

        /**
         * Packs the four extras that onCreate requires, plus the test name, the subjective flag
         * and the emblem. The emblem goes through a safe cast, so a non-Parcelable emblem is
         * stored as null, and bindEvaluatedResult then falls back to the default header texts.
         * Launch extras such as PARAM_IS_TEST_NATIVE, PARAM_CMS_URL and PARAM_CMS_ACT are not
         * added here, so through this path they keep the defaults read in setupViews.
         */
        fun newIntent(context: Context, contentBaseModel: ContentBaseModel): Intent {
            return Intent(context, StoreTestStatsActivity::class.java)
                    .putExtra("PARAM_COURSE_ID", contentBaseModel.courseId)
                    .putExtra("PARAM_BATCH_TEST_ID", contentBaseModel.testId)
                    .putExtra("PARAM_CONTENT_ID", contentBaseModel.id)
                    .putExtra("PARAM_TEST_NAME", contentBaseModel.name)
                    .putExtra("PARAM_NO_OF_ATTEMPTS", contentBaseModel.numberOfAttemptsRemaining)
                    .putExtra("IS_SUBJECTIVE_TEST", isFlagSet(contentBaseModel.typeOfTest))
                    .putExtra("PARAM_EMBLEM", contentBaseModel.emblem as? Parcelable)
        }
    }

    override fun onEmptyStats() {

    }

    lateinit var binding: ActivityStoreTestStatsBinding

    @Inject
    lateinit var presenter: MvpPresenter<StoreTestStatsView>

    /**
     * Set once in onCreate and read when binding results, choosing attempt controls and building
     * the leaderboard intent.
     */
    private var isSubjectiveTest = false

    /**
     * Copied from the intent in onCreate so the leaderboard intent can pass them on; they stay
     * null if onCreate finishes early.
     */
    private var courseId: Int? = null
    private var contentId: Int? = null
    private var batchTestId: String? = null

    /**
     * Replaced in setupViews by the intent value, or -1 when absent, and checked in
     * onReattemptClick to choose the native or web reattempt path.
     */
    private var isTestNative: Int? = -1
    private var cmsUrl: String? = null
    private var cmsAct: String? = null

    /**
     * All three solution handlers assert solutionUrl is non-null; the bind functions hide the
     * first and last attempt solution buttons when the URL is empty, so those buttons can only be
     * clicked with a URL present.
     */
    private fun onSolutionClick(studentTestStats: StudentTestStats, view: View) {
        openCmsUrl(studentTestStats.solutionUrl!!)
    }

    private fun onLastAttemptSolutionClick(studentTestStats: StudentTestStats, view: View) {
        openCmsUrl(studentTestStats.solutionUrl!!)
    }

    private fun onFirstAttemptSolutionClick(studentTestStats: StudentTestStats, view: View) {
        openCmsUrl(studentTestStats.solutionUrl!!)
    }

    /**
     * Sends the stored course and content ids rather than re-reading the intent, so it depends on
     * onCreate having filled these fields.
     */
    private fun onLeaderboardClick(view: View) {
        startActivity(
                Intent(this, LeaderBoardActivity::class.java)
                        .putExtra("PARAM_TYPE", "TYPE_SUBJECTIVE")
                        .putExtra("IS_SUBJECTIVE_TEST", isSubjectiveTest)
                        .putExtra("PARAM_COURSE_ID", courseId)
                        .putExtra("PARAM_CONTENT_ID", contentId)
        )
    }

    /**
     * When the isFlagSet check on isTestNative is false, the test reopens in the web view with
     * cmsUrl under request 512; otherwise the instructions screen gets the batch test id and
     * cmsAct under request 511. onActivityResult treats both codes as a finished reattempt.
     */
    private fun onReattemptClick(view: View) {

        if (isFlagSet(isTestNative).not()) {
            val intent = Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", cmsUrl)
            startActivityForResult(intent, 512)
        } else {
            val intent = Intent(this, InstructionsActivity::class.java).putExtra("PARAM_TEST_ID", batchTestId).putExtra("PARAM_CMS_ACT", cmsAct)
            startActivityForResult(intent, 511)
        }

    }

    /**
     * Returns early on null, so the panel keeps its layout visibility. A null scoredMarks marks
     * the student absent, hides the max marks and shows "-" as the grade. Otherwise, with a
     * scoredMarks of 7.5 and a maxMarks of 10, the views read "7.50" and " /10.00".
     * Locale.getDefault may print a comma as the decimal separator.
     */
    private fun bindFirstAttempt(studentTestStats: StudentTestStats?) {

        if (studentTestStats == null) return

        binding.layoutFirstAttempt.visibility = View.VISIBLE
        val format = "%.2f"
        if (studentTestStats.scoredMarks == null) {
            binding.tvFirstAttemptMarks.text = getString(R.string.absent)
            binding.tvFirstAttemptMaxMarks.visibility = View.GONE
            binding.tvFirstAttemptGrade.text = "-"
        } else {
            binding.tvFirstAttemptMarks.text = String.format(Locale.getDefault(), format, studentTestStats.scoredMarks)
            binding.tvFirstAttemptMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", studentTestStats.maxMarks)
            // The grade view is only written when a grade exists, so a null grade leaves whatever
            // text the layout already holds.
            studentTestStats.studentObtainedGrade?.let {
                binding.tvFirstAttemptGrade.text = it.uppercase()
            }
        }

        // Class averages are shown only on the first attempt panel; bindLastAttempt has no average
        // views.
        if (studentTestStats.avgMarks != null) {
            binding.tvAvgMarks.text = String.format(Locale.getDefault(), format, studentTestStats.avgMarks)
            binding.tvAvgMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", studentTestStats.maxMarks)
        } else {
            binding.tvAvgMarks.text = "-"
            binding.tvAvgMaxMarks.visibility = View.GONE
        }

        studentTestStats.studentTimeTaken?.let { binding.tvFirstAttemptTime.text = it }
        studentTestStats.avgTimeTaken?.let { binding.tvAvgTime.text = it }

        if (TextUtils.isEmpty(studentTestStats.solutionUrl)) {
            binding.btnFirstAttemptSolution.visibility = View.GONE
        } else {
            binding.btnFirstAttemptSolution.visibility = View.VISIBLE
        }
        // The listener is set even when the button is hidden; hiding it is what keeps the
        // solutionUrl assertion from being reached with an empty URL.
        binding.btnFirstAttemptSolution.setOnClickListener { onSolutionClick(studentTestStats, it) }

        // The sections list appears only for the first attempt. The adapter gets this activity as
        // its listener, and the two flags are passed as given.
        if (studentTestStats.sectionsList != null && studentTestStats.sectionsList.size > 0) {
            binding.layoutSections.visibility = View.VISIBLE
            val sectionsList = studentTestStats.sectionsList
            val sectionsAdapter = SectionsAdapter(this, sectionsList, false, true, this)
            binding.rvSections.adapter = sectionsAdapter
        } else {
            binding.layoutSections.visibility = View.GONE
        }

        // A rank of 0 is treated as no rank, so the rank row is hidden; the same rule drives the
        // rank change logic in onTestStatsLoaded.
        if (studentTestStats.rank != 0) {
            binding.layoutFirstAttemptRank.visibility = View.VISIBLE
            binding.tvFirstAttemptRank.text = studentTestStats.rank.toString()
        } else {
            binding.layoutFirstAttemptRank.visibility = View.GONE
            binding.tvFirstAttemptRank.text = "-"
        }

    }

    /**
     * Mirrors bindFirstAttempt for the last attempt panel but has no averages and no sections
     * list.
     */
    private fun bindLastAttempt(studentTestStats: StudentTestStats?) {

        if (studentTestStats == null) return

        binding.layoutLastAttempt.visibility = View.VISIBLE

        val format = "%.2f"
        if (studentTestStats.scoredMarks == null) {
            binding.tvLastAttemptMarks.text = getString(R.string.absent)
            binding.tvLastAttemptMaxMarks.visibility = View.GONE
            binding.tvLastAttemptGrade.text = "-"
        } else {
            binding.tvLastAttemptMarks.text = String.format(Locale.getDefault(), format, studentTestStats.scoredMarks)
            binding.tvLastAttemptMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", studentTestStats.maxMarks)
            studentTestStats.studentObtainedGrade?.let {
                binding.tvLastAttemptGrade.text = it.uppercase()
            }
        }

        studentTestStats.studentTimeTaken?.let { binding.tvLastAttemptTime.text = it }

        if (TextUtils.isEmpty(studentTestStats.solutionUrl)) {
            binding.btnLastAttemptSolution.visibility = View.GONE
        } else {
            binding.btnLastAttemptSolution.visibility = View.VISIBLE
        }
        binding.btnLastAttemptSolution.setOnClickListener { onLastAttemptSolutionClick(studentTestStats, it) }

        if (studentTestStats.rank != 0) {
            binding.layoutLastAttemptRank.visibility = View.VISIBLE
            binding.tvLastAttemptRank.text = studentTestStats.rank.toString()
        } else {
            binding.layoutLastAttemptRank.visibility = View.GONE
            binding.tvLastAttemptRank.text = "-"
        }

    }

    /**
     * Used only for subjective tests. isEvaluated switches between the evaluated panel with marks,
     * highest marks, rank, solution and leaderboard, and the submitted panel that only confirms
     * submission.
     */
    private fun bindEvaluatedResult(studentTestStats: StudentTestStats?) {

        if (studentTestStats == null) return

        binding.layoutSubmitted.root.visibility = studentTestStats.isEvaluated.not().toVisibility()
        binding.layoutEvaluated.root.visibility = studentTestStats.isEvaluated.toVisibility()

        val format = "%.2f"
        if (studentTestStats.isEvaluated) {
            if (studentTestStats.scoredMarks == null) {
                binding.layoutEvaluated.tvMarks.text = getString(R.string.absent)
                binding.layoutEvaluated.tvMaxMarks.visibility = View.GONE
                binding.layoutEvaluated.tvGrade.text = "-"
            } else {
                binding.layoutEvaluated.tvMarks.text = String.format(Locale.getDefault(), format, studentTestStats.scoredMarks)
                binding.layoutEvaluated.tvMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", studentTestStats.maxMarks)
                studentTestStats.studentObtainedGrade?.let {
                    binding.layoutEvaluated.tvGrade.text = it.uppercase(Locale.getDefault())
                }
            }

            // Highest marks use "/%.2f" without the leading space used for the student's own max
            // marks, so a maxScoredMarks of 9 with a maxMarks of 10 reads "9.00" and "/10.00".
            if (studentTestStats.maxScoredMarks == null) {
                binding.layoutEvaluated.tvHighestMaxMarks.visibility = View.GONE
                binding.layoutEvaluated.tvHighestMarks.text = "-"
            } else {
                binding.layoutEvaluated.tvHighestMarks.text = String.format(Locale.getDefault(), format, studentTestStats.maxScoredMarks)
                binding.layoutEvaluated.tvHighestMaxMarks.text = String.format(Locale.getDefault(), "/%.2f", studentTestStats.maxMarks)
            }

            binding.layoutEvaluated.layoutRank.visibility = (studentTestStats.rank != 0).toVisibility()
            binding.layoutEvaluated.btnSolution.setOnClickListener { onFirstAttemptSolutionClick(studentTestStats, it) }
            binding.layoutEvaluated.btnLeaderboard.setOnClickListener { onLeaderboardClick(it) }

        } else {

            // Reads the emblem packed by newIntent. Each of the header, sub header and sub text
            // falls back to its own string resource when the label or that field is null; the last
            // fallback puts the submission time into the message.
            val label = intent.getParcelableExtra<Label>("PARAM_EMBLEM")

            if (label != null) {
                // The icon is loaded only when iconUrl passes URLUtil.isValidUrl, so a bad or
                // missing URL leaves the emblem view as the layout has it.
                if (URLUtil.isValidUrl(label.iconUrl)) ImageLoader.loadImage(binding.layoutSubmitted.ivEmblem, label.iconUrl)
            }

            val header = label?.header ?: getString(R.string.answers_submitted)
            binding.layoutSubmitted.tvHeader.text = header

            val subHeader = label?.subHeader ?: getString(R.string.your_answers_for_this_test_have_been_submitted_successfully)
            binding.layoutSubmitted.tvSubHeader.text = subHeader

            val subText = label?.subText ?: getString(R.string.submitted_on_date, studentTestStats.submissionTime)
            binding.layoutSubmitted.tvSubText.text = subText

        }

    }

    /**
     * Must run before fetchTestStats so the presenter has this view attached when results come
     * back.
     */
    private fun injectDependencies() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Presenter callback. The test name comes from the intent, not from the stats.
     */
    override fun onTestStatsLoaded(studentTestStats: StudentTestStatsv2) {

        binding.tvTestName.text = intent.getStringExtra("PARAM_TEST_NAME")

        if (StringUtils2.isTextNotEmpty(studentTestStats.resultLabel)) {
            binding.tvResultLabel.visibility = View.VISIBLE
            binding.tvResultLabel.text = studentTestStats.resultLabel
        } else binding.tvResultLabel.visibility = View.GONE

        // -1 is the default when the extra is absent; onCreate only continues when the extra
        // exists, so -1 here means the caller passed -1.
        val noOfAttempts = intent.getIntExtra("PARAM_NO_OF_ATTEMPTS", -1)

        // Branches: a subjective test hides reattempt and shows the result label only while the
        // first attempt is unevaluated; -1 hides the attempts count but offers a reattempt; 0
        // hides both; any other count, for example 2, shows it through the attempts left string
        // with the reattempt button.
        if (isSubjectiveTest) {

            binding.tvResultLabel.text = studentTestStats.resultLabel
            binding.tvResultLabel.visibility = (studentTestStats.firstAttempt != null && studentTestStats.firstAttempt!!.isEvaluated.not()).toVisibility()
            binding.btnReattempt.visibility = View.GONE

        } else if (noOfAttempts == -1) {
            binding.layoutAttempts.visibility = View.GONE
            binding.btnReattempt.visibility = View.VISIBLE
            binding.btnReattempt.setText(R.string.label_reattempt_test)
        } else if (noOfAttempts == 0) {

            binding.btnReattempt.visibility = View.GONE
            binding.layoutAttempts.visibility = View.GONE

        } else {
            binding.layoutAttempts.visibility = View.VISIBLE
            binding.tvAttemptsLeft.visibility = View.VISIBLE
            binding.tvAttemptsLeft.text = String.format(Locale.getDefault(), getString(R.string.you_have_more_attemots_left), noOfAttempts)
            binding.btnReattempt.visibility = View.VISIBLE
            binding.btnReattempt.setText(R.string.label_reattempt_test)
        }

        // For subjective tests the first attempt goes to the evaluated or submitted panel and
        // layoutFirstAttempt stays hidden as onCreate set it.
        if (studentTestStats.firstAttempt != null) {
            if (isSubjectiveTest) {
                bindEvaluatedResult(studentTestStats.firstAttempt)
            } else {
                bindFirstAttempt(studentTestStats.firstAttempt)
                binding.layoutFirstAttempt.visibility = View.VISIBLE
            }
        } else binding.layoutFirstAttempt.visibility = View.GONE

        // The last attempt is bound even for a subjective test, and its layout is then made
        // visible, undoing the hiding done in onCreate.
        if (studentTestStats.lastAttempt != null) {
            bindLastAttempt(studentTestStats.lastAttempt)
            binding.layoutLastAttempt.visibility = View.VISIBLE
        } else binding.layoutLastAttempt.visibility = View.GONE

        // The rank change shows only when both attempts exist and both ranks are non-zero. With a
        // first rank of 10 and a last of 4 the difference is 6, shown with an up arrow; with 4
        // then 10 it is -6, shown as 6 with a down arrow. A difference of 0 makes the view visible
        // but sets neither text nor icon. Any exception hides the view.
        try {
            if (studentTestStats.firstAttempt != null && studentTestStats.lastAttempt != null) {
                binding.tvRankLabel.text = getString(R.string.projected_rank)
                if (studentTestStats.firstAttempt?.rank != 0 && studentTestStats.lastAttempt?.rank != 0) {
                    binding.tvRankChange.visibility = View.VISIBLE
                    // A positive difference means the rank went up from the first to the last attempt
                    val rankDiff = studentTestStats.firstAttempt!!.rank - studentTestStats.lastAttempt!!.rank
                    if (rankDiff > 0) {
                        binding.tvRankChange.text = rankDiff.toString()
                        binding.tvRankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                    } else if (rankDiff != 0) {
                        binding.tvRankChange.text = (rankDiff * -1).toString()
                        binding.tvRankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                    }
                }
            }
        } catch (e: Exception) {
            binding.tvRankChange.visibility = View.GONE
            e.printStackTrace()
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // setSupportActionBar on the line above is what makes supportActionBar non-null for these
        // assertions.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = intent.getStringExtra("PARAM_TEST_NAME")
    }

    /**
     * Must run after injection and before the fetch, so the reattempt fields are set before any
     * result or click can use them.
     */
    private fun setupViews() {
        setupToolbar()
        isTestNative = intent.getIntExtra("PARAM_IS_TEST_NATIVE", -1)
        cmsAct = intent.getStringExtra("PARAM_CMS_ACT")
        cmsUrl = intent.getStringExtra("PARAM_CMS_URL")
        binding.btnReattempt.setOnClickListener { onReattemptClick(it) }
    }

    private fun openCmsUrl(cmsUrl: String) {
        startActivity(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", cmsUrl))
    }

    /**
     * Request codes 511 and 512 come from onReattemptClick. Any other code only sets
     * RESULT_CANCELED and leaves this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println(requestCode)
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from a reattempt (native instructions or web view) closes this screen
        when (requestCode) {
            511, 512 -> {
                setResult(RESULT_OK)
                finish()
            }
            else -> setResult(RESULT_CANCELED)
        }

    }

    /**
     * The binding is inflated first because the early exit path and every later step read views
     * from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStoreTestStatsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Course id, batch test id, content id and attempts are required; if any is missing the
        // screen shows an error and closes before injection, which is why onDestroy checks whether
        // the presenter was initialized.
        if (intent.hasExtra("PARAM_COURSE_ID").not() || intent.hasExtra("PARAM_BATCH_TEST_ID").not() || intent.hasExtra("PARAM_CONTENT_ID").not() || intent.hasExtra("PARAM_NO_OF_ATTEMPTS").not()) {
            showToastRes(R.string.error_loading_try_again)
            finish()
            return
        }

        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        batchTestId = intent.getStringExtra("PARAM_BATCH_TEST_ID")
        // The subjective flag is optional and counts as false when missing.
        isSubjectiveTest = intent.hasExtra("IS_SUBJECTIVE_TEST") && intent.getBooleanExtra("IS_SUBJECTIVE_TEST", false)

        // Hides the objective test panels up front so they do not flash before the stats arrive.
        if (isSubjectiveTest) {
            binding.layoutAttempts.visibility = View.GONE
            binding.layoutSections.visibility = View.GONE
            binding.layoutFirstAttempt.visibility = View.GONE
            binding.layoutLastAttempt.visibility = View.GONE
        }

        injectDependencies()

        setupViews()

        // The batch test id is asserted non-null; the hasExtra check only proves the key exists,
        // so a null value stored under that key would still fail here.
        presenter.fetchTestStats(intent.getIntExtra("PARAM_COURSE_ID", -1),
                intent.getStringExtra("PARAM_BATCH_TEST_ID")!!,
                intent.getIntExtra("PARAM_CONTENT_ID", -1))
    }

    override fun onDestroy() {
        // Detaches only when injection ran, since the early exit in onCreate skips it.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow behaves like the back button and returns no result of its own.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
