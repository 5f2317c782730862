// Stand-in for CameraX (androidx.camera, not served here): a camera preview use case that hands its
// frames to the surface provider it is given (here: tells the provider it is streaming or not).
package androidx.camera.core

class Preview private constructor() {

    fun interface SurfaceProvider {
        /**
         * CameraX's SurfaceProvider instead gets onSurfaceRequested with a SurfaceRequest.
         */
        fun onStreaming(streaming: Boolean)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}
