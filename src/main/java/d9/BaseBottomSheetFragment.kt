package d9

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The base of the app's bottom sheets. */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment()
