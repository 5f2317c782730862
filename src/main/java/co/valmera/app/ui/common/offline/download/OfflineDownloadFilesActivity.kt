/*
 * Shows the offline downloads stored on the device as a searchable, sortable list, limited to one
 * course when the launching intent carries PARAM_COURSE_NAME. onCreate injects and attaches the
 * presenter, builds the adapter and subscribes to the application's socket event bus. Every
 * refresh path calls presenter.fetchDownloads: swipe, a socket update, a RESULT_OK from the
 * player, or retryFetch. The presenter answers through showFetchedItems, which rebuilds contentMap
 * for the adapter. It then scans the list on an IO coroutine for DRM videos and, back on the main
 * thread, offers a snackbar to sync their licenses.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.offline.player.PlayerHelper
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import models.ContentItem
import models.ContentSection
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import mvp.DownloadPresenter
import mvp.OfflineDownloadView
import jc.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import co.valmera.app.databinding.ActivityOfflineDownloadFilesBinding
import co.valmera.app.databinding.BottomSheetSortBinding
import dialogs.AlertDialog2
import dialogs.ConfirmDialog
import utils.AppConstants
import mj.FileUtils
import dialoglisteners.ConfirmDialogListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Covers the deprecated framework calls made in this class, such as startActivityForResult and
 * onBackPressed.
 */
@Suppress("DEPRECATION")
class OfflineDownloadFilesActivity : BaseActivity(), OfflineDownloadView, OfflineManager.Listener {

    private lateinit var binding: ActivityOfflineDownloadFilesBinding
    /**
     * Created in onCreate; every later use goes through a safe call, so calls made before it
     * exists do nothing.
     */
    private var adapter: AppDownloadsAdapter? = null
    private var offlineManager: OfflineManager? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Holds the socket event bus subscription and is disposed in onDestroy.
     */
    private var disposables: CompositeDisposable? = null
    private var searchDisposable: Disposable? = null
    /**
     * Fed by the search field's TextWatcher; its debounced stream drives the adapter filter.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * View id of the radio button that was checked when Apply was last pressed in the sort sheet.
     */
    private var selectedSortId = 0
    /**
     * Null unless the intent carries PARAM_COURSE_NAME; it scopes fetches and removals and becomes
     * the toolbar title.
     */
    private var courseName: String? = null
    /**
     * Keyed by item id and rebuilt on each fetch, so fetched items that share an id collapse to
     * the last one.
     */
    private val contentMap = HashMap<String, ContentItem>()
    /**
     * Maps content id to url for DRM videos that need a license sync; cleared and refilled on each
     * fetch, then read by the adapter and by the Sync All action.
     */
    private val downloadPaths = HashMap<String, String>()

    /**
     * Filled by appComponent.inject inside initCourseData, which must run before any presenter
     * call.
     */
    @Inject
    lateinit var presenter: DownloadPresenter<OfflineDownloadView>


    /**
     * Order matters here: initCourseData injects the presenter and reads courseName before
     * anything fetches, and the adapter is in place before the first fetchDownloads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOfflineDownloadFilesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // RESULT_OK goes back whenever the screen closes; set in onDestroy it would come after
        // finish had already delivered the result.
        setResult(RESULT_OK)
        setupToolbar()
        initCourseData()
        setupSearch()
        offlineManager = (application as ValmeraApplication).getOfflineManager()
        downloadManager = (application as ValmeraApplication).getDownloadManager()
        disposables = CompositeDisposable()
        // Starts with two empty lists; rows arrive later through setItems.
        adapter = AppDownloadsAdapter(ArrayList(), ArrayList(), object : AppDownloadsAdapter.AppDownloadsListener {
            override fun onDocumentClicked(content: ContentItem) {
                // File existence is checked at tap time; a file that has gone is dropped through
                // the presenter instead of being opened.
                if (File(content.filePath).exists()) {
                    // PDFs open in the in-app viewer with the encryption flag passed along; any
                    // other format goes to FileUtils.openFile.
                    if (ViewUtils.isPdf(content.format)) {
                        startActivity(
                            Intent(this@OfflineDownloadFilesActivity, PdfViewerActivity::class.java)
                                .putExtra("PARAM_DOC_NAME", content.name)
                                .putExtra("PARAM_DOC_DESCRIPTION", content.description)
                                .putExtra("PARAM_DOC_FILE", content.filePath)
                                .putExtra("PARAM_IS_ENCRYPTED", content.isEncrypted)
                        )
                    } else {
                        FileUtils.openFile(this@OfflineDownloadFilesActivity, File(content.filePath))
                    }
                } else {
                    presenter.removeDownload(content.id, courseName)
                    showToast(getString(R.string.file_missing_error))
                }
            }

            override fun onVideoClicked(content: ContentItem) {
                // The presenter is told about the offline view before the player starts.
                presenter.updateOfflineView(content)
                val activity = this@OfflineDownloadFilesActivity
                // onActivityResult ignores the request code, so any RESULT_OK coming back from the
                // player triggers a refetch.
                startActivityForResult(
                    ExoPlayerActivity.createIntent(
                        activity, content, null,
                        presenter.getOrganizationDetails()?.isWatermarkImg
                    ), 112
                )
            }

            override fun onItemAction(content: ContentItem) {
                // States 0, -1 and 2 do nothing, and states 3 and 4 ask to remove the item. Any
                // other value starts a download; for example, state 1 falls through to
                // startDownload.
                when (content.downloadState) {
                    0, -1, 2 -> {}
                    4, 3 -> showRemoveDialog(content)
                    else -> {
                        (application as ValmeraApplication).buildRenderersFactory(true).apply {
                            offlineManager?.startDownload(
                                this@OfflineDownloadFilesActivity.supportFragmentManager,
                                content.name,
                                Uri.parse(content.url),
                                ".m3u8",
                                this,
                                false,
                                content.courseId,
                                content.id,
                                content.subCourseId,
                                content.contentType.toInt()
                            )
                        }
                    }
                }
            }

            // Called by the adapter with its current item count: a count of 0 shows the empty
            // layout and hides the list, while a count of 5 does the reverse.
            override fun onEmptyStateChanged(count: Int) {
                binding.apply {
                    with(emptyLayout.root) {
                        visibility = ViewUtils.toVisibility(count <= 0)
                    }
                    swipeRefresh.visibility = ViewUtils.toVisibility(count > 0)
                }
            }

            override fun onMissingVideo(content: ContentItem) {
                println("NA VIDEO")
                showMissingFileDialog()
            }
        })
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))
        binding.recyclerView.adapter = adapter
        // Events arrive on the main thread. A DownloadSocketEvent with a non-null id updates only
        // that row's status, a DownloadUpdateSocketEvent refetches everything, and other event
        // types are ignored. An error is logged and ends the subscription.
        disposables?.add(
            (applicationContext as ValmeraApplication).getSocketEventBus().toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { event ->
                    when (event) {
                        is DownloadSocketEvent -> {
                            event.id?.let {
                                adapter?.updateStatus(it, event.status)
                            }
                        }
                        is DownloadUpdateSocketEvent -> {
                            fetchDownloads()
                        }
                    }
                }, {
                    Log.d("sdf", it.message.toString())
                }
            )
        )
        fetchDownloads()
        // The spinner is cleared at once here; showProgressDialog and dismissProgressDialog can
        // set it again while the presenter works.
        binding.swipeRefresh.setOnRefreshListener {
            fetchDownloads()
            binding.swipeRefresh.isRefreshing = false
        }
        binding.tvSort.setOnClickListener { showSortSheet() }
    }

    /**
     * With a null courseName the presenter is asked for downloads without a course filter.
     */
    override fun fetchDownloads() {
        presenter.fetchDownloads(courseName)
    }

    override fun showFetchedItems(list: ArrayList<ContentItem>) {
        contentMap.clear()
        downloadPaths.clear()
        for (item in list) {
            contentMap[item.id] = item
        }

        // finish only schedules the close, so the rest of this method still runs and updates the
        // views.
        if (contentMap.isEmpty()) finish()
        val total = 0
        // A course screen shows the course name; otherwise the title is my_downloads_with_size
        // formatted with total.
        if (intent.hasExtra("PARAM_COURSE_NAME")) {
            supportActionBar?.setTitle(courseName)
        } else {
            supportActionBar?.setTitle(getString(R.string.my_downloads_with_size, total))
        }
        adapter?.setItems(contentMap)
        // The count comes from the map but visibility from the raw list, so a list of 3 items with
        // two sharing an id shows "(2)".
        binding.tvCount.text = "(${contentMap.size})"
        binding.searchLayout.searchContainer.visibility = ViewUtils.toVisibility(list.size > 0)
        binding.emptyLayout.root.visibility = ViewUtils.toVisibility(list.size <= 0)
        binding.swipeRefresh.visibility = ViewUtils.toVisibility(list.size > 0)
        binding.searchLayout.searchIcon.visibility = ViewUtils.toVisibility(list.size > 0)
        // Each fetch launches a new IO coroutine that is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            // collect DRM videos that need syncing
            for (content in list) {
                val downloadState = content.downloadState
                // Candidates must be in downloadState 3, must not be documents and must have a
                // license URL; PlayerHelper.isDrm then decides, with a null drmScheme replaced
                // before the check.
                if (downloadState == 3 &&
                    content.contentType != AppConstants.ContentType.DOCUMENT.value.toString() &&
                    ViewUtils.hasText(content.licenseUrl)
                ) {
                    val isDrm = PlayerHelper.isDrm(
                        content.licenseUrl,
                        content.drmScheme ?: ""
                    )
                    if (isDrm) {
                        downloadPaths[content.id] = content.url
                    }
                }
            }
            // Adapter and Snackbar calls must run on the main thread, so the results are applied
            // there.
            withContext(Dispatchers.Main) {
                if (downloadPaths.isNotEmpty()) {
                    adapter?.setSyncRequired(downloadPaths)
                    // LENGTH_INDEFINITE keeps the prompt on screen until the user acts or
                    // dismisses it.
                    val snackBar = Snackbar.make(
                        binding.llOfflineDownloads,
                        getString(R.string.drm_video_sync_required),
                        Snackbar.LENGTH_INDEFINITE
                    )
                    snackBar.setAction(getString(R.string.sync_all)) {
                        // Without a network connection no sync starts. Otherwise each entry is
                        // synced separately, and every call also receives the total number of
                        // entries.
                        if (isInternetConnected()) {
                            for ((key, value) in downloadPaths) {
                                presenter.syncLicense(key, value, downloadPaths.size)
                            }
                        } else {
                            showToast(getString(R.string.no_network_connectivity))
                        }
                    }
                    snackBar.show()
                }
            }
        }
    }

    /**
     * Intentionally empty; this screen reloads through showFetchedItems instead.
     */
    override fun onItemsUpdated(list: ArrayList<ContentItem>, query: String?) {
    }

    override fun retryFetch() {
        fetchDownloads()
    }

    /**
     * Injection has to come before onAttach, because onAttach is called on the injected presenter.
     */
    fun initCourseData() {
        appComponent.inject(this)
        presenter.onAttach(this)
        if (intent.hasExtra("PARAM_COURSE_NAME")) {
            courseName = intent.getStringExtra("PARAM_COURSE_NAME")
        }
    }

    /**
     * The swipe-refresh spinner stands in for a progress dialog on this screen.
     */
    override fun dismissProgressDialog() {
        binding.swipeRefresh.isRefreshing = false
    }

    override fun showProgressDialog() {
        binding.swipeRefresh.isRefreshing = true
    }

    /**
     * Any successful result refreshes the list, regardless of which request produced it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            fetchDownloads()
        }
    }

    /**
     * Only the Rx subscriptions are released here; the search subject and socket stream stop
     * delivering afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables?.dispose()
        searchDisposable?.dispose()
    }

    /**
     * The title set here is replaced in showFetchedItems once downloads arrive.
     */
    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.offline_downloads))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.tvSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_white, 0, 0, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar Up arrow behaves like the back button and reports the event as
                // handled.
                onBackPressed(); return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun showRemoveDialog(content: ContentItem) {
        val dialog = ConfirmDialog.newInstance(
            getString(R.string.cancel_caps),
            getString(R.string.yes_remove),
            getString(R.string.are_you_sure_wanna_remove_this_content_from_offline_downloads),
            null
        )
        dialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                // Documents are deleted straight from disk; videos are removed from the media3
                // DownloadManager using their url as the download id. In both cases the presenter
                // then drops the stored record.
                if (content.contentType == AppConstants.ContentType.DOCUMENT.value.toString()) {
                    val file = File(content.filePath)
                    file.delete()
                } else {
                    downloadManager?.removeDownload(content.url)
                }
                presenter.removeDownload(content.id, courseName)
                dialog.dismiss()
            }

            override fun onNegativeClick() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, "DD")
    }

    fun showSortSheet() {
        val sortBottomSheet = BottomSheetDialog(this)
        val sortBinding = BottomSheetSortBinding.inflate(layoutInflater)
        // Local to each sheet, so it starts at 0 every time the sheet opens.
        var sortType = 0

        sortBinding.btnApply.setOnClickListener {
            selectedSortId = sortBinding.rgSort.checkedRadioButtonId
            sortType = when (selectedSortId) {
                R.id.radio_btn_one -> 1
                R.id.radio_btn_two -> 2
                R.id.radio_btn_three -> 3
                else -> 0
            }
            sortBottomSheet.dismiss()
        }

        // Sorting runs on every dismissal, not only after Apply. For example, Apply with
        // radio_btn_two sorts with 2, while Cancel or swiping the sheet away sorts with 0.
        sortBottomSheet.setOnDismissListener { adapter?.sort(sortType) }

        sortBinding.btnCancel.setOnClickListener { sortBottomSheet.dismiss() }

        sortBottomSheet.setContentView(sortBinding.root)
        sortBottomSheet.show()
    }

    fun setupSearch() {
        binding.searchLayout.apply {
            etSearch.hint = getString(R.string.search_content)
            searchContainer.visibility = View.VISIBLE
            etSearch.addTextChangedListener(object : TextWatcher {
                // Text is trimmed before it is emitted, so a query of only spaces reaches the
                // filter as an empty query.
                override fun onTextChanged(query: CharSequence?, start: Int, before: Int, count: Int) {
                    searchSubject?.onNext(query.toString().trim())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
            // The subject is created right after the listener is added; the safe call in
            // onTextChanged drops any text seen before it exists.
            searchSubject = PublishSubject.create<String>()
            // The 750 ms debounce means only the last query after a pause reaches the filter;
            // typing "abc" quickly gives a single filter("abc") call.
            searchDisposable = searchSubject
                ?.debounce(750, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                { query ->
                    if (query == "") adapter?.filter?.filter("")
                    else adapter?.filter?.filter(query)
                }, { it.printStackTrace() })
        }
    }

    /**
     * Not used by this screen.
     */
    override fun onContentGroupsLoaded(list: ArrayList<ContentSection>) {}

    override fun onEmptyState2() {}

    companion object

    /**
     * Both callbacks are no-ops, and setCancelable(false) means the dialog closes only through its
     * own button.
     */
    fun showMissingFileDialog() {
        val alertDialog2 = AlertDialog2(this, 1, R.drawable.ic_warning_orange, getString(R.string.video_file_missing_deleted), getString(R.string.video_file_missing_message), getString(R.string.okay), object :
            AlertDialog2.ConfirmDialogListener {
            override fun onConfirm(requestCode: Int) {
                //do nothing
            }

            override fun onCancel(requestCode: Int) {
                //do nothing
            }
        }, false, "")
        alertDialog2.setCancelable(false)
        if (!alertDialog2.isShowing) alertDialog2.show()
    }
}
