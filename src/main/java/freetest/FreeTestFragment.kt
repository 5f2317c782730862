/*
 * Lists free tests through BatchTabListFragment, fetching the "tests" tab of free resources
 * instead of a batch's items. There is no batch, so batchCode is null.
 */
package freetest

import android.os.Bundle
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import data.DataManager

/** The free resources' tests tab: the free tests of a test folder (or of the top), narrowed by the tags picked in the filter. */
class FreeTestFragment : BatchTabListFragment() {
    /** The host of the tab: whether its pages may be swiped, and a refresh of the pages shown. */
    interface FreeTestListener {
        fun canSwipePages(): Boolean
        fun setSwipeEnabled(enabled: Boolean)
        fun refreshVisibleFragments()
    }

    override val tab = "tests"

    override fun batchCode(): String? = null

    /**
     * The folder id is read from the arguments on each fetch, and the tag ids from selectedTagIds
     * at that moment.
     */
    override fun fetchItems(dataManager: DataManager) =
        dataManager.fetchFreeResources(dataManager.getAccessToken(), tab, selectedTagIds(), arguments?.getString("PARAM_FOLDER_ID"))

    companion object {
        fun newInstance(folderId: String?, isFilterEnabled: Boolean) =
            FreeTestFragment().apply {
                arguments = Bundle().apply {
                    putString("PARAM_FOLDER_ID", folderId)
                    putBoolean("PARAM_IS_FILTER_ENABLED", isFilterEnabled)
                }
            }
    }
}
