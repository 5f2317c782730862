/*
 * Receives the option tapped in a BottomSheetHelper sheet, together with the position string that
 * showOptions was given.
 */
package k9

import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** Told which option of an options sheet was tapped, with the tag the sheet was shown with. */
interface BottomSheetListener {
    fun onBottomSheetItemSelected(item: MyBottomSheetDTO, position: String?)
}
