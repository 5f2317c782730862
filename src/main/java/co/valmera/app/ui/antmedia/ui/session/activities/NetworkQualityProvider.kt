package co.valmera.app.ui.antmedia.ui.session.activities

import t8.NetworkQuality

internal class NetworkQualityProvider {
    operator fun invoke(): NetworkQuality = NetworkQuality.newInstance()
}
