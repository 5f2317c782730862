/*
 * A process-wide ready flag that only setup and clear change, plus SdkType, which pairs each
 * live-class stack with its number.
 */
package remoteconfig

/**
 * Live-class stack choice and the ready flag of the app's remote settings. setup() runs once the
 * organisation's settings are stored; clear() marks them to be read again.
 */
object RemoteConfigSetup {
    var isSetUp = false
        private set

    enum class SdkType(val stackType: Int) { ZOOM_SDK(1), LIVE_SDK(2) }

    fun setup() {
        isSetUp = true
    }

    fun clear() {
        isSetUp = false
    }
}
