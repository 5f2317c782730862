/*
 * Each getter looks up the environment's vertical by a fixed name and returns its currently
 * selected URL.
 */
package i8

/** Reads the selected URL of each vertical of an environment. */
object EnvironmentFormatter {
    /**
     * Returns "" when the vertical is missing or selectedUrlIndex falls outside urls, for example
     * index 2 with two urls, or -1.
     */
    private fun url(environment: Environment, vertical: String) =
        environment.verticals.firstOrNull { it.name == vertical }?.let { it.urls.getOrNull(it.selectedUrlIndex) } ?: ""

    fun getName(environment: Environment) = environment.name
    fun getUrl(environment: Environment) = url(environment, "api")
    fun getSocketUrl(environment: Environment) = url(environment, "socket")
    fun getCdnUrl(environment: Environment) = url(environment, "cdn")
    fun getWebUrl(environment: Environment) = url(environment, "web")
    fun getPaymentUrl(environment: Environment) = url(environment, "payment")
    fun getAppUrl(environment: Environment) = url(environment, "app")
}
