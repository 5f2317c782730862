/*
 * Extends the shared profile tab. It tells the host activity when loading starts and when items
 * are shown, and it opens all batches from the host's button. One factory also records the batch
 * code that was opened, and the other builds the plain tab.
 */
package bc

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import yb.ProfileTabFragment
import yb.ProfileTabFragment.Companion.withArgs

/**
 * A profile's batches tab: the batches the user is in. Also the generic tab for tab types the
 * app does not know, listing what the server gives for them. The host's button opens all batches.
 */
class BatchesTabFragment : ProfileTabFragment() {

    /** The host hides its button while the tab loads. */
    interface BatchesTabListener {
        fun setLoadingState(isLoading: Boolean) {}
    }

    override fun load() {
        (activity as? BatchesTabListener)?.setLoadingState(true)
        super.load()
    }

    override fun onItemsShown() {
        (activity as? BatchesTabListener)?.setLoadingState(false)
    }

    fun onFabClicked() {
        startActivity(android.content.Intent(requireContext(), co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity::class.java))
    }

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab, openedBatchCode: String?) =
            BatchesTabFragment().withArgs(metaData, tab).apply { arguments?.putString("EXTRA_OPENED_BATCH_CODE", openedBatchCode) }

        fun newGenericInstance(metaData: MetaData, tab: Tab) = BatchesTabFragment().withArgs(metaData, tab)
    }
}
