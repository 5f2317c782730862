/*
 * Checks that the app's process lifecycle observer sends app_state events to analytics only when
 * the organisation enables analytics. appStates sets the flag in the server's org, signs in user 2
 * and runs the splash until it finishes. It then clears the log, removes observers left by earlier
 * tests, drives the process lifecycle by hand, and returns the FirebaseAnalytics log lines. The
 * expected lists are in event order: foreground on start, background on stop.
 */
package co.valmera.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLifecycleObserverTest : AppTest() {

    /** The org's settings are synced at start; then the process goes to the foreground and back. */
    private fun appStates(analytics: Int): List<String> {
        server.state.getAsJsonObject("org").addProperty("isAnalyticsEnabled", analytics)
        signIn(2)
        val splash = launchApp<KSplashActivity>()
        waitUntil { splash.isFinishing }
        // Drops log lines from start-up, so only the driven events are compared.
        ShadowLog.clear()
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Must run before the events. Otherwise observers from earlier tests' apps would also log,
        // adding extra entries.
        dropObserversOfEarlierTests(process)
        process.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        return ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
    }

    /** The process owner is static, so it still holds the observers of the tests' earlier apps. */
    private fun dropObserversOfEarlierTests(process: LifecycleRegistry) {
        // Reads LifecycleRegistry's private observer map by reflection, since the registry has no
        // public way to list its observers.
        val field = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val observers = (field.get(process) as Iterable<Map.Entry<LifecycleObserver, Any>>).map { it.key }
        // Keeps only the observer whose dataManager is this test's instance, compared by identity.
        // Non-AppLifecycleObserver observers are left alone.
        observers.filter { it is AppLifecycleObserver && it.dataManager !== dataManager }.forEach { process.removeObserver(it) }
    }

    @Test
    fun startAndStopAreSentWhenAnalyticsIsOn() {
        assertEquals(listOf("app_state app_current_state=FOREGROUND", "app_state app_current_state=BACKGROUND"), appStates(1))
    }

    @Test
    fun nothingIsSentWhenAnalyticsIsOff() {
        assertEquals(emptyList<String>(), appStates(0))
    }
}
