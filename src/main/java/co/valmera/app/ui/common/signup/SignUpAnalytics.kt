/*
 * Keeps one process-wide instance, created once under a lock and holding the application context,
 * and forwards named events and their bundles to Firebase Analytics.
 */
package co.valmera.app.ui.common.signup

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Sends the events of the sign-up and onboarding screens to analytics. */
class SignUpAnalytics private constructor(private val context: Context) {

    fun logEvent(context: Context?, name: String, bundle: Bundle) {
        // A context passed in is used for that event; without one, the stored application context
        // is used.
        FirebaseAnalytics.getInstance(context ?: this.context).logEvent(name, bundle)
    }

    companion object {
        @Volatile
        private var instance: SignUpAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context) =
            instance ?: synchronized(this) { instance ?: SignUpAnalytics(context.applicationContext).also { instance = it } }
    }
}
