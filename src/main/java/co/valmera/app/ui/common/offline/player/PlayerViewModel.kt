/*
 * Turns a video address into a MediaItem and publishes it through mediaItem for the observing
 * player screen.
 */
package co.valmera.app.ui.common.offline.player

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem

/** The player screens' state: the item to play, built from its address and its licence server. */
class PlayerViewModel : ViewModel() {
    val mediaItem = MutableLiveData<MediaItem>()

    fun loadVideo(url: String?, licenseUrl: String?) {
        val builder = MediaItem.Builder().setUri(url)
        // Only a non-null licence URL adds a Widevine DRM configuration. Call this on the main
        // thread, since it sets the LiveData value directly.
        if (licenseUrl != null) {
            builder.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(licenseUrl).build())
        }
        mediaItem.value = builder.build()
    }
}
