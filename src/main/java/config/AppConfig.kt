/*
 * Reads the organisation and server settings from the application component's environment manager
 * on every call, so the values follow whichever environment is current. The URLs prefer a saved
 * base URL and fall back to the current environment's formatted URLs.
 */
package config

import co.valmera.app.ValmeraApplication
import i8.EnvironmentFormatter

/** The organisation and server the app runs for, as the environment settings give them. */
object AppConfig {
    /**
     * This is a getter, not a stored value: every access asks the application instance again, so a
     * switched environment is seen at once.
     */
    private val environment get() = ValmeraApplication.getInstance().getApplicationComponent().environmentManager()

    fun getOrgId() = environment.getEnvConfig().orgId

    // ---- free resources ----
    /** The app's id: the app is built for one organisation, and carries its id. */
    fun getAppId() = environment.getEnvConfig().orgId

    fun getOrgCode() = environment.getEnvConfig().orgCode

    /** The key the app's push topics are named after: the org code. */
    fun getAppKey() = environment.getEnvConfig().orgCode

    fun getApiVersion() = environment.getEnvConfig().apiVersion

    /** The saved base URL, or else the selected api URL of the current environment. */
    val baseUrl: String
        get() = environment.getEnvConfig().baseUrl.ifBlank { EnvironmentFormatter.getUrl(environment.getCurrentEnvironment()) }

    // ---- chat ----
    /** The chat socket: at the saved base URL's server, or else the current environment's socket URL. */
    val socketUrl: String
        get() = environment.getEnvConfig().baseUrl.takeIf { it.isNotBlank() }
            ?.let { it.replaceFirst("http", "ws").trimEnd('/') + "/socket" }
            ?: EnvironmentFormatter.getSocketUrl(environment.getCurrentEnvironment())
}
