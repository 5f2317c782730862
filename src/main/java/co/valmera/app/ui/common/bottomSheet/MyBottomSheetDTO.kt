package co.valmera.app.ui.common.bottomSheet

/** One option of an options sheet: its text, its icon and the id the listener is told. */
data class MyBottomSheetDTO(val title: String, val icon: Int, val itemId: Int)
