package co.valmera.app.ui.common.offline.player

/** What the players need to know about an item before playing it. */
object PlayerHelper {
    /** A video is DRM-protected when it names a DRM scheme or a licence server. */
    @JvmStatic
    fun isDrm(licenseUrl: String?, drmScheme: String) = drmScheme.isNotEmpty() || !licenseUrl.isNullOrBlank()
}
