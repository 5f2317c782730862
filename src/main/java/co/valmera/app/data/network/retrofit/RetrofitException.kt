/*
 * Wraps every failed server call in one exception type that keeps the HTTP status, a kind and the
 * raw error body text. The companion factories build it from a Retrofit error response or from any
 * throwable. The message and token-expiry accessors parse the stored body again on each call, so a
 * missing body, or one that is not a JSON object, just yields their fallback. handleError uses
 * that expiry flag to choose between a synchronous token refresh and a logout event.
 */
package co.valmera.app.data.network.retrofit

import co.valmera.app.ValmeraApplication
import com.google.gson.JsonParser
import config.AppConfig
import events.LogoutEvent
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException

/**
 * A failed server call: HTTP (the server answered with an error code), NETWORK (no answer) or
 * UNEXPECTED. The server's error body gives the message and whether the access token expired.
 */
class RetrofitException(
    message: String?,
    private val code: Int,
    private val kind: Kind,
    private val errorBody: String?,
    cause: Throwable?
) : RuntimeException(message, cause) {

    enum class Kind { NETWORK, HTTP, UNEXPECTED }

    fun getKind() = kind

    fun getCode() = code

    /**
     * Takes the body's top-level "message" only when it is a JSON primitive. A missing key, an
     * object or array value, or an unreadable body falls back to the exception's own message, such
     * as "401 Unauthorized (url)" from httpError.
     */
    fun getErrorMessage(): String? = errorJson()?.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: message

    fun isTokenExpired() = errorJson()?.get("tokenExpired")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /** The server's error body as JSON, or null when it sent none. */
    fun getErrorBody(): JSONObject? = try {
        errorBody?.let { JSONObject(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * Parses with Gson on every call and caches nothing. A parse failure, a top-level array or a
     * bare string all give null, so the accessors never throw a parser exception.
     */
    private fun errorJson() = try {
        errorBody?.let { JsonParser.parseString(it) }?.takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) {
        null
    }

    // ---- chat ----
    /**
     * A call answered 401: an expired token is refreshed with the refresh token (on the calling
     * thread); any other 401, or a refresh that fails, ends the session on the logout bus.
     */
    fun handleError() {
        // Only an HTTP 401 acts here; a NETWORK or UNEXPECTED error, or any other status, returns
        // without logging out.
        if (kind != Kind.HTTP || code != 401) return
        val app = ValmeraApplication.getInstance()
        if (isTokenExpired()) {
            val dataManager = app.getApplicationComponent().dataManager()
            val response = try {
                dataManager.refreshAuthToken(mapOf<String, Any?>("refreshToken" to dataManager.getRefreshToken(),
                    "orgId" to AppConfig.getOrgId().toInt())).execute()
            } catch (e: IOException) {
                null
            }
            // Only a 200 with a non-null body counts as a refresh. An IOException, any other
            // status or an empty body falls through to the logout event below.
            val model = response?.takeIf { it.code() == 200 }?.body()
            if (model != null) {
                dataManager.setAccessToken(model.authToken.token)
                dataManager.setTokenExpiryTime(model.authToken.tokenExpiryTime)
                return
            }
        }
        app.getLogoutBus().send(LogoutEvent())
    }

    companion object {
        /** A call the server answered with an error code. */
        @JvmStatic
        fun httpError(url: String, response: Response<*>, retrofit: Retrofit?) = RetrofitException(
            "${response.code()} ${response.message()} ($url)", response.code(), Kind.HTTP, response.errorBody()?.string(), null)


        /**
         * Never wraps twice: an existing RetrofitException is returned as is. HttpException keeps
         * its code and error body. IOException maps to NETWORK and anything else to UNEXPECTED,
         * both with code -1 and no body.
         */
        fun from(throwable: Throwable): RetrofitException = when (throwable) {
            is RetrofitException -> throwable
            is HttpException -> RetrofitException(throwable.message(), throwable.code(), Kind.HTTP,
                throwable.response()?.errorBody()?.string(), throwable)
            is IOException -> RetrofitException(throwable.message, -1, Kind.NETWORK, null, throwable)
            else -> RetrofitException(throwable.message, -1, Kind.UNEXPECTED, null, throwable)
        }
    }
}
