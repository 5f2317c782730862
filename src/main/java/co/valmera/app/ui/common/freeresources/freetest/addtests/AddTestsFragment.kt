/*
 * Builds the test picker for one level of the free-resources library. With no folder id only the
 * folders are requested. Inside a folder, the folder list and the test list are requested together
 * and shown folders first. Each JSON answer is turned into list items tagged with their type, then
 * added to the adapter on the main thread. Row taps and the Select button both reach the host
 * activity through the Listener it implements.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.databinding.FragmentAddTestsBinding
import com.google.gson.Gson
import com.google.gson.JsonObject
import d9.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The test library picker: the free test folders (a folder also lists its tests); a tap opens a
 * folder, a ticked test is chosen with Select.
 */
class AddTestsFragment : BaseFragment(), TestFolderListAdapter.AdapterListener {

    interface Listener {
        fun onTestFolderOpened(item: TestFolderListItem)
        fun onCmsTestChosen(testFolderData: TestFolderListItem)
    }

    /** Makes the picker for the top of the library or for one folder, and names each in the back stack. */
    class Navigator {
        fun rootTag() = "AddTestsFragment"
        fun folderTag() = "AddTestsFolderFragment"

        /**
         * batchId is written only when given, so a reader finds the key absent rather than a
         * default.
         */
        fun newFragment(folderId: String?, batchId: Int?, brochureSelfEnabled: Boolean) = AddTestsFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_FOLDER_ID", folderId)
                batchId?.let { putInt("PARAM_BATCH_ID", it) }
                putBoolean("PARAM_BROCHURE_SELF_ENABLED", brochureSelfEnabled)
            }
        }
    }

    companion object {
        val navigator = Navigator()
    }

    private lateinit var binding: FragmentAddTestsBinding
    private lateinit var adapter: TestFolderListAdapter
    private var listener: Listener? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the activity does not implement Listener; taps and Select then do nothing.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAddTestsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        adapter = TestFolderListAdapter(ArrayList(), this)
        binding.rvTests.adapter = adapter
        // Does nothing while the adapter has no selected item.
        binding.btnSelect.setOnClickListener { adapter.getSelectedItem()?.let { listener?.onCmsTestChosen(it) } }
        val folderId = arguments?.getString("PARAM_FOLDER_ID")
        val dataManager = getAppComponent().dataManager()
        val token = dataManager.getAccessToken()
        // the top lists the folders; a folder lists its folders and then its tests
        val folders = dataManager.fetchFreeResources(token, "test-folders", null, folderId).map { items(it, "folder") }
        // zip emits once both requests answer, joining folders then tests. If either request
        // fails, the whole load fails and onError gets its message.
        val request = if (folderId == null) folders else Observable.zip(folders,
            dataManager.fetchFreeResources(token, "tests", null, folderId).map { items(it, "test") }) { a, b -> ArrayList(a + b) }
        disposables.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adapter.addItems(it) }, { onError(it.message) })
        )
    }

    private fun items(response: JsonObject, type: String): ArrayList<TestFolderListItem> {
        val items = ArrayList<TestFolderListItem>()
        // An answer without a data field yields an empty list.
        response.getAsJsonArray("data")?.forEach {
            val item = Gson().fromJson(it, TestFolderListItem::class.java)
            // Items whose JSON has no name take it from the title field instead.
            if (item.name == null) item.name = it.asJsonObject.get("title")?.asString
            // Set after parsing, so every item carries the type of the request it came from,
            // overriding any type in the JSON.
            item.type = type
            items.add(item)
        }
        return items
    }

    override fun onTestSelected(testListItem: TestFolderListItem) {
        listener?.onTestFolderOpened(testListItem)
    }

    override fun isSelectable() = true

    override fun onDestroyView() {
        // Drops pending loads along with the view, so a late answer never reaches the destroyed
        // binding.
        disposables.clear()
        super.onDestroyView()
    }
}
