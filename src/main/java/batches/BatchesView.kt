/*
 * Receives each loaded page, flagged by reset when it is the first page again.
 */
package batches

import co.valmera.app.data.model.batchV2.BatchesListingModel

/** The list of a tutor's batches, as its presenter fills it. */
interface BatchesView : mvp.ScreenView {
    fun showRefreshing()
    fun onBatchesLoaded(totalBatches: BatchesListingModel.TotalBatchesNew, reset: Boolean)
}
