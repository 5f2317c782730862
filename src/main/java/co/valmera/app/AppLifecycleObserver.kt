/*
 * Sends an "app_state" analytics event each time the observed lifecycle stops or starts, tagging
 * it with the background or foreground state type. Both handlers do nothing when the data manager
 * is null or reports analytics as disabled, so the check runs again on every transition.
 */
package co.valmera.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import analytics.Analytics
import utils.AppConstants
import data.DataManager
import java.util.HashMap

class AppLifecycleObserver(val dataManager: DataManager?) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        // A null data manager silently skips the event; analytics is only sent when one was
        // supplied and it allows it.
        dataManager?.let {
            if (it.isAnalyticsEnabled()) {
                val params = HashMap<String, Any>()
                params["app_current_state"] = AppConstants.AppState.BACKGROUND.type
                Analytics.sendEvent("app_state", params, ValmeraApplication.context)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        dataManager?.let {
            if (it.isAnalyticsEnabled()) {
                val params = HashMap<String, Any>()
                params["app_current_state"] = AppConstants.AppState.FOREGROUND.type
                Analytics.sendEvent("app_state", params, ValmeraApplication.context)
            }
        }
    }
}
