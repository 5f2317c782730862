/*
 * Called by FrameSource on its reader thread, with a fresh array for each frame that is trimmed to
 * the bytes read.
 */
package recorder

/** Receives each frame of raw audio (16-bit PCM) a FrameSource reads. */
interface FrameCallback {
    fun onFrame(bytes: ByteArray)
}
