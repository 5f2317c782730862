/*
 * Returns one hash per signing certificate; when there are no signatures, it returns an empty
 * list.
 */
package helpers

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

/**
 * The app's hash that an SMS must carry for the SMS retriever to hand it to the app: the first 11
 * base64 characters of SHA-256 over "<package> <signature>".
 */
class AppSignatureHelper(private val context: Context) {
    fun getAppSignatures(): List<String> {
        // GET_SIGNATURES is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val signatures = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures ?: return emptyList()
        return signatures.map { signature ->
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${context.packageName} ${signature.toCharsString()}".toByteArray())
            // Nine bytes are 72 bits, which base64 turns into exactly 12 six-bit characters with
            // no padding; the first 11 are kept.
            Base64.encodeToString(digest.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
        }
    }
}
