package co.valmera.app.ui.base

import androidx.lifecycle.ViewModel

/** The bottom-sheet host's model: the sheet holds its own state. */
class BottomSheetViewModel : ViewModel()
