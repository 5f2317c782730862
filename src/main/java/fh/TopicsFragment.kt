/*
 * The wizard step where the tutor ticks topics for a test and names it. Arguments carry the test,
 * an optional ready topic list, earlier picks and a name. A given topic list is shown as it is.
 * Otherwise the chapter's topics are fetched and passed to the host through setTopics before being
 * shown. On Done the checked rows reach the host's Listener in a fixed order that ends with
 * onTestSelected, and the fetch is cleared with the view.
 */
package fh

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.databinding.FragmentSelectListBinding
import co.valmera.app.ui.base.Selectable
import d9.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The wizard's topic step: the chapter's topics from the server, ticked for the test, and the test's name. */
class TopicsFragment : BaseFragment() {

    interface Listener {
        fun setTopics(list: ArrayList<Topic>?)
        fun setSelectedTopics(list: ArrayList<Topic>?)
        fun setSelectedTopic(selectable: Selectable?)
        fun setTestName(testName: String?)
        fun onTestSelected(test: TestBaseModel)
    }

    companion object {
        const val TAG = "TopicsFragment"

        fun newInstance(test: TestBaseModel?, topics: ArrayList<Topic>?, selectedTopics: ArrayList<Topic>?,
                        selectedTopic: Selectable?, testName: String?) = TopicsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_test", test)
                putParcelableArrayList("param_topics", topics)
                putParcelableArrayList("param_selected_topics", selectedTopics)
                putParcelable("param_selected_topic", selectedTopic)
                putString("param_test_name", testName)
            }
        }
    }

    private lateinit var binding: FragmentSelectListBinding
    private var listener: Listener? = null
    private val disposables = CompositeDisposable()
    /**
     * Rows in list order: ListView row i is topics[i], which is how checked positions map back to
     * Topic objects.
     */
    private val topics = ArrayList<Topic>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Listener leaves listener null, and every callback is
        // skipped.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSelectListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        // Without a test argument a blank TestBaseModel is used, so chapterId and testName come
        // from its defaults.
        val test = arguments?.getParcelable<TestBaseModel>("param_test") ?: TestBaseModel()
        binding.etName.visibility = View.VISIBLE
        // A name passed in the arguments wins over the test's own name.
        binding.etName.setText(arguments?.getString("param_test_name") ?: test.testName)
        binding.listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        binding.btnDone.setOnClickListener {
            // Checked positions index into topics, so this relies on topics matching the adapter's
            // order.
            val selected = ArrayList(topics.filterIndexed { i, _ -> binding.listView.isItemChecked(i) })
            // Ticked topics are marked selected; unticked ones keep whatever isSelected they
            // already had.
            selected.forEach { it.isSelected = true }
            val name = binding.etName.text.toString().trim()
            listener?.setSelectedTopics(selected)
            // The first ticked topic becomes the single selected topic, or null when none is
            // ticked.
            listener?.setSelectedTopic(selected.firstOrNull())
            listener?.setTestName(name)
            // The trimmed name is also written onto the test object handed to onTestSelected.
            test.testName = name
            listener?.onTestSelected(test)
        }
        val given = arguments?.getParcelableArrayList<Topic>("param_topics")
        // A given list, even an empty one, skips the network fetch.
        if (given != null) {
            showTopics(given)
            return
        }
        val dataManager = getAppComponent().dataManager()
        disposables.add(
            dataManager.fetchTestTopics(dataManager.getAccessToken(), test.chapterId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val list = response.data ?: ArrayList()
                    // A null data field becomes an empty list, so the host always receives a
                    // non-null list.
                    listener?.setTopics(list)
                    showTopics(list)
                }, { onError(it.message) })
        )
    }

    private fun showTopics(list: ArrayList<Topic>) {
        topics.clear()
        topics.addAll(list)
        // Rows show itemName in the platform's multiple-choice layout.
        binding.listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, topics.map { it.itemName })
        val selectedIds = arguments?.getParcelableArrayList<Topic>("param_selected_topics")?.map { it.itemId } ?: emptyList()
        // Ticks match on itemId, not object identity: earlier picks with ids 4 and 7 tick only the
        // rows whose topics have those ids.
        topics.forEachIndexed { i, topic -> binding.listView.setItemChecked(i, topic.itemId in selectedIds) }
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the container usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }
}
