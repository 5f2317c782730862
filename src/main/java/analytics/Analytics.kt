/*
 * Turns a map of parameters into a Bundle of strings and logs it as a Firebase Analytics event.
 * The other methods are named forms of the same call.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Sends the app's analytics events. */
object Analytics {
    @JvmStatic
    fun sendEvent(name: String, params: Map<String, Any?>, context: Context) {
        val bundle = Bundle()
        // Every value is turned into text here, so a null becomes the string "null". logEvent puts
        // a null string instead.
        params.forEach { (key, value) -> bundle.putString(key, value.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }

    @JvmStatic
    fun logEvent(event: String, hashMap: Map<String, Any?>, context: Context) {
        val bundle = Bundle()
        hashMap.forEach { (key, value) -> bundle.putString(key, value?.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
    }

    /** Tells analytics who the signed-in user is. */
    @JvmStatic
    fun identifyUser(userId: Int, userType: Int, orgId: Int, context: Context) {
        // The three ids are sent as text, like every other parameter.
        logEvent("identify_user", mapOf("user_id" to userId, "user_type" to userType, "org_id" to orgId), context)
    }

    // ---- free resources ----
    /** The event's parameters as a bundle of strings. */
    @JvmStatic
    fun toBundle(params: Map<String, Any?>) = Bundle().apply {
        // Builds the same bundle logEvent would, without sending it.
        params.forEach { (key, value) -> putString(key, value?.toString()) }
    }

    // ---- profiles ----
    @JvmStatic
    fun trackEvent(event: String, params: Map<String, Any?>, context: Context) = logEvent(event, params, context)
}
