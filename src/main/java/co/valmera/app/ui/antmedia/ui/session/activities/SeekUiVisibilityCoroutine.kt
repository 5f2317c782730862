package co.valmera.app.ui.antmedia.ui.session.activities

import jc.toVisibility

/**
 * Top and bottom controls always share one visibility.
 */
internal fun HMSLiveClassActivity.getSeekUiVisibilityCoroutineFunc(isVisible: Boolean) {
    binding?.controlBar?.apply {
        bottomControls.visibility = isVisible.toVisibility()
        topControls.visibility = isVisible.toVisibility()
    }
}
