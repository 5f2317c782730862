/*
 * Hands out a NetworkQuality from NetworkQuality.newInstance() on each call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import stats.NetworkQuality

internal class NetworkQualityProvider {
    operator fun invoke(): NetworkQuality = NetworkQuality.newInstance()
}
