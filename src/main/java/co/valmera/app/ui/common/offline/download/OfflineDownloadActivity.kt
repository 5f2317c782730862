/*
 * Shows the user's downloaded courses in a two-column grid, with debounced search, a storage
 * summary sheet and a route into each course's files. On creation it asks the presenter's data
 * manager whether a sync is due. If no sync is due it builds the list straight away. Otherwise it
 * first loads a remote image with Glide as a network probe, and builds the list and fetches
 * courses only once that image arrives. The injected presenter reports back through the view
 * methods, and the swipe-refresh spinner doubles as the progress indicator.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import analytics.Analytics
import co.valmera.app.databinding.ActivityOfflineDownloadBinding
import co.valmera.app.databinding.DialogStorageBinding
import extensions.isGreaterThan
import extensions.isNotNullOrEmpty
import extensions.visible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import models.ContentItem
import models.ContentSection
import mvp.DownloadPresenter
import mvp.OfflineDownloadView
import storage.formatFileSize
import storage.getSystemAvailableMemory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class OfflineDownloadActivity : BaseActivity(),OfflineDownloadView {

	/**
	 * Injected in setupDependencies, so every presenter call, including the data-manager reads in
	 * onCreate, must come after that call.
	 */
	@Inject
    lateinit var presenter: DownloadPresenter<OfflineDownloadView>

	private lateinit var binding : ActivityOfflineDownloadBinding

	/**
	 * Taken from the application in onCreate and handed to the presenter only when the user
	 * retries from the no-internet layout.
	 */
	private var offlineManager : OfflineManager? = null

	private var adapter : OfflineDownloadAdapter ?= null

	/**
	 * Carries typed search text into a debounced stream; it is null until setupSearch runs, so the
	 * safe call drops any text that changes before then.
	 */
	private var searchSubject: PublishSubject<String>? = null
	private var searchDisposable: Disposable? = null
	lateinit var etSearch: AppCompatEditText
	lateinit var commonSearchNewUiLayout: ConstraintLayout

	/**
	 * Computed once in onCreate and never reset, so onResume never fetches during the life of an
	 * activity that started with a sync due.
	 */
	private var isSyncDue = false
	/**
	 * True while the network probe runs; it stops onResume from fetching and tells onResourceReady
	 * to fetch once the probe succeeds.
	 */
	private var imageLoadPending = false
	/**
	 * Set when the probe fails on a timeout, unknown host or refused connection, and passed to the
	 * presenter on retry.
	 */
	private var connectionTimeout:Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityOfflineDownloadBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// RESULT_OK goes back whenever the screen closes; set in onDestroy it would come after
		// finish had already delivered the result.
		setResult(RESULT_OK)
		setupToolbar()
		// Must run before the next statements, which read the injected presenter's data manager.
		setupDependencies()
		offlineManager = (application as ValmeraApplication).getOfflineManager()
		// A sync is due only when an interval is set and more than that interval has passed since
		// the last sync; an interval of 86,400,000 ms with the last sync 90,000,000 ms ago is due,
		// while an interval of 0 never is.
		isSyncDue = presenter.dataManager.getSyncInterval() > 0 && System.currentTimeMillis() - presenter.dataManager.getLastSyncTime() > presenter.dataManager.getSyncInterval()
		// Both views are looked up before setupRecyclerView, because its setupSearch reads
		// etSearch.
		commonSearchNewUiLayout = findViewById(R.id.layout_search_container)
		etSearch = findViewById(R.id.et_search)

		// Hidden until onContentGroupsLoaded reports at least one group.
		commonSearchNewUiLayout.visibility = View.GONE

		if(!isSyncDue)
			setupRecyclerView()
		else {
			// When a sync is due and there is no connection, the list is never built and only the
			// retry and exit actions are shown.
			if(!isInternetConnected()) {
				showErrorLayoutWithActions()
				return
			} else {
				imageLoadPending = true
				loadTestImage()
			}

		}
	}

	/** TESTING IMAGE **/

	private fun loadTestImage() {
		println("loadTestImage")
		showProgressDialog()
		// The 3000 ms timeout and the absence of a disk cache mean success must come from the
		// network; submit starts the request without binding it to a view.
		Glide.with(this)
			.load("https://static.example/production/important_dont_delete/android_net_check.png")
			.timeout(3000)
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.listener(object : RequestListener<Drawable> {
				override fun onLoadFailed(
					e: com.bumptech.glide.load.engine.GlideException?,
					model: Any?,
					target: Target<Drawable>,
					isFirstResource: Boolean
				): Boolean {
					println("onLoadFailed()")
					// The view changes are launched on the main dispatcher so they run on the UI
					// thread, whichever thread delivers this callback.
					CoroutineScope(Dispatchers.Main).launch {
						dismissProgressDialog()
						// Only a failure whose first root cause is a timeout, unknown host or
						// refused connection shows the error layout; any other failure just stops
						// the spinner.
						if (e?.rootCauses?.size.isGreaterThan(0)) {
							/*
							If Internet is Unavailable or  internet present & server is down
							show Error State
							 */
							if(e?.rootCauses != null && (e.rootCauses[0] is SocketTimeoutException
										|| e.rootCauses[0] is UnknownHostException
										|| e.rootCauses[0] is ConnectException)) {

								println("GlideError: SocketTimeoutException")
								connectionTimeout = true
								showErrorLayoutWithActions()
							}
						}
					}
					imageLoadPending = false
					// Returning false lets Glide continue its normal failure handling.
					return false
				}

				override fun onResourceReady(
					resource: Drawable,
					model: Any,
					target: Target<Drawable>?,
					dataSource: DataSource,
					isFirstResource: Boolean
				): Boolean {
					println("onResourceReady()")
					CoroutineScope(Dispatchers.Main).launch {
						dismissProgressDialog()
						setupRecyclerView()
						//refresh data
						if(imageLoadPending)
							presenter.fetchCourses()

						imageLoadPending = false
					}
					// Returning true tells Glide the listener has handled the resource, so it is
					// not passed on to the target.
					return true
				}
			})
			.submit()
	}

	private fun setupToolbar() {
		setSupportActionBar(binding.toolbar)
		supportActionBar?.title = getString(R.string.offline_downloads)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

	private fun setupRecyclerView() {

		setupSearch()

		// The adapter starts empty; sections arrive from onContentGroupsLoaded through
		// updateCourses.
		adapter = OfflineDownloadAdapter(
			context = this,
			sectionList = arrayListOf(),
			itemList = arrayListOf(),
			listener = object : OfflineDownloadAdapter.Listener {
				override fun onCountChanged(count: Int) {
					// The adapter reports its visible count, for example after filtering, and the
					// no-results layout replaces the list when that count reaches zero.
					binding.layoutNoResults.root.visibility = (count <= 0).visible()
					binding.swipeRefreshLayout.visibility = (count > 0).visible()
				}

				override fun onCourseClicked(courseData: ContentSection) {
					presenter.openCourse(courseData.courseId, courseData.courseName)
				}
			}
		)
		binding.recyclerView.layoutManager = GridLayoutManager(this, 2)
		binding.recyclerView.adapter = adapter
		// Clearing the search text also pushes an empty query through the debounce, so the filter
		// resets 750 ms later; the spinner is stopped at once rather than after the fetch.
		binding.swipeRefreshLayout.setOnRefreshListener {
			hideKeyboard()
			etSearch.text?.clear()
			refreshCourses()
			binding.swipeRefreshLayout.isRefreshing = false
		}
	}

	private fun setupDependencies() {
		getActivityComponent().inject(this)
		presenter.onAttach(this)
	}

	/**
	 * Brings the list back from the no-internet layout, rebuilds the adapter and fetches the
	 * courses again.
	 */
	override fun onEmptyState2() {
		binding.swipeRefreshLayout.visibility = View.VISIBLE
		binding.layoutNoInternet.root.visibility = View.GONE
		setupRecyclerView()
		presenter.fetchCourses()
	}

	private fun showErrorLayoutWithActions() {
		binding.swipeRefreshLayout.visibility = View.GONE
		binding.layoutNoInternet.root.visibility = View.VISIBLE
		// Retry reaches the presenter only when a connection is present; otherwise a snackbar
		// appears and the error layout stays.
		binding.layoutNoInternet.btnRetry.setOnClickListener {

			//track event retry
			Analytics.trackEvent(
				"offline_downloads_internet_error_state",
				HashMap(),
				this
			)

			if(isInternetConnected()) {
				presenter.retryOfflineSync(offlineManager, connectionTimeout)
			} else {
				showSnackbar(getString(R.string.network_connection_failed))
			}
		}
		binding.layoutNoInternet.btnExit.setOnClickListener {
			// Closes this activity and the activities below it in the same task.
			finishAffinity()
		}
	}

	private fun refreshCourses() {
		presenter.fetchCourses()
	}

	/**
	 * The swipe-refresh spinner serves as the progress indicator for both dismiss and show.
	 */
	override fun dismissProgressDialog() {
		if(binding.swipeRefreshLayout!=null)
			binding.swipeRefreshLayout.isRefreshing = false
	}

	override fun showProgressDialog() {
		if(binding.swipeRefreshLayout!=null)
			binding.swipeRefreshLayout.isRefreshing = true
	}

	override fun onContentGroupsLoaded(groups: ArrayList<ContentSection>) {
		// Each part of the screen follows whether at least one group came back; when none did,
		// only the no-downloads layout is shown.
		binding.layoutContent.visibility = (groups.size > 0).visible()
		binding.layoutNoDownloads.visibility = (groups.size <= 0).visible()

		commonSearchNewUiLayout.visibility = (groups.size > 0).visible()
		binding.layoutSearch.searchBar.visibility = (groups.size > 0).visible()

		adapter?.updateCourses(groups)

		// The title shows the total download count across all groups, so groups with 2 and 3
		// downloads give 5.
		supportActionBar?.title = String.format(
			getString(R.string.my_downloads_with_size),
			groups.sumOf { it.downloadCount }
		)

		binding.swipeRefreshLayout.visibility = (groups.size > 0).visible()
	}


	override fun onItemsUpdated(contentItem: ArrayList<ContentItem>, name: String?) {
		contentItem.forEach {
			// An item counts as expired when its expiry time is positive and earlier than now.
			if (it.expiryDateCourse.isNotNullOrEmpty() && it.expiryDateCourse > 0 && (it.expiryDateCourse ?: 0L) < System.currentTimeMillis()){
				Snackbar.make(
					findViewById(android.R.id.content),
					getString(R.string.this_course_has_expired),
					Snackbar.LENGTH_SHORT
				).apply {
					val view: View = this.view
					val tv = view.findViewById<View>(R.id.snackbar_text) as? TextView
					tv?.setTextColor(ContextCompat.getColor(this@OfflineDownloadActivity, R.color.white))
					// Pressing the action hands that item's course id to the presenter.
					setAction(getString(R.string.okay)) { _ ->
							presenter.onCourseExpired(it.courseId)
					}
					show()
				}
				// This return leaves onItemsUpdated, not just the loop, so the first expired item
				// shows its snackbar and the files screen is not opened.
				return
			}
		}
		// Reached only when no item has expired; the course name goes along as an extra when it is
		// present.
		val intent = Intent(this, OfflineDownloadFilesActivity::class.java)
		name?.let {
			intent.putExtra("PARAM_COURSE_NAME",it)
		}
		startActivity(intent)
	}

	override fun showFetchedItems(items: ArrayList<ContentItem>) {

	}

	override fun retryFetch() {

	}


	private fun setupSearch() {
		etSearch.hint = getString(R.string.search_courses)

		etSearch.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
				binding.searchHint.visibility = View.GONE

			}

			override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
				// The text is trimmed before it enters the stream, so "  abc " and "abc" give the
				// same query.
				searchSubject?.onNext(charSequence.toString().trim())
			}

			override fun afterTextChanged(editable: Editable?) {

			}
		})

		searchSubject = PublishSubject.create()
		// Debounce keeps only the last query after 750 ms without typing, so typing "a", "ab" and
		// "abc" quickly filters once with "abc"; results are applied on the main thread, and
		// errors are only printed.
		searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
			?.subscribeOn(Schedulers.io())
			?.observeOn(AndroidSchedulers.mainThread())
			?.subscribe({ charSequence -> adapter?.filter?.filter(charSequence) }) { throwable -> throwable.printStackTrace() }
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_single_option, menu)
		// The root locale makes the uppercase title independent of the device language.
		menu.findItem(R.id.option_1).title = getString(R.string.storage).uppercase(Locale.ROOT)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				onBackPressed()
				return true
			}
			R.id.option_1 -> {
				showStorageSheet()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun showStorageSheet() {
		val bottomSheetDialog = BottomSheetDialog(this)
		val bottomSheetBinding = DialogStorageBinding.inflate(layoutInflater)
		bottomSheetBinding.tvStorageUsed.setCompoundDrawablesWithIntrinsicBounds(
			R.drawable.ic_video_storage,
			0,
			0,
			0
		)
		bottomSheetBinding.tvAvailableStorage.setCompoundDrawablesWithIntrinsicBounds(
			R.drawable.ic_storage_unused,
			0,
			0,
			0
		)
		try {
			// The share of available storage taken by downloads; 500 MB downloaded against 2,000
			// MB available gives 25.
			val percent = (application as ValmeraApplication).getDownloadedContentSize() * 100 / getSystemAvailableMemory()
			bottomSheetBinding.progressStorage.progress = percent.toInt()

		} catch (e: NumberFormatException) {
			e.printStackTrace()
			bottomSheetDialog.dismiss()
		}
		bottomSheetBinding.tvStorageUsed.text = String.format(
			getString(R.string.storage_used),
			(application as ValmeraApplication).getDownloadedContentSize().formatFileSize()
		)
		bottomSheetBinding.tvAvailableStorage.text = String.format(
			getString(R.string.available_storage),
			getSystemAvailableMemory().formatFileSize()
		)
		// The download limit shown is the same free-space figure as the available storage.
		bottomSheetBinding.tvDownloadLimit.text = String.format(
			getString(R.string.you_can_download_content_upto),
			getSystemAvailableMemory().formatFileSize()
		)
		bottomSheetBinding.btnClose.setOnClickListener {
			bottomSheetDialog.dismiss()
		}
		bottomSheetBinding.btnOkay.setOnClickListener {
			bottomSheetDialog.dismiss()
		}
		bottomSheetDialog.setContentView(bottomSheetBinding.root)
		bottomSheetDialog.show()

	}

	override fun onDestroy() {
		super.onDestroy()
		// Disposing stops the debounced stream from filtering after the activity is gone.
		searchDisposable?.dispose()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A child screen that returns RESULT_OK triggers a fresh course fetch.
		if (resultCode == RESULT_OK) {
			refreshCourses()
		}
	}

	override fun onResume() {
		super.onResume()
		// Skips fetching while the probe runs or when a sync was due at start, so loading is left
		// to the probe's success path.
		if(!imageLoadPending && !isSyncDue)
			presenter.fetchCourses()
	}


}
