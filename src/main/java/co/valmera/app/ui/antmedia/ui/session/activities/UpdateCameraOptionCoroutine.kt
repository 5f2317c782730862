package co.valmera.app.ui.antmedia.ui.session.activities

/**
 *  Suspending function to update camera options.
 */

 suspend fun UpdateCameraOptionCoroutine(activity: LiveSessionActivity) {
    val mBottomSheetDialogBinding = activity.mLiveSessionViewModel
    // Only delegates to the view model, so callers must supply a live activity.
    mBottomSheetDialogBinding.updateCameraOption()
}
