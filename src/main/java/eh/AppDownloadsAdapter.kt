/*
 * Shows the chapters of a test's subject as a plain list and reports the tapped one to the host
 * activity. The chapters come from the arguments when given. Otherwise they are fetched for
 * test.subjectId, handed to the host through setChapters and shown. A tap passes the chapter to
 * the host, writes its id and name into the test and hands that test on. The host is reached only
 * if its activity implements ChapterListener, and the fetch is dropped when the view is destroyed.
 */
package eh

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.databinding.FragmentSelectListBinding
import co.valmera.app.ui.base.Selectable
import d9.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The wizard's chapter step: the chapters of the test's subject, from the server; a tap picks one. */
class AppDownloadsAdapter : BaseFragment() {

    interface ChapterListener {
        fun setChapters(chapters: ArrayList<NameId>?)
        fun setSelectedChapter(selectedChapter: Selectable?)
        fun onChapterSelected(test: TestBaseModel)
    }

    companion object {
        const val CHAPTER_TAG = "ChapterFragment"

        /**
         * A null chapters list makes initViews fetch from the server; an empty list is shown as
         * is, with no fetch.
         */
        fun newInstance(test: TestBaseModel?, chapters: ArrayList<NameId>?, selectedChapter: Selectable?) = AppDownloadsAdapter().apply {
            arguments = Bundle().apply {
                putParcelable("param_test", test)
                putParcelableArrayList("param_chapters", chapters)
                putParcelable("param_selected_chapter", selectedChapter)
            }
        }
    }

    private lateinit var binding: FragmentSelectListBinding
    private var listener: ChapterListener? = null
    private val disposables = CompositeDisposable()
    /**
     * Backs both the list and the tap lookups, so list positions map straight to chapters.
     */
    private val chapters = ArrayList<NameId>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ChapterListener leaves this null, and taps then report
        // nothing.
        listener = context as? ChapterListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSelectListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        // Without a test argument, a new TestBaseModel is used and filled in on tap.
        val test = arguments?.getParcelable<TestBaseModel>("param_test") ?: TestBaseModel()
        binding.btnDone.visibility = View.GONE
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            val chapter = chapters[position]
            listener?.setSelectedChapter(chapter)
            // The same test object is reused for every tap, so a second tap overwrites the first
            // chapter's id and name.
            test.chapterId = chapter.id
            test.chapterName = chapter.name
            listener?.onChapterSelected(test)
        }
        val given = arguments?.getParcelableArrayList<NameId>("param_chapters")
        if (given != null) {
            showChapters(given)
            return
        }
        val dataManager = getAppComponent().dataManager()
        disposables.add(
            dataManager.fetchTestChapters(dataManager.getAccessToken(), test.subjectId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val list = response.data ?: ArrayList()
                    listener?.setChapters(list)
                    showChapters(list)
                }, { onError(it.message) })
        )
    }

    private fun showChapters(list: ArrayList<NameId>) {
        chapters.clear()
        chapters.addAll(list)
        binding.listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, chapters.map { it.name })
    }

    override fun onDestroyView() {
        // Disposes a pending fetch so its result cannot reach a binding whose view is gone.
        disposables.clear()
        super.onDestroyView()
    }
}
