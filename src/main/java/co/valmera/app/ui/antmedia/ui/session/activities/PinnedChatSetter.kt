/*
 * Stores the pinned chat data given at construction in the live session view model each time it is
 * invoked.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.PinnedChatData
import kotlinx.coroutines.CoroutineScope

internal class PinnedChatSetter(
    private val activity: LiveSessionActivity,
    private val data: PinnedChatData
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.mLiveSessionViewModel.setPinnedChatData(data)
    }
}
