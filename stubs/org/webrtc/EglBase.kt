// Stand-in for WebRTC's EglBase (org.webrtc, not served here): the GL context renderers share with
// the video SDK. Frames here are plain pixel arrays, so the context only identifies who shares it.
package org.webrtc

interface EglBase {
    /** A shareable GL context. */
    interface Context {
        fun getNativeEglContext(): Long
    }

    val eglBaseContext: Context

    fun release()

    companion object {
        private var nextId = 1L

        /** A new EGL base with its own context. */
        @JvmStatic
        fun create(): EglBase {
            val id = synchronized(this) { nextId++ }
            return object : EglBase {
                private val context = object : Context {
                    override fun getNativeEglContext() = id
                }
                override val eglBaseContext: Context get() = context
                /**
                 * Native handle is a counter and release() frees nothing, unlike WebRTC's real EGL
                 * context.
                 */
                override fun release() {}
            }
        }
    }
}
