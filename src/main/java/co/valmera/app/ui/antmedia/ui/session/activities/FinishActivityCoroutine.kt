package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View

internal fun HMSLiveClassActivity.getFinishActivityCoroutineFunc() {
    // The loader is hidden before the layout refresh.
    binding?.loaderView?.visibility = View.GONE
    refreshLayout()
}
