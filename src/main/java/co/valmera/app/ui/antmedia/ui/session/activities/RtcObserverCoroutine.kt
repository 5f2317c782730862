/*
 * Hands off to the activity's observeViewModel to register its view model observers.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal fun rtcObserverCoroutine(activity: LiveSessionActivity) {
    activity.observeViewModel()
}
