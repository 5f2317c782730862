package co.valmera.app.ui.antmedia.ui.session.activities

/**
 *  Updates the session title on screen once the session is initialised.
 */


 suspend fun InitSessionUpdateCoroutine(activity: LiveSessionActivity) {
    // The view model is read on each call, so a title changed since the last call is picked up
    // here.
    val mBottomSheetDialogBinding = activity.mLiveSessionViewModel
    activity.setSessionTitle(mBottomSheetDialogBinding.getSessionTitle())

    val layoutBinding = activity.getLayoutBinding()
    // Safe calls make this a no-op when the layout binding or control bar is absent.
    layoutBinding?.controlBar?.tvSessionTitle?.text = mBottomSheetDialogBinding.getSessionTitle()
    RefreshSessionStateCoroutine(activity)
}
