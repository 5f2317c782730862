/*
 * Shows or hides the top and bottom control bars together, and does nothing when binding is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import jc.toVisibility

internal fun HMSLiveClassActivity.getSeekUiVisibilityCoroutineFunc(isVisible: Boolean) {
    binding?.layoutControls?.apply {
        bottomBar.visibility = isVisible.toVisibility()
        topBar.visibility = isVisible.toVisibility()
    }
}
