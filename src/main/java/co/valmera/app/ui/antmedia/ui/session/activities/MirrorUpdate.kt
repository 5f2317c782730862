/*
 * Re-applies the chat tab when chat is open, then sets the resultTime mirroring for role 1.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import jc.orZero

internal fun LiveSessionActivity.updateLocalMirror() {
    if (isChatOpen()) {
        setSelectedTab(
            selectedTab.orZero()
        )
    }
    if (mLiveSessionViewModel.getRole() == 1) {
        // The front camera turns mirroring off; any other camera turns it on.
        if (mLiveSessionViewModel.isFrontCamera()) {
            getLayoutBinding()?.resultTime?.setMirror(false)
        } else {
            getLayoutBinding()?.resultTime?.setMirror(true)
        }
    }
}
