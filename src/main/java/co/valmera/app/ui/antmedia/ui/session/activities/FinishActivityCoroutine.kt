package co.valmera.app.ui.antmedia.ui.session.activities

internal fun HMSLiveClassActivity.getFinishActivityCoroutineFunc() {
    // 8 is View.GONE, which hides the loader before the layout refresh.
    binding?.loaderView?.visibility = 8
    refreshLayout()
}
