// Stand-in for the 100ms live SDK (live.hms.video, not served here): the GL context the SDK renders
// with, for renderers that show its tracks.
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    private val eglBase: EglBase by lazy { EglBase.create() }

    val context: EglBase.Context get() = eglBase.eglBaseContext
}
