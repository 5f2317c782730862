/*
 * Deletes the Firebase Messaging token on its own thread; logout starts it, and an IOException is
 * only printed.
 */
package co.valmera.app.ui.base

import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException

class TokenDeleteThread : Thread() {
    override fun run() {
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
