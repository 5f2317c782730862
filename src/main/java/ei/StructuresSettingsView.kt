/*
 * Declares the callbacks the fee-structure presenter calls: templates loaded, one deleted, a load
 * failed.
 */
package ei

import co.valmera.app.data.model.payments.structure.FeeStructureModel

/** The fee-structure templates screen, as its presenter fills it. */
interface StructuresSettingsView : mvp.ScreenView {
    fun onStructuresLoaded(response: FeeStructureModel)
    fun onStructureDeleted(pos: Int)
    fun onLoadError()
}
